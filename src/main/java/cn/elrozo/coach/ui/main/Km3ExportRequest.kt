/*
 * Bundles JSON text with its snapshot descriptor, a token and a suggested file name for export.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.Km3SnapshotDescriptor

data class Km3ExportRequest(
    val token: String,
    val suggestedFileName: String,
    val json: String,
    val descriptor: Km3SnapshotDescriptor,
)

/*
 * Identifies a marker by collection and marker ids, paired with the track reference it targets.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.Km3TrackRef

private data class Km3MarkerMoveRequest(
    val collectionId: String,
    val markerId: String,
    val targetRef: Km3TrackRef,
)

/*
 * Bundles a poster with the QR code URL used by poster actions.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.poster.PosterMaterial

data class HomePosterActionPayload(
    val poster: PosterMaterial,
    val qrCodeUrl: String,
)

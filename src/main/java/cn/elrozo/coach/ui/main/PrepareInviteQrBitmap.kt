/*
 * Builds the invite QR bitmap for a URL, returning null if generation throws.
 */
package cn.elrozo.coach.ui.main

import android.graphics.Bitmap

internal fun prepareInviteQrBitmap(qrUrl: String): Bitmap? {
    return kotlin.runCatching {
        generateQrCodeBitmap(qrUrl)
    }.getOrNull()
}

/*
 * Pairs invite text and QR URL with savedAt, stored on disk as JSON.
 */
package cn.elrozo.coach.data.invite

data class InviteCachedSnapshot(
    val savedAt: Long,
    val smsText: String,
    val qrCodeUrl: String,
)

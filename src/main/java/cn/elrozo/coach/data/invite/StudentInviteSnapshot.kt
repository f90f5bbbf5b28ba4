/*
 * Has the same shape as the coach snapshot: SMS text plus a QR code URL.
 */
package cn.elrozo.coach.data.invite

data class StudentInviteSnapshot(
    val smsText: String,
    val qrCodeUrl: String,
)

/*
 * Pairs SMS text with a QR code URL as one immutable value.
 */
package cn.elrozo.coach.data.invite

data class CoachInviteSnapshot(
    val smsText: String,
    val qrCodeUrl: String,
)

/*
 * Renders the invite page for either students or coaches, using the student flag to pick the
 * invite snapshot and any locally held QR bitmap from MainUiState. The QR URL and SMS text are
 * read from whichever snapshot type is present, and then one of a loading view, a failure view or
 * a poster is shown. The coach poster needs a bitmap in hand, either the local one or one built
 * from the URL by generateQrCodeBitmap. The student poster shows the local bitmap or loads the URL
 * image asynchronously. The share controls pass the SMS text and URL to shareInvite, which opens
 * the system chooser.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.R
import cn.elrozo.coach.data.invite.CoachInviteSnapshot
import cn.elrozo.coach.data.invite.StudentInviteSnapshot
import coil.compose.AsyncImage

/**
 * The student flag decides the title, background colours, poster sizes and QR source. onBack is
 * only forwarded to the header.
 */
@Composable
fun InviteScreen(
    state: MainUiState,
    student: Boolean,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val invite = if (student) state.studentInvite else state.coachInvite
    // A null snapshot, or one of any other type, gives a blank URL and blank SMS text. Unless
    // loading is still shown, a blank URL leads to the failure message below.
    val qrUrl = when (invite) {
        is StudentInviteSnapshot -> invite.qrCodeUrl
        is CoachInviteSnapshot -> invite.qrCodeUrl
        else -> ""
    }
    val smsText = when (invite) {
        is StudentInviteSnapshot -> invite.smsText
        is CoachInviteSnapshot -> invite.smsText
        else -> ""
    }
    val localQr = if (student) state.studentInviteQr else state.coachInviteQr
    // Keyed on localQr, qrUrl and student, so the QR bitmap is rebuilt only when one of them
    // changes, not on every recomposition.
    val qrBitmap = remember(localQr, qrUrl, student) {
        // For students this is always null, because their poster draws its own image. For coaches
        // the local bitmap wins. Otherwise a non-blank URL is turned into a bitmap, and any
        // exception from generation becomes null through runCatching, which the coach failure
        // branch then reports.
        if (student) null else localQr?.asImageBitmap()
            ?: qrUrl.takeIf { it.isNotBlank() }
                ?.let { runCatching { generateQrCodeBitmap(it).asImageBitmap() }.getOrNull() }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (student) Color(0xFF646464) else Color.White),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        LegacyPageHeader(
            title = if (student) "邀请学员" else "邀请教练",
            onBack = onBack,
        )
        if (student) {
            Image(
                painter = painterResource(id = R.drawable.invite_student_banner),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(108.dp),
                contentScale = ContentScale.Crop,
            )
            Text(
                text = "微信邀请",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(vertical = 14.dp),
                textAlign = TextAlign.Center,
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        when {
            // Order matters here. The loading text appears only while no snapshot exists. Once a
            // snapshot arrives with a blank URL, inviteMessage is shown, or a default text if that
            // message is blank.
            state.inviteLoading && invite == null -> InviteFeedback("邀请信息加载中...")
            qrUrl.isBlank() -> InviteFeedback(state.inviteMessage.ifBlank { "邀请二维码加载失败" })
            // Only coaches need a ready bitmap. Students fall back to loading the URL image.
            !student && qrBitmap == null -> InviteFeedback("邀请二维码生成失败")
            else -> {
                Spacer(Modifier.height(if (student) 20.dp else 0.dp))
                // Width and aspect ratio together fix the poster height. The coach poster is 360 /
                // 0.5863956 ≈ 614dp tall, and the student poster is 315 / 0.67596567 ≈ 466dp tall.
                Box(
                    modifier = Modifier
                        .width(if (student) 315.dp else 360.dp)
                        .aspectRatio(if (student) 0.67596567f else 0.5863956f)
                        .clip(RoundedCornerShape(if (student) 8.dp else 14.dp)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Image(
                        painter = painterResource(id = if (student) R.drawable.invite_student_bg else R.drawable.invite_coach_bg),
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                    // The outer padding lifts the QR code off the poster bottom. The size is
                    // applied before the white background, and the inner 6dp padding leaves a
                    // white frame: 125dp leaves 113dp for a coach code, and 132dp leaves 120dp for
                    // a student code.
                    val qrModifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = if (student) 42.dp else 46.dp)
                        .size(if (student) 132.dp else 125.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White)
                        .padding(6.dp)
                    if (student) {
                        // A local bitmap is shown directly. Without one, Coil's AsyncImage fetches
                        // qrUrl, which is non-blank in this branch.
                        localQr?.let { bitmap ->
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = "邀请学员二维码",
                                modifier = qrModifier,
                                contentScale = ContentScale.Fit,
                            )
                        } ?: run {
                            AsyncImage(
                                model = qrUrl,
                                contentDescription = "邀请学员二维码",
                                modifier = qrModifier,
                                contentScale = ContentScale.Fit,
                            )
                        }
                    } else {
                        // The earlier coach failure branch has already excluded a null qrBitmap.
                        // If that branch is removed, requireNotNull throws here.
                        Image(
                            bitmap = requireNotNull(qrBitmap),
                            contentDescription = "邀请教练二维码",
                            modifier = qrModifier,
                            contentScale = ContentScale.Fit,
                        )
                    }

                    // Only the coach poster gets the round share icon over its right edge.
                    // Students share through the button below.
                    if (!student) {
                        Image(
                            painter = painterResource(id = R.drawable.invite_share),
                            contentDescription = "转发邀请",
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .padding(end = 12.dp)
                                .size(34.dp)
                                .clip(CircleShape)
                                .clickable { shareInvite(context, smsText, qrUrl, student) },
                        )
                    }
                }

                // This yellow pill button has the same effect as the coach share icon.
                Text(
                    text = if (student) "分享邀请海报" else "分享邀请教练",
                    modifier = Modifier
                        .padding(vertical = 18.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color(0xFFFFD102))
                        .clickable { shareInvite(context, smsText, qrUrl, student) }
                        .padding(horizontal = 30.dp, vertical = 11.dp),
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The SMS text is repeated under the button only when it holds visible characters.
                if (smsText.isNotBlank()) {
                    Text(
                        text = smsText,
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                        color = if (student) Color.White else Color(0xFF777777),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp,
                    )
                }
            }
        }
    }
}

/**
 * Grey, padded text used for the loading and failure states.
 */
@Composable
private fun InviteFeedback(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(28.dp),
        color = Color(0xFF888888),
        fontSize = 14.sp,
    )
}

private fun shareInvite(
    context: Context,
    smsText: String,
    qrUrl: String,
    student: Boolean,
) {
    // Blank parts are dropped before joining. An SMS text "A" with URL "B" gives "A\nB", a blank
    // SMS text gives just "B", and if both are blank the text is empty.
    val text = listOf(smsText, qrUrl).filter(String::isNotBlank).joinToString("\n")
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // The chooser title matches the page title, and the activity is started from the composition's
    // context.
    context.startActivity(Intent.createChooser(intent, if (student) "邀请学员" else "邀请教练"))
}

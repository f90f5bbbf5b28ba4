/*
 * Draws the user-center tab: a yellow profile header, two white menu cards and an account card,
 * with a dialog that shows the coach QR code. UserCenterScreen holds the only local state (whether
 * the QR dialog is open) and turns every tap into either a route opened by numeric id through
 * onOpenRoute or a Toast. The private composables below only lay things out and forward click
 * lambdas; they never navigate themselves. Profile data may be null, and each field falls back to
 * a default or is hidden.
 */
package cn.elrozo.coach.ui.main

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.elrozo.coach.R
import cn.elrozo.coach.data.user.UserCenterProfile
import coil.compose.AsyncImage

/**
 * Kept public, unlike the background colour, so other screens can reuse the header yellow.
 */
val UserCenterYellow = Color(0xFFF5C330)
private val UserCenterBackground = Color(0xFFF7F7F7)

@Composable
fun UserCenterScreen(
    profile: UserCenterProfile?,
    lessonQrUrl: String,
    isLoading: Boolean,
    qrMessage: String,
    onOpenRoute: (RouteSpec) -> Unit
) {
    // Kept with remember so the dialog stays open across recompositions. It is not saved across
    // configuration changes, so rotating the screen closes the dialog.
    var showQr by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // A null profile or a null school name both give "". UserAccountRow then hides the value text,
    // because it shows a value only when it is not blank.
    val schoolName = profile?.schoolName.orEmpty()
    // Each item pairs a label and icon with a lambda that opens a route looked up by id. The list
    // is rebuilt on every recomposition, which is cheap at three entries.
    val menuItems = listOf(
        UserMenuItem("积分", R.drawable.user_integral) { onOpenRoute(routeById(74)) },
        UserMenuItem("排名", R.drawable.user_ranking) { onOpenRoute(routeById(69)) },
        UserMenuItem("收入列表", R.drawable.user_income) { onOpenRoute(routeById(65)) }
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(UserCenterBackground)
    ) {
        UserCenterHeader(
            profile = profile,
            onProfileClick = { onOpenRoute(routeById(20)) },
            onNoticeClick = { onOpenRoute(routeById(72)) },
            onSettingsClick = { onOpenRoute(routeById(66)) },
            onInviteClick = { onOpenRoute(routeById(15)) }
        )
        // The offset moves only where the cards are drawn, not where they are laid out. With the
        // 205dp header, the first card is drawn from 118dp down, overlapping the yellow. All three
        // cards share the same -87dp, so the spacer gaps of 21dp and 45dp between them stay the
        // same.
        UserMenuCard(
            items = menuItems,
            modifier = Modifier.offset(y = -87.dp)
        )
        Spacer(modifier = Modifier.height(21.dp))
        UserMenuCard(
            items = listOf(
                UserMenuItem("教练码", R.drawable.user_coach_qr) {
                    // The dialog opens only when a URL exists. Otherwise the Toast explains why
                    // not.
                    if (lessonQrUrl.isNotBlank()) {
                        showQr = true
                    } else {
                        // The order of the branches sets the priority: loading beats a server
                        // message, and the generic text is the last resort. For example, isLoading
                        // false with qrMessage "" gives the generic unavailable text.
                        val message = when {
                            isLoading -> {
                                "教练码加载中..."
                            }

                            qrMessage.isNotBlank() -> {
                                qrMessage
                            }

                            else -> {
                                "教练码暂不可用"
                            }
                        }
                        // The context captured at composition time is used inside the click
                        // lambda.
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                }
            ),
            modifier = Modifier.offset(y = -87.dp)
        )
        Spacer(modifier = Modifier.height(45.dp))
        // The school row and the profile header both open route 20.
        UserAccountCard(
            schoolName = schoolName,
            onSchoolClick = { onOpenRoute(routeById(20)) },
            onClearCacheClick = {
                context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                Toast.makeText(context, "缓存清除完成", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.offset(y = -87.dp)
        )
    }

    // Dismissing the dialog, by a back press or an outside tap, resets showQr, which removes the
    // Dialog from composition.
    if (showQr) {
        Dialog(onDismissRequest = { showQr = false }) {
            Surface(shape = RoundedCornerShape(8.dp), color = Color.White) {
                QrCodeDialogContent(lessonQrUrl)
            }
        }
    }
}

@Composable
private fun UserCenterHeader(
    profile: UserCenterProfile?,
    onProfileClick: () -> Unit,
    onNoticeClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onInviteClick: () -> Unit
) {
    // The Box aligns children at the top start by default. The icon row and the invite button
    // override that with align(TopEnd) to sit on the right.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(205.dp)
            .background(UserCenterYellow),
        contentAlignment = Alignment.TopStart
    ) {
        // clickable is applied after the padding, so the tap area covers only the avatar and the
        // text, not the padding.
        Row(
            modifier = Modifier
                .padding(start = 15.dp, top = 10.dp)
                .clickable(onClick = onProfileClick),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The placeholder and the error painter are the same drawable, so loading, failure and
            // no avatar all look alike. Crop fills the 64dp circle.
            AsyncImage(
                model = profile?.avatarUrl,
                contentDescription = "头像",
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .border(2.dp, Color.White, CircleShape),
                placeholder = painterResource(R.drawable.tab_user_selected),
                error = painterResource(R.drawable.tab_user_selected),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(16.dp))
            // The fixed 92dp width caps how much room the name and phone can take beside the
            // avatar.
            Column(
                modifier = Modifier
                    .width(92.dp)
                    .height(64.dp)
                    .padding(top = 4.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both a null nickname (through ?:) and a blank one (through ifBlank) show the
                    // default label.
                    Text(
                        text = profile?.nickname?.ifBlank { "教练" } ?: "教练",
                        modifier = Modifier.weight(1f, fill = false),
                        color = Color(0xFF333333),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Image(
                        painter = painterResource(R.drawable.user_edit),
                        contentDescription = "编辑资料",
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .size(20.dp)
                    )
                }
                // The phone line is omitted entirely when the number is null or blank, rather than
                // drawn empty.
                profile?.phone?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(top = 10.dp),
                        color = Color(0xFF333333),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                }
            }
        }
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 10.dp, end = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Image(
                painter = painterResource(R.drawable.user_notice),
                contentDescription = "消息通知",
                modifier = Modifier
                    .size(25.dp)
                    .clickable(onClick = onNoticeClick)
            )
            Image(
                painter = painterResource(R.drawable.user_setup),
                contentDescription = "设置",
                modifier = Modifier
                    .size(25.dp)
                    .clickable(onClick = onSettingsClick)
            )
        }
        // The 49dp top padding places the invite button below the 25dp icon row, which starts at
        // 10dp and ends at 35dp.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 49.dp, end = 16.dp)
                .width(105.dp)
                .height(30.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color(0xFFFF6D30))
                .clickable(onClick = onInviteClick),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "+ 邀请教练",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Composable
private fun UserMenuCard(
    items: List<UserMenuItem>,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, so the -87dp offset shifts the whole card, padding
    // included.
    Row(
        modifier = modifier
            .padding(horizontal = 14.dp)
            .fillMaxWidth()
            .height(112.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        items.forEach { item ->
            Column(
                modifier = Modifier
                    .width(54.dp)
                    .clickable(onClick = item.onClick),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(item.icon),
                    contentDescription = item.title,
                    modifier = Modifier.size(54.dp)
                )
                Text(
                    text = item.title,
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .requiredWidth(82.dp),
                    color = Color(0xFF333333),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun UserAccountCard(
    schoolName: String,
    onSchoolClick: () -> Unit,
    onClearCacheClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The 116dp height is twice the 58dp row height, with the divider drawn between the rows.
    Column(
        modifier = modifier
            .padding(horizontal = 14.dp)
            .fillMaxWidth()
            .height(116.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
    ) {
        UserAccountRow(
            icon = R.drawable.user_school,
            title = "我的驾校",
            value = schoolName,
            onClick = onSchoolClick
        )
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            color = Color(0xFFF5F5F5)
        )
        UserAccountRow(
            icon = R.drawable.user_clear_cache,
            title = "清缓存",
            onClick = onClearCacheClick
        )
    }
}

@Composable
private fun UserAccountRow(
    icon: Int,
    title: String,
    value: String = "",
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(23.dp)
        )
        Text(
            text = title,
            modifier = Modifier.padding(start = 9.dp),
            color = Color(0xFF333333),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
        // The weighted spacer takes all leftover width, which pushes the value and the arrow to
        // the right edge.
        Spacer(modifier = Modifier.weight(1f))
        // The clear-cache row uses the default "", so it shows only its title and the arrow.
        if (value.isNotBlank()) {
            Text(
                text = value,
                modifier = Modifier.padding(end = 5.dp),
                color = Color(0xFF333333),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Image(
            painter = painterResource(R.drawable.user_right),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }
}

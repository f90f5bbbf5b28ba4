/*
 * Renders the points page from a MainUiState: a header with a withdraw action, then either a
 * centred status line or the snapshot's content. When a snapshot exists, an optional overview
 * block sits above the task panel. The overview holds the rank figures, the first banner, a tabbed
 * promo card and a help row. The task panel shows the total and one row per visible task. Nothing
 * here loads or changes data; every tap goes out through the callback lambdas, with target paths
 * handed to onOpenPath as plain strings. The only local state is the selected promo tab, held with
 * rememberSaveable inside the promo card.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.R
import cn.elrozo.coach.data.integral.IntegralPromo
import cn.elrozo.coach.data.integral.IntegralSnapshot
import cn.elrozo.coach.data.integral.IntegralTask
import coil.compose.AsyncImage

/**
 * Shared palette: orange fills the task buttons, dark grey is used for titles, and the muted grey
 * is used for task intros and status messages.
 */
private val IntegralOrange = Color(0xFFFE4F10)
private val IntegralText = Color(0xFF333333)
private val IntegralMuted = Color(0xFF999999)

@Composable
fun IntegralScreen(
    state: MainUiState,
    hideOverview: Boolean,
    onBack: () -> Unit,
    onWithdraw: () -> Unit,
    onOpenRecords: () -> Unit,
    onOpenHelp: () -> Unit,
    onOpenPath: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The header title is left empty, and its "提现" (withdraw) action goes straight to
        // onWithdraw.
        LegacyPageHeader(title = "", onBack = onBack, actionText = "提现", onActionClick = onWithdraw)
        val snapshot = state.integralSnapshot
        // Branch order decides the result, for example a null snapshot with loading true and a
        // non-blank message shows the loading text. A snapshot that is already present is shown
        // even while loading is true, so a refresh keeps the old content on screen.
        when {
            snapshot == null && state.integralLoading -> IntegralStatus("加载中...")
            // A blank message falls through to the else branch, so a null snapshot that is neither
            // loading nor carrying a message shows "等待加载" (waiting to load).
            snapshot == null && state.integralMessage.isNotBlank() -> IntegralStatus(state.integralMessage)
            snapshot != null -> {
                // hideOverview removes only the overview block; the task panel is still drawn
                // whenever a snapshot exists.
                if (!hideOverview) {
                    IntegralOverview(
                        snapshot = snapshot,
                        onOpenHelp = onOpenHelp,
                        onOpenPath = onOpenPath,
                    )
                }
                IntegralTasks(
                    snapshot = snapshot,
                    onOpenRecords = onOpenRecords,
                    onOpenPath = onOpenPath,
                )
            }
            else -> IntegralStatus("等待加载")
        }
    }
}

@Composable
private fun IntegralOverview(
    snapshot: IntegralSnapshot,
    onOpenHelp: () -> Unit,
    onOpenPath: (String) -> Unit,
) {
    // The background is painted before padding and with FillBounds, so the drawable stretches to
    // whatever height the content ends up needing, padding included.
    Column(
        modifier = Modifier
            .fillMaxWidth(0.92f)
            .paint(
                painter = painterResource(R.drawable.integral_top_bg),
                contentScale = ContentScale.FillBounds,
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        IntegralRank(snapshot)
        // Only the first banner is drawn and any others are ignored. Its click is disabled when
        // targetPath is blank, so onOpenPath is never called with an empty path from here.
        snapshot.banners.firstOrNull()?.let { banner ->
            AsyncImage(
                model = banner.imageUrl,
                contentDescription = "积分推广",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(3f)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = banner.targetPath.isNotBlank()) { onOpenPath(banner.targetPath) },
                contentScale = ContentScale.Crop,
            )
        }
        // This guard is required: the promo card clamps into promos.indices, and coerceIn throws
        // on the empty range that an empty list gives.
        if (snapshot.promos.isNotEmpty()) {
            IntegralPromoCard(snapshot)
        }
        // clip comes before background and clickable, so both the white fill and the press ripple
        // keep the rounded corners. The whole row forwards to onOpenHelp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
                .clickable(onClick = onOpenHelp)
                .padding(horizontal = 24.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.integral_help),
                contentDescription = "帮助问题",
                modifier = Modifier.size(34.dp),
            )
            Spacer(Modifier.size(8.dp))
            Column {
                Text("帮助问题", color = IntegralText, fontSize = 14.sp)
                Text("问答解答你的疑惑", color = Color(0xFF666666), fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun IntegralRank(snapshot: IntegralSnapshot) {
    // Three equal-weight cells of a fixed 76dp height show yesterday's points, today's points and
    // the city rank.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(76.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White),
        verticalAlignment = Alignment.Top,
    ) {
        // Blank values show a default: "0" for yesterday and today, and "无" (none) for the rank.
        // The rank label is the city name with "排名" appended, so a blank cityName leaves just
        // "排名".
        IntegralRankItem(snapshot.yesterday.ifBlank { "0" }, "昨天", Modifier.weight(1f))
        IntegralRankItem(snapshot.today.ifBlank { "0" }, "今天", Modifier.weight(1f))
        IntegralRankItem(snapshot.rank.ifBlank { "无" }, "${snapshot.cityName}排名", Modifier.weight(1f))
    }
}

@Composable
private fun IntegralRankItem(value: String, label: String, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = Color.Black, fontSize = 21.sp)
        Text(label, color = Color.Black, fontSize = 12.sp)
    }
}

@Composable
private fun IntegralPromoCard(snapshot: IntegralSnapshot) {
    // The selected tab survives recomposition and configuration changes, but it is never reset
    // when a new snapshot arrives.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // This clamps a stale selection without writing it back. For example, selected 3 with two
    // promos shows index 1, and if the list later grows back to four, tab 3 is selected again.
    val index = selected.coerceIn(snapshot.promos.indices)
    val promo = snapshot.promos[index]
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .padding(horizontal = 10.dp, vertical = 12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Each tab takes an equal share of the row, and tapping it stores that tab's position
            // as the new selection.
            snapshot.promos.forEachIndexed { itemIndex, item ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { selected = itemIndex },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(item.title, modifier = Modifier.padding(bottom = 7.dp), color = Color.Black, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    // The badge is drawn only when non-blank, overlaid at the tab's top-end corner
                    // with an 18dp inset.
                    if (item.badge.isNotBlank()) {
                        Text(
                            item.badge,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(end = 18.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0xFFDC362E))
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                            color = Color.White,
                            fontSize = 10.sp,
                        )
                    }
                    // This compares against the clamped index rather than the raw selection, so
                    // the underline always sits under the promo actually being shown.
                    if (itemIndex == index) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .size(width = 40.dp, height = 3.dp)
                                .background(Color(0xFF3C9CFF)),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        PromoContent(promo)
        // Only the first ticker is used, and only when its message is non-blank. The avatar and
        // its spacer are added only when avatarUrl is non-blank, so a missing avatar leaves the
        // text flush left.
        snapshot.tickers.firstOrNull()?.takeIf { it.message.isNotBlank() }?.let { ticker ->
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.68f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0x99000000))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (ticker.avatarUrl.isNotBlank()) {
                    AsyncImage(
                        model = ticker.avatarUrl,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.size(5.dp))
                }
                Text(
                    ticker.message,
                    color = Color.White,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The two share images split the row equally, and the fixed aspect ratio makes each height
        // follow its width.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
            Image(
                painter = painterResource(R.drawable.integral_share_wechat),
                contentDescription = "分享微信群",
                modifier = Modifier.weight(1f).aspectRatio(2.857143f),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.size(8.dp))
            Image(
                painter = painterResource(R.drawable.integral_share_moments),
                contentDescription = "分享朋友圈",
                modifier = Modifier.weight(1f).aspectRatio(2.857143f),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@Composable
private fun PromoContent(promo: IntegralPromo) {
    // The row is at least 150dp tall. The image and text share the width left after padding and
    // the 16dp spacer in a 0.9:1.1 weight split, about 45% and 55%.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 150.dp)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The image height comes from its width through the 0.82 ratio, for example a width of
        // 82dp gives a height of 100dp. Crop fills that box regardless of the source image's
        // shape.
        AsyncImage(
            model = promo.imageUrl,
            contentDescription = promo.title,
            modifier = Modifier
                .weight(0.9f)
                .aspectRatio(0.82f)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.size(16.dp))
        Text(
            promo.text,
            modifier = Modifier.weight(1.1f).padding(top = 4.dp),
            color = Color.Black,
            fontSize = 15.sp,
            lineHeight = 21.sp,
        )
    }
}

@Composable
private fun IntegralTasks(
    snapshot: IntegralSnapshot,
    onOpenRecords: () -> Unit,
    onOpenPath: (String) -> Unit,
) {
    // The two padding calls stack: 14dp on each side, plus 28dp above and 20dp below the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .paint(
                painter = painterResource(R.drawable.integral_task_bg),
                contentScale = ContentScale.FillBounds,
            )
            .padding(horizontal = 14.dp)
            .padding(top = 28.dp, bottom = 20.dp),
    ) {
        // Tapping anywhere on the total block calls onOpenRecords. A blank total shows as "0".
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenRecords)
                .padding(horizontal = 8.dp, vertical = 8.dp),
        ) {
            Text("可用积分", color = Color.White, fontSize = 18.sp)
            Spacer(Modifier.height(12.dp))
            Text(
                snapshot.total.ifBlank { "0" },
                color = Color.White,
                fontSize = 46.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(45.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 18.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.integral_task_icon),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.size(6.dp))
                Text("每天赚积分，提排名", color = IntegralText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            HorizontalDivider(modifier = Modifier.padding(top = 16.dp), color = Color(0xFFEEEEEE))
            // A task is hidden only when both conditions hold: its title is exactly "文章" and its
            // intro contains "分享文章". A task matching just one of them stays visible.
            val visibleTasks = snapshot.tasks
                .filterNot { it.title == "文章" && it.intro.contains("分享文章") }
            visibleTasks.forEachIndexed { index, task ->
                IntegralTaskRow(task = task, onOpenPath = onOpenPath)
                // Dividers go only between rows, using the filtered list's lastIndex, so there is
                // no trailing divider. An empty list leaves only the heading and its divider.
                if (index != visibleTasks.lastIndex) {
                    HorizontalDivider(color = Color(0xFFEEEEEE))
                }
            }
        }
    }
}

@Composable
private fun IntegralTaskRow(
    task: IntegralTask,
    onOpenPath: (String) -> Unit,
) {
    // Each row is at least 104dp tall, with the text column taking all the width not used by the
    // fixed 74dp button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 104.dp)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(task.title, color = IntegralText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // The intro is capped at two lines and ends with an ellipsis, so long text cannot push
            // the row past its content height.
            Text(
                task.intro,
                color = IntegralMuted,
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The button is still drawn orange when path is blank, but its click is disabled, so it
        // then does nothing and never sends an empty path.
        Box(
            modifier = Modifier
                .size(width = 74.dp, height = 32.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(IntegralOrange)
                .clickable(enabled = task.path.isNotBlank()) { onOpenPath(task.path) },
            contentAlignment = Alignment.Center,
        ) {
            Text("去参加", color = Color.White, fontSize = 13.sp)
        }
    }
}

@Composable
private fun IntegralStatus(message: String) {
    // The message is used for loading, error and waiting text alike, centred under a 36dp top gap.
    Text(
        message,
        modifier = Modifier.fillMaxWidth().padding(top = 36.dp),
        color = IntegralMuted,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}

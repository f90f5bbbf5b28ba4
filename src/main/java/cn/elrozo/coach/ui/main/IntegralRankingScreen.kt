/*
 * Renders a city points-ranking page in Jetpack Compose from the values in MainUiState, holding no
 * state of its own. IntegralRankingScreen shows either a status line or RankingContent, depending
 * on whether a ranking is present and on the loading and message fields. RankingContent stacks a
 * banner, then a summary card with the viewer's rank and points, then one row per ranking item.
 * Tapping the points area of the summary calls onOpenRecords. Each row's 1-based position picks
 * its badge through levelIcon and, for the first three positions only, an avatar frame through
 * levelFrame.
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.R
import cn.elrozo.coach.data.integral.IntegralRanking
import cn.elrozo.coach.data.integral.IntegralRankingItem
import coil.compose.AsyncImage

/**
 * Brown is used for the viewer's rank and points text; orange is the page colour behind the banner
 * and the card.
 */
private val RankingBrown = Color(0xFF623704)
private val RankingOrange = Color(0xFFFFA200)
@Composable
fun IntegralRankingScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onOpenRecords: () -> Unit
) {
    // This is null when there is no snapshot or the snapshot has no ranking.
    val ranking = state.integralSnapshot?.ranking
    // For example, a cityName of "X" gives "X积分排行榜", while a null or blank cityName falls back to
    // plain "积分排行榜".
    val title = ranking?.cityName?.takeIf { it.isNotBlank() }?.let { "${it}积分排行榜" } ?: "积分排行榜"
    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
        LegacyPageHeader(title = title, onBack = onBack)
        // Branches are checked in order, so loading wins over a stale message. Any non-null
        // ranking is shown even while loading or with a message, because the first two branches
        // require a null ranking.
        when {
            ranking == null && state.integralLoading -> IntegralPageStatus("加载中...")
            ranking == null && state.integralMessage.isNotBlank() -> IntegralPageStatus(state.integralMessage)
            ranking != null -> RankingContent(ranking = ranking, onOpenRecords = onOpenRecords)
            else -> IntegralPageStatus("等待加载")
        }
    }
}
@Composable
private fun RankingContent(ranking: IntegralRanking, onOpenRecords: () -> Unit) {
    // The orange background also fills the 26dp left at the bottom, because the card's offset
    // moves its drawing but not its reserved layout space.
    Column(modifier = Modifier.fillMaxWidth().background(RankingOrange)) {
        // Height is width divided by 1.887218, so a 360dp width gives about 190.8dp. FillBounds
        // stretches the image to exactly that box.
        Image(
            painter = painterResource(R.drawable.integral_rank_banner),
            contentDescription = "教练排行榜",
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.887218f),
            contentScale = ContentScale.FillBounds
        )
        // The negative offset pulls the rounded card up so it overlaps the bottom of the banner.
        // Clipping comes before the gradient so the gradient takes the rounded top corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-26).dp)
                .clip(RoundedCornerShape(topStart = 25.dp, topEnd = 25.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFFFFA200), Color(0xFFFFC800))))
                .padding(top = 15.dp, bottom = 4.dp)
        ) {
            RankingSummary(ranking = ranking, onOpenRecords = onOpenRecords)
            Spacer(modifier = Modifier.size(18.dp))
            // The index is 0-based, so adding 1 makes the first item position 1. Items are drawn
            // in list order, and every row is composed at once.
            ranking.items.forEachIndexed { index, item -> RankingRow(index + 1, item) }
        }
    }
}
@Composable
private fun RankingSummary(ranking: IntegralRanking, onOpenRecords: () -> Unit) {
    // The Box layers a background image, the centred rank text, and the clickable points row
    // aligned to the end.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp)) {
        // At a width of 330dp, this ratio gives a height of about 82dp.
        Image(
            painter = painterResource(R.drawable.integral_rank_bg),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4.0229883f),
            contentScale = ContentScale.FillBounds
        )
        Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            // A blank rank is shown as "无".
            Text(
                text = ranking.myRank.ifBlank { "无" },
                color = RankingBrown,
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold
            )
            Text("我的城市排名", color = Color(0xFF6B3B02), fontSize = 14.sp)
        }
        // clickable comes before padding, so the padded area is also part of the touch target.
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .clickable(onClick = onOpenRecords)
                .padding(horizontal = 12.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(painter = painterResource(R.drawable.integral_rank_points), contentDescription = null, modifier = Modifier.size(15.dp))
            Spacer(modifier = Modifier.size(4.dp))
            // A blank value shows as "积分0".
            Text("积分${ranking.myPoints.ifBlank { "0" }}", color = RankingBrown, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.size(10.dp))
            Image(
                painter = painterResource(R.drawable.integral_rank_arrow),
                contentDescription = "查看积分列表",
                modifier = Modifier.size(13.dp)
            )
        }
    }
}
@Composable
private fun RankingRow(position: Int, item: IntegralRankingItem) {
    // The first two paddings sit outside the clip, so they act as margins and the 11dp gap between
    // rows. The last padding is inside the gradient.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp)
            .padding(bottom = 11.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Brush.verticalGradient(listOf(Color.White, Color(0xFFFFEFE1))))
            .padding(horizontal = 10.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The position number is drawn in white over the level badge icon.
        Box(modifier = Modifier.size(23.dp), contentAlignment = Alignment.Center) {
            Image(
                painter = painterResource(levelIcon(position)),
                contentDescription = null,
                modifier = Modifier.size(23.dp)
            )
            Text(position.toString(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(modifier = Modifier.size(7.dp))
        // The avatar is cropped to a circle over a light grey backdrop.
        Box(modifier = Modifier.size(50.dp), contentAlignment = Alignment.Center) {
            AsyncImage(
                model = item.avatarUrl,
                contentDescription = item.nickname,
                modifier = Modifier
                    .size(50.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFF2F2F2)),
                contentScale = ContentScale.Crop
            )
            // Rows at position 4 or below get no frame. For the top three, the frame is shifted
            // 16dp up so it sits over the top edge of the avatar.
            levelFrame(position)?.let { frame ->
                Image(
                    painter = painterResource(frame),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = (-16).dp)
                        .size(width = 38.dp, height = 23.dp)
                )
            }
        }
        Spacer(modifier = Modifier.size(11.dp))
        // weight(1f) gives the nickname all the remaining width, which keeps the points column at
        // the end. Long names are cut to one line with an ellipsis.
        Text(
            text = item.nickname,
            modifier = Modifier.weight(1f),
            color = Color(0xFF333333),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(modifier = Modifier.size(8.dp))
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Center) {
            // Blank points show as "无" here, while the summary shows blank points as "0".
            Text(item.points.ifBlank { "无" }, color = Color(0xFFE10000), fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.size(13.dp))
            Text("累计积分", color = Color(0xFF333333), fontSize = 14.sp)
        }
    }
}
/**
 * Every position other than 1, 2 or 3 falls to the level-4 icon, including 0 and negative values.
 */
private fun levelIcon(position: Int): Int =
    when (position) {
        1 -> R.drawable.integral_icon_level1
        2 -> R.drawable.integral_icon_level2
        3 -> R.drawable.integral_icon_level3
        else -> R.drawable.integral_icon_level4
    }

// Only the top three positions get a frame above the avatar.
private fun levelFrame(position: Int): Int? =
    when (position) {
        1 -> R.drawable.integral_icon_level1_frame
        2 -> R.drawable.integral_icon_level2_frame
        3 -> R.drawable.integral_icon_level3_frame
        else -> null
    }
@Composable
private fun IntegralPageStatus(message: String) {
    // The same full-width centred line is used for the loading, message and waiting states.
    Text(
        text = message,
        modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp),
        color = Color(0xFF999999),
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )
}

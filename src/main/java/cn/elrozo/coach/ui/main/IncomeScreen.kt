/*
 * Renders the order income page from a MainUiState: a header whose back and action taps go to the
 * caller's callbacks, a three-column summary, one card per order, and an optional footer line.
 * Everything between the header and the footer comes from incomeSnapshot, so while it is null only
 * the header and possibly the footer appear. The footer reads incomeLoading and incomeMessage
 * separately from the snapshot, so a status line can sit under orders that are already loaded. The
 * screen holds no state of its own.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.income.IncomeOrder
import cn.elrozo.coach.data.income.IncomeSnapshot
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun IncomeScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onWithdraw: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White),
    ) {
        LegacyPageHeader("订单收益", onBack, actionText = "提现", onActionClick = onWithdraw)
        // A null snapshot skips the summary row and every order card.
        state.incomeSnapshot?.let { income ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Equal weights give each of the three metrics one third of the row width left
                // after the horizontal padding.
                IncomeMetric("昨天", income.yesterdayMoney, Modifier.weight(1f))
                IncomeMetric("今天", income.todayMoney, Modifier.weight(1f))
                IncomeMetric("总收益", income.total, Modifier.weight(1f))
            }
            // Cards are emitted in list order inside a plain Column, so every order is composed at
            // once rather than lazily.
            income.orders.forEach { order ->
                IncomeOrderCard(order)
            }
        }
        when {
            state.incomeLoading -> IncomeFooter("加载中...")
            state.incomeMessage.isNotBlank() -> IncomeFooter(state.incomeMessage)
        }
    }
}

@Composable
private fun IncomeMetric(label: String, value: String, modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color(0xFF666666), fontSize = 14.sp)
        Spacer(Modifier.size(5.dp))
        // A blank amount is shown as 0.00, and long amounts are cut to one ellipsized line so the
        // three columns keep their widths.
        Text(
            text = value.ifBlank { "0.00" },
            color = Color(0xFFEF0606),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun IncomeOrderCard(order: IncomeOrder) {
    // The bottom padding comes before the background, so the 7dp gap under each card stays
    // unpainted and separates the cards, while the later padding insets the content inside the
    // grey area.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 7.dp)
            .background(Color(0xFFFAFAFA))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AsyncImage(
            model = order.logoUrl,
            contentDescription = order.title,
            modifier = Modifier.size(100.dp),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.size(8.dp))
        // weight(1f) lets the text column take whatever width remains after the fixed 100dp image
        // and the 8dp spacer.
        Column(Modifier.weight(1f)) {
            Text(
                order.title,
                color = Color.Black,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            Text("￥ ${order.commission}", color = Color(0xFFEC2139), fontSize = 13.sp)
            Spacer(Modifier.height(5.dp))
            // payTime goes through formatIncomeDate, so a time that is not a whole number shows as
            // stored.
            Text("购买时间：${formatIncomeDate(order.payTime)}", color = Color.Black, fontSize = 12.sp)
            Spacer(Modifier.height(5.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = order.avatarUrl,
                    contentDescription = order.nickname,
                    modifier = Modifier
                        .size(25.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.size(4.dp))
                Text(order.nickname, color = Color.Black, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun IncomeFooter(text: String) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 20.dp),
        color = Color(0xFF999999),
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}

// Formats an epoch-seconds value as a date; anything else is returned unchanged.
private fun formatIncomeDate(value: String): String =
    value.toLongOrNull()
        ?.let {
            // Month and day are not zero-padded, and the zone is the device default, so the same
            // seconds value can show a different day on devices in other zones; a value such as
            // "1.5" fails toLongOrNull and is shown unchanged.
            DateTimeFormatter.ofPattern("yyyy-M-d")
                .format(Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()))
        }
        ?: value

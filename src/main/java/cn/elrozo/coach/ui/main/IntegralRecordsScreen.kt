/*
 * Builds the points-record page from MainUiState. It shows a legacy header with a back callback.
 * When the integral snapshot holds a records page, it then shows a total-points banner and one row
 * per record. A footer follows with either a loading text or the state's message. The private
 * composables below only read the data passed to them and keep no state of their own.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.R
import cn.elrozo.coach.data.integral.IntegralRecord
import cn.elrozo.coach.data.integral.IntegralRecordPage

@Composable
fun IntegralRecordsScreen(state: MainUiState, onBack: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
    ) {
        LegacyPageHeader(title = "积分列表", onBack = onBack)
        // If integralSnapshot or its records is null, neither the banner nor any rows are drawn,
        // but the footer below is still evaluated, so a loading or message text can appear on its
        // own.
        state.integralSnapshot?.records?.let { page ->
            IntegralTotal(page = page)
            page.items.forEach { record -> IntegralRecordRow(record = record) }
        }
        when {
            // The when takes only the first true branch: while loading, any message is hidden, and
            // with no loading and a blank message no footer is drawn at all.
            state.integralLoading -> IntegralRecordsFooter("加载中...")
            state.integralMessage.isNotBlank() -> IntegralRecordsFooter(state.integralMessage)
        }
    }
}

@Composable
private fun IntegralTotal(page: IntegralRecordPage) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // FillWidth keeps the image's aspect ratio, so its height follows the available width; the
        // Box takes that size and centers the text column over the image.
        Image(
            painter = painterResource(R.drawable.integral_records_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = page.totalPoints.ifBlank { "0" },
                color = Color(0xFF623704),
                fontSize = 35.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(text = "我的积分", color = Color(0xFF623704), fontSize = 13.sp)
        }
    }
}

@Composable
private fun IntegralRecordRow(record: IntegralRecord) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 17.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column all width left after the points text, which keeps the
        // points pinned to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = record.typeName,
                color = Color(0xFF333333),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = record.createdAt,
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFF999999),
                fontSize = 13.sp,
            )
        }
        // The "+" prefix is added whatever the points value is.
        Text(
            text = "+${record.points} 积分",
            color = Color(0xFFE10000),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    // The divider is emitted after the Row into the caller's Column, so every record, including
    // the last, is followed by a line.
    HorizontalDivider(color = Color(0xFFEEEEEE))
}

@Composable
private fun IntegralRecordsFooter(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 20.dp),
        color = Color(0xFF999999),
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}

/*
 * Two white notice pages driven by MainUiState. The list renders noticeListSnapshot items and
 * hands a tapped item to onOpenNotice, while the detail renders noticeDetail. Both use
 * noticeLoading and noticeMessage to choose between loading text, the message or a default text,
 * and the content, and both show that feedback through NoticeFeedback.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.notice.NoticeItem

/**
 * Route 72: the notice list; a tap hands the notice on so the detail can load.
 */
@Composable
fun NoticeListScreen(state: MainUiState, onBack: () -> Unit, onOpenNotice: (NoticeItem) -> Unit) {
    // A missing snapshot counts as an empty list.
    val items = state.noticeListSnapshot?.items.orEmpty()
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        LegacyPageHeader("通知", onBack)
        when {
            // The old list stays visible during a reload; the loading text shows only before the
            // first load.
            state.noticeLoading && items.isEmpty() -> NoticeFeedback("通知加载中...")
            // Once loading has finished with no items, a non-blank noticeMessage takes priority
            // over the default empty text.
            items.isEmpty() -> NoticeFeedback(state.noticeMessage.ifBlank { "暂无通知" })
            else -> items.forEach { notice ->
                Column(Modifier.fillMaxWidth().clickable { onOpenNotice(notice) }.padding(horizontal = 15.dp, vertical = 12.dp)) {
                    Text(notice.title, color = Color(0xFF333333), fontSize = 16.sp)
                    Text(notice.createdAt, Modifier.padding(top = 4.dp), color = Color(0xFF999999), fontSize = 12.sp)
                }
                HorizontalDivider(color = Color(0xFFEEEEEE))
            }
        }
    }
}

/**
 * Route 71: one notice's title, time and text.
 */
@Composable
fun NoticeDetailScreen(state: MainUiState, onBack: () -> Unit) {
    val detail = state.noticeDetail
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        LegacyPageHeader("通知详情", onBack)
        when {
            // A loaded detail is shown even while noticeLoading is true; the loading text appears
            // only when there is no detail yet.
            detail == null && state.noticeLoading -> NoticeFeedback("通知加载中...")
            // With no detail and no loading, a non-blank noticeMessage is shown; otherwise the
            // default not-found text appears.
            detail == null -> NoticeFeedback(state.noticeMessage.ifBlank { "通知不存在" })
            else -> Column(Modifier.padding(15.dp)) {
                Text(detail.title, color = Color(0xFF222222), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(detail.createdAt, Modifier.padding(vertical = 6.dp), color = Color(0xFF999999), fontSize = 12.sp)
                Text(detail.msg, color = Color(0xFF444444), fontSize = 15.sp, lineHeight = 23.sp)
            }
        }
    }
}

@Composable
private fun NoticeFeedback(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(28.dp), color = Color(0xFF888888), fontSize = 14.sp)
}

/*
 * Renders the student-management pages as Compose screens: the student list, the signup list and
 * one student's login and exam record. Each public screen reads only from MainUiState and reports
 * user actions back through callbacks, so loading, paging and error text all come from that state
 * object. The two list screens share StudentListFooter, whose order of checks decides which status
 * line appears under the items. The login screen reuses the same footer text, builds a five-column
 * table from StudentTableRow, and uses formatEpoch, formatSubject and formatDuration to turn raw
 * string fields into display text.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.student.SignupListItem
import cn.elrozo.coach.data.student.StudentListItem
import cn.elrozo.coach.data.student.StudentLoginRecord
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val StudentPageBackground = Color(0xFFEFEFEF)

/**
 * Main text color, shared by the cards, the login header and every table cell.
 */
private val StudentText = Color(0xFF222222)

/**
 * Grey used only by StudentFooterText, so status lines stand apart from the data above them.
 */
private val StudentMuted = Color(0xFF969799)

@Composable
fun StudentListScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onOpenStudent: (StudentListItem) -> Unit,
) {
    // The column is not scrollable here, so any scrolling or paging has to come from the caller
    // that hosts this screen.
    Column(
        modifier = Modifier.fillMaxWidth().background(StudentPageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LegacyPageHeader("学员列表", onBack)
        Spacer(Modifier.height(10.dp))
        // Items render in the order the state holds them, and each click passes the tapped item
        // itself to onOpenStudent.
        state.studentListItems.forEach { item ->
            StudentCard(item = item, onClick = { onOpenStudent(item) })
        }
        // The footer sits after the last card, so loading, error or end-of-list text appears below
        // whatever is already shown.
        StudentListFooter(
            loading = state.studentListLoading,
            finished = state.studentListFinished,
            message = state.studentListMessage,
        )
    }
}

@Composable
fun SignupListScreen(state: MainUiState, onBack: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LegacyPageHeader("报名列表", onBack)
        Spacer(Modifier.height(7.dp))
        state.signupListItems.forEach { item ->
            SignupCard(item)
        }
        // Uses the signup-specific loading, finished and message fields; StudentListFooter has no
        // idea which list it serves.
        StudentListFooter(
            loading = state.signupListLoading,
            finished = state.signupListFinished,
            message = state.signupListMessage,
        )
    }
}

@Composable
fun StudentLoginScreen(state: MainUiState, onBack: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LegacyPageHeader("学员登录情况", onBack)
        // The order of branches sets priority: loading hides any message or old stats, and an
        // error message hides stats even when stats are present.
        when {
            state.studentDetailLoading -> StudentFooterText("加载中...")
            state.studentDetailMessage.isNotBlank() -> StudentFooterText(state.studentDetailMessage)
            state.studentLoginStats != null -> {
                val stats = state.studentLoginStats
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 20.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AsyncImage(
                        model = stats.info.headPortrait,
                        contentDescription = stats.info.nickname,
                        modifier = Modifier.size(66.dp).clip(CircleShape).border(1.dp, Color(0xFFCCCCCC), CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.size(8.dp))
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text("学员昵称：${stats.info.nickname}", color = StudentText, fontSize = 16.sp)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "注册时间：${formatEpoch(stats.info.createdAt, "yyyy/M/d")}",
                            color = StudentText,
                            fontSize = 16.sp,
                        )
                    }
                }
                // The header labels must stay in the same order as the values built in
                // StudentRecordRow, because StudentTableRow sizes columns by position.
                StudentTableRow(listOf("考试类型", "科目", "分数", "用时", "时间"), header = true)
                stats.records.forEach { record ->
                    StudentRecordRow(record)
                }
            }
            else -> StudentFooterText("等待加载")
        }
    }
}

@Composable
private fun StudentCard(item: StudentListItem, onClick: () -> Unit) {
    // The order of modifiers matters: the first padding acts as an outer margin around the card,
    // the clip and background shape the card, and the last padding insets the content. A blank
    // memberId turns off clicks, so the caller never receives an item without an id.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .clickable(enabled = item.memberId.isNotBlank(), onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = item.avatarUrl,
            contentDescription = item.nickname,
            modifier = Modifier.size(44.dp).clip(CircleShape).background(Color(0xFFF5F5F5)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.size(16.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (item.nickname.isNotBlank()) {
                Text(
                    text = item.nickname,
                    color = if (item.status == "1") StudentText else Color(0xFF8E8E8E),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(5.dp))
            }
            Text(
                text = "关注时间：${formatEpoch(item.createdAt, "yyyy-M-d")}",
                color = StudentText,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFFEBF2FF))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        Text("›", color = Color(0xFF777777), fontSize = 30.sp, fontWeight = FontWeight.Light)
    }
}

@Composable
private fun SignupCard(item: SignupListItem) {
    // The shadow is drawn before the border and background so it appears around the rounded card;
    // the final padding insets only the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 6.dp)
            .shadow(2.dp, RoundedCornerShape(8.dp))
            .border(1.dp, Color(0xFFCCCCCC), RoundedCornerShape(8.dp))
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            AsyncImage(
                model = item.avatarUrl,
                contentDescription = item.studentName,
                modifier = Modifier.padding(top = 10.dp).size(60.dp).clip(CircleShape).border(1.dp, Color(0xFFCCCCCC), CircleShape),
                contentScale = ContentScale.Crop,
            )
            Column(
                modifier = Modifier.weight(1f).padding(start = 10.dp, top = 9.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SignupLine("姓名：${item.studentName}")
                SignupLine("类型：${item.driverType}")
                SignupLine("地址：${item.address}")
                // Long messages are cut to 29 characters, with "..." added only when something was
                // removed. A 35-character message shows its first 29 characters followed by "...",
                // while a 29-character message shows whole.
                SignupLine("留言：${item.message.take(29)}${if (item.message.length > 29) "..." else ""}")
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(38.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = item.nickname,
                modifier = Modifier.weight(1f),
                color = StudentText,
                fontSize = 12.sp,
            )
            Text(
                text = item.createdAt,
                color = StudentText,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun SignupLine(text: String) {
    Text(
        text = text,
        color = Color(0xFF333333),
        fontSize = 12.sp,
        lineHeight = 21.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun StudentListFooter(loading: Boolean, finished: Boolean, message: String) {
    when {
        loading -> StudentFooterText("加载中...")
        message.isNotBlank() -> StudentFooterText(message)
        finished -> StudentFooterText("没有更多了")
    }
}

@Composable
private fun StudentFooterText(text: String) {
    // The minimum height and the padding keep the status line the same size whether it shows
    // loading, an error or the end-of-list text.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(top = 20.dp, bottom = 24.dp),
        color = StudentMuted,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun StudentRecordRow(record: StudentLoginRecord) {
    // Converts the raw record fields into the five display cells in the same order as the header
    // row on the login screen.
    StudentTableRow(
        values = listOf(
            record.typeName,
            formatSubject(record.km),
            record.scores,
            formatDuration(record.span),
            formatEpoch(record.createdAt, "M月d号"),
        ),
        header = false,
    )
}

@Composable
private fun StudentTableRow(values: List<String>, header: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 42.dp).padding(start = 18.dp, end = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Columns are sized by position: indexes 1 and 2 get weight 0.8 and the rest get 1, so
        // across five cells the subject and score columns each take 0.8/4.6 of the row width.
        // Header and body rows differ only in font size and weight, which keeps their columns
        // aligned.
        values.forEachIndexed { index, value ->
            Text(
                text = value,
                modifier = Modifier.weight(if (index == 1 || index == 2) 0.8f else 1f),
                color = StudentText,
                fontSize = if (header) 14.sp else 13.sp,
                fontWeight = if (header) FontWeight.Medium else FontWeight.Normal,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Treats the value as epoch seconds and formats it in the device's default time zone, so the same
 * record can show a different date on devices set to different zones.
 */
private fun formatEpoch(value: String, pattern: String): String {
    // Text that is not a whole number is returned unchanged, so a date that is already formatted
    // (for example "abc" stays "abc") passes through untouched.
    val epoch = value.toLongOrNull() ?: return value
    return DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochSecond(epoch).atZone(ZoneId.systemDefault()))
}

/**
 * The code is lowercased with Locale.ROOT so "K2" and "k2" both match. Every value not listed,
 * including "4" or an unknown code, falls through to the fourth subject label.
 */
private fun formatSubject(value: String): String = when (value.lowercase(Locale.ROOT)) {
    "1", "k1" -> "科目一"
    "2", "k2" -> "科目二"
    "3", "k3" -> "科目三"
    else -> "科目四"
}

private fun formatDuration(value: String): String {
    // Text that does not parse as an Int is shown as received.
    val seconds = value.toIntOrNull() ?: return value
    // Splits seconds into two-digit minutes and seconds: 125 gives 125 / 60 = 2 minutes and 125 %
    // 60 = 5 seconds, so it is formatted as "02分05秒".
    return "%02d分%02d秒".format((seconds / 60) % 60, seconds % 60)
}

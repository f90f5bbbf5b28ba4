/*
 * Renders a coach's booking screen in Jetpack Compose: a header, a horizontal strip of fifteen
 * selectable days starting today, and a three-column grid of hour cards 1 to 24 filled from
 * state.bookingSnapshot. Picking a day stores it as an ISO date string, and a LaunchedEffect turns
 * that into a compact day key for onLoadDay. The caller is expected to refresh state, which
 * recomposes the grid. Tapping a non-empty hour card copies its bookings into local state and
 * opens a management dialog whose buttons call onUpdateStatus. A floating button opens a
 * phone-number dialog that calls onBindStudent.
 */
package cn.elrozo.coach.ui.main

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.R
import cn.elrozo.coach.data.book.BookClassItem
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private val BookingBlue = Color(0xFF517FFF)
private val BookingRed = Color(0xFFEE0000)
private val BookingGray = Color(0xFF616161)
/**
 * An eight-digit year, month and day key with no separators; it is the only date format passed to
 * onLoadDay.
 */
private val BookingDayFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")

/**
 * All data comes in through state and every change goes out through a callback, while UI-only
 * choices (selected day, dialog visibility, typed phone, open detail list) are kept locally.
 */
@Composable
fun BookingScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onInvite: () -> Unit,
    onLoadDay: (String) -> Unit,
    onBindStudent: (String) -> Unit,
    onUpdateStatus: (String, Int) -> Unit
) {
    val context = LocalContext.current
    // remember keeps today fixed while the composable stays in composition, so the strip and the
    // today label do not advance at midnight until the screen is recreated.
    val today = remember { LocalDate.now() }
    // The range is inclusive, so it holds fifteen dates: today plus the next fourteen days.
    val dates = remember(today) { (0L..14L).map { today.plusDays(it) } }
    // Kept as a LocalDate.toString() ISO string because rememberSaveable can persist a String
    // across configuration changes; it is parsed back into a LocalDate on each recomposition.
    var selectedDate by rememberSaveable { mutableStateOf(today.toString()) }
    var showBindDialog by rememberSaveable { mutableStateOf(false) }
    var phone by rememberSaveable { mutableStateOf("") }
    // Plain remember, not rememberSaveable, so an open detail dialog is dropped on configuration
    // change; null means no detail dialog is shown.
    var detailBookings by remember { mutableStateOf<List<BookClassItem>?>(null) }
    // LocalDate.parse reads the ISO form that toString writes, so the round trip gives back the
    // same date.
    val selectedLocalDate = LocalDate.parse(selectedDate)
    val listState = rememberLazyGridState()

    // Keyed on selectedDate, so it runs on first composition and again each time a different day
    // is tapped; tapping the day that is already selected writes an equal string and does not
    // reload.
    LaunchedEffect(selectedDate) { onLoadDay(selectedLocalDate.format(BookingDayFormatter)) }
    // Scroll to the fourth hour card once loading has finished
    LaunchedEffect(state.bookingLoading) { if (!state.bookingLoading) listState.scrollToItem(3) }
    // Keyed on the message text, so the same message arriving twice in a row only toasts once; a
    // blank message shows nothing.
    LaunchedEffect(state.bookingMessage) {
        if (state.bookingMessage.isNotBlank()) {
            Toast.makeText(context, state.bookingMessage, Toast.LENGTH_SHORT).show()
        }
    }

    Column(Modifier.fillMaxSize().background(BookingGray)) {
        BookingHeader(onBack, onInvite)
        // The first item is a fixed-width label cell that scrolls together with the date cells.
        LazyRow(Modifier.fillMaxWidth().height(65.dp).background(Color.White)) {
            item {
                Row(
                    Modifier.width(114.dp).fillMaxHeight().background(Color(0xFF299BFF)),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text("教龄:${context.packageManager.getPackageInfo(context.packageName, 0).versionName}", color = Color.White, fontSize = 16.sp)
                }
            }
            // Each cell compares its date to selectedLocalDate, which comes from the saved string,
            // so the highlight survives recreation.
            items(dates) { date ->
                val selected = date == selectedLocalDate
                Column(
                    Modifier.width(66.dp).fillMaxHeight()
                        .clickable { selectedDate = date.toString() }
                        .background(if (selected) BookingBlue else Color.White),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // Today gets a fixed label instead of its weekday; every other date goes
                    // through weekdayText.
                    Text(
                        if (date == today) "今天" else weekdayText(date),
                        color = if (selected) Color.White else BookingGray,
                        fontSize = 12.sp
                    )
                    // Month and day are printed without zero padding.
                    Text(
                        "${date.monthValue}-${date.dayOfMonth}",
                        color = if (selected) Color.White else BookingGray.copy(alpha = 0.55f),
                        fontSize = 10.sp
                    )
                }
            }
        }
        Box(Modifier.fillMaxSize()) {
            // The 70dp top content padding leaves room above the first row for the loading text,
            // which sits over the grid in the same Box.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(top = 70.dp, bottom = 24.dp, start = 10.dp, end = 10.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Hours 1 through 24 are looked up in state.bookingSnapshot. An hour with no entry renders as an
                // empty card.
                items((1..24).toList()) { hour ->
                    BookingHourCard(hour, state.bookingSnapshot?.bookingsAt(hour).orEmpty()) {
                        // The card already disables its click when empty, and this check guards
                        // again. The list is copied into detailBookings, so the dialog shows the
                        // bookings as they were at tap time rather than following later changes to
                        // state.
                        if (state.bookingSnapshot?.bookingsAt(hour).orEmpty().isNotEmpty()) detailBookings = state.bookingSnapshot?.bookingsAt(hour).orEmpty()
                    }
                }
            }
            // Drawn after the grid so it appears on top, inside the top padding area.
            if (state.bookingLoading) {
                Text("加载中...", color = Color.White, fontSize = 14.sp,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 22.dp))
            }
            // The 300dp bottom padding is part of the 372dp tall box that CenterEnd centers, and
            // the 72dp circle fills only its top, so the circle's center sits 150dp above the
            // vertical middle of the area.
            Box(
                Modifier.align(Alignment.CenterEnd).padding(end = 0.dp, bottom = 300.dp).size(72.dp)
                    .clip(CircleShape).background(BookingRed).clickable { showBindDialog = true },
                contentAlignment = Alignment.Center
            ) {
                Text("添加\n学员", color = Color.White, fontSize = 17.sp, textAlign = TextAlign.Center)
            }
        }
    }

    if (showBindDialog) {
        AlertDialog(
            onDismissRequest = { showBindDialog = false },
            confirmButton = {
                Text("确定", modifier = Modifier.clickable {
                    // While a bind or status request is in progress, taps are ignored and the
                    // dialog stays open.
                    if (state.bookingActionLoading) return@clickable
                    val value = phone.trim()
                    // The text field only accepts changes of 11 characters or fewer and keeps just
                    // the digits, so a value that reaches the else branch is exactly 11 digits.
                    when {
                        value.isEmpty() -> Toast.makeText(context, "请输入手机号。", Toast.LENGTH_SHORT).show()
                        value.length < 11 -> Toast.makeText(context, "输入的手机号不正确。", Toast.LENGTH_SHORT).show()
                        else -> onBindStudent(value)
                    }
                    // This runs after every branch, so the dialog also closes after an invalid
                    // entry; phone keeps its text, so reopening shows what was typed.
                    showBindDialog = false
                }.padding(12.dp))
            },
            dismissButton = { Text("取消", modifier = Modifier.clickable { showBindDialog = false }.padding(12.dp)) },
            title = { Text("添加学员") },
            text = {
                OutlinedTextField(phone, { value -> if (value.length <= 11) phone = value.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(), placeholder = { Text("请输入手机号") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
            }
        )
    }

    // Choosing a status clears detailBookings before calling onUpdateStatus, so the dialog closes
    // at once and never shows the updated status.
    detailBookings?.let { bookings ->
        BookingManagementDialog(
            bookings = bookings,
            loading = state.bookingActionLoading,
            onDismiss = { detailBookings = null },
            onStatus = { item, status ->
                detailBookings = null
                onUpdateStatus(item.id, status)
            }
        )
    }
}

/**
 * Top bar with back on the left, the title centered and the invite button on the right. The
 * divider is emitted after the Box, so it is placed by the caller's layout, which is the Column in
 * BookingScreen.
 */
@Composable
private fun BookingHeader(onBack: () -> Unit, onInvite: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(54.dp).background(Color.White)) {
        Text("‹ 返回", Modifier.align(Alignment.CenterStart).clickable { onBack() }.padding(14.dp),
            color = BookingBlue, fontSize = 17.sp)
        Text("教练预约列表", Modifier.align(Alignment.Center), color = Color.Black, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Box(
            Modifier.align(Alignment.CenterEnd).padding(end = 10.dp)
                .clip(RoundedCornerShape(7.dp)).background(Color(0xFFCCCCCC))
                .clickable { onInvite() }.padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Text("添加学员+", color = Color.Black, fontSize = 15.sp)
        }
    }
    HorizontalDivider(color = Color(0xFFEEEEEE))
}

/**
 * Fixed-height card listing at most three bookings for one hour, with a badge holding the full
 * count and a bottom strip naming the hour. Five bookings, for example, show three rows and a
 * badge reading 5. Hours 1 to 12 get the morning word and 13 to 24 the afternoon word, and the
 * 24-hour number is kept, so hour 15 reads as afternoon 15. Tapping is disabled when the list is
 * empty.
 */
@Composable
private fun BookingHourCard(hour: Int, items: List<BookClassItem>, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(168.dp).clip(RoundedCornerShape(5.dp))
            .background(Color.White).clickable(enabled = items.isNotEmpty()) { onClick() }
    ) {
        // The bottom padding matches the 38dp hour strip, so rows are not drawn beneath it.
        Column(Modifier.fillMaxWidth().padding(bottom = 38.dp)) {
            items.take(3).forEach { item ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 5.dp, vertical = 4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(painterResource(R.drawable.coach_logo), null, Modifier.size(13.dp), contentScale = ContentScale.Fit)
                        Spacer(Modifier.width(3.dp))
                        Text("${item.nickname} | ${item.kmText}", color = Color(0xFF333333), fontSize = 10.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The message line appears only for non-blank messages, so row heights can
                    // differ within a card.
                    if (item.message.isNotBlank()) {
                        Text(item.message, color = Color(0xFF999999), fontSize = 9.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
                HorizontalDivider(color = Color(0xFFEEEEEE))
            }
        }
        if (items.isNotEmpty()) {
            Box(Modifier.align(Alignment.TopEnd).size(20.dp).clip(CircleShape).background(BookingRed),
                contentAlignment = Alignment.Center) {
                Text(items.size.toString(), color = Color.White, fontSize = 10.sp)
            }
        }
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(38.dp).background(BookingBlue),
            contentAlignment = Alignment.Center) {
            Text("${if (hour > 12) "下午" else "上午"}${hour}点", color = Color.White, fontSize = 17.sp)
        }
    }
}

/**
 * Table of every booking in the tapped hour. Status values 1, 2 and 4 show statusText as plain
 * text; any other value shows two buttons, the first passing 1 and the second passing 2 to
 * onStatus. While loading is true the buttons stay visible but ignore taps.
 */
@Composable
private fun BookingManagementDialog(
    bookings: List<BookClassItem>,
    loading: Boolean,
    onDismiss: () -> Unit,
    onStatus: (BookClassItem, Int) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Text("关闭", modifier = Modifier.clickable(onClick = onDismiss).padding(12.dp)) },
        title = { Text("预约详情") },
        text = {
            Column {
                // The header row uses the same 1:1:1:1.5 weights as the data rows, so the columns
                // line up.
                BookingTableRow("学员", "科目", "留言", "状态", true)
                bookings.forEach { item ->
                    HorizontalDivider(color = Color(0xFFCCCCCC))
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        BookingCell(item.nickname, Modifier.weight(1f), false)
                        BookingCell(item.kmText, Modifier.weight(1f), false)
                        BookingCell(item.message, Modifier.weight(1f), false)
                        if (item.status in setOf(1, 2, 4)) {
                            BookingCell(item.statusText, Modifier.weight(1.5f), false)
                        } else {
                            Row(Modifier.weight(1.5f), verticalAlignment = Alignment.Top) {
                                Text("同意", Modifier.weight(1f).background(BookingRed)
                                    .clickable(enabled = !loading) { onStatus(item, 1) }
                                    .padding(vertical = 8.dp), color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center)
                                Text("拒绝", Modifier.weight(1f).background(BookingBlue)
                                    .clickable(enabled = !loading) { onStatus(item, 2) }
                                    .padding(vertical = 8.dp), color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Four cells in one row, the last 1.5 times as wide as the others to match the status column of
 * BookingManagementDialog.
 */
@Composable
private fun BookingTableRow(first: String, second: String, third: String, fourth: String, bold: Boolean) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        listOf(first, second, third).forEach { BookingCell(it, Modifier.weight(1f), bold) }
        BookingCell(fourth, Modifier.weight(1.5f), bold)
    }
}

/**
 * Single-line centered cell; longer text is cut off with an ellipsis, so long messages are not
 * shown in full.
 */
@Composable
private fun BookingCell(text: String, modifier: Modifier, bold: Boolean = false) {
    Text(
        text = text,
        modifier = modifier,
        color = Color(0xFF333333),
        fontSize = 12.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * java.time numbers Monday as 1 through Sunday as 7, so 7 falls through to the else branch.
 */
private fun weekdayText(date: LocalDate): String = when (date.dayOfWeek.value) {
    1 -> "周一"; 2 -> "周二"; 3 -> "周三"; 4 -> "周四"; 5 -> "周五"; 6 -> "周六"
    else -> "周日"
}

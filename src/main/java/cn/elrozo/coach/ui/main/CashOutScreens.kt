/*
 * Compose screens for requesting a cash withdrawal and for browsing past withdrawals. Both screens
 * read a MainUiState and report user actions through callbacks; neither changes the shared state
 * itself. CashOutScreen keeps the typed amount, the payee name and the QR dialog flag in saveable
 * local state. On submit it passes the amount and payee strings to onSubmit, checking only the
 * amount's format beforehand. CashOutHistoryScreen turns cashHistorySnapshot sections into dated
 * groups of timeline rows, and private helpers build the header, input rows, HTML panel and
 * history rows.
 */
package cn.elrozo.coach.ui.main

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import cn.elrozo.coach.R
import cn.elrozo.coach.data.cash.CashHistoryItem

/**
 * Shared palette. CashRed fills the submit button and the history date badges, and it colours
 * withdrawal amounts.
 */
private val CashRed = Color(0xFFEC2139)
private val CashText = Color(0xFF303030)
private val CashMuted = Color(0xFF9B9B9B)

@Composable
fun CashOutScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onOpenHistory: () -> Unit,
    onSubmit: (String, String) -> Unit
) {
    val context = LocalContext.current
    // rememberSaveable keeps these values across configuration changes, so a rotation does not
    // clear a half-typed amount.
    var amount by rememberSaveable { mutableStateOf("") }
    // Seeded from the profile's real name at first composition. It is empty when userProfile is
    // null at that moment.
    var payeeName by rememberSaveable { mutableStateOf(state.userProfile?.realName.orEmpty()) }
    var showQr by rememberSaveable { mutableStateOf(false) }

    // Keyed on the real name, so this runs again when the profile loads late. It fills the payee
    // only while the field is blank, so a typed name such as "A" is never overwritten.
    LaunchedEffect(state.userProfile?.realName) {
        if (payeeName.isBlank()) payeeName = state.userProfile?.realName.orEmpty()
    }
    // Keyed on the message text, so each distinct non-blank message toasts once. Repeating the
    // same text does not change the key and shows no second toast.
    LaunchedEffect(state.cashMessage) {
        if (state.cashMessage.isNotBlank()) Toast.makeText(context, state.cashMessage, Toast.LENGTH_SHORT).show()
    }

    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
        CashOutHeader(onBack = onBack, onOpenHistory = onOpenHistory)
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 20.dp)) {
            // An edit that fails the pattern is simply dropped, and the field keeps its previous
            // value. For example "", "12." and ".5" are accepted, while "1.234" and "1,5" are
            // rejected.
            CashInputRow(
                label = "¥",
                value = amount,
                placeholder = "请输入提现金额",
                keyboardType = KeyboardType.Decimal,
                onValueChange = { next ->
                    // Accept only digits with at most two decimal places
                    if (next.matches(Regex("^\\d*(\\.\\d{0,2})?$"))) amount = next
                }
            )
            HorizontalDivider(color = Color(0xFFEEEEEE))
            // Shows "0.00" until a cash-out snapshot exists.
            Text(
                text = "可提现金额¥ ${state.cashOutSnapshot?.balance ?: "0.00"}",
                modifier = Modifier.padding(vertical = 22.dp),
                color = Color(0xFF3E3E3E),
                fontSize = 16.sp,
                fontWeight = FontWeight.Light
            )
            CashInputRow(
                label = "收款人",
                value = payeeName,
                placeholder = "请输入收款人真实名字",
                keyboardType = KeyboardType.Text,
                onValueChange = { payeeName = it }
            )
            HorizontalDivider(color = Color(0xFFEEEEEE))
        }
        // The HTML panel wins over the loading text. When the HTML is blank and nothing is
        // loading, this area is empty.
        val html = state.cashOutSnapshot?.infoHtml.orEmpty()
        if (html.isNotBlank()) {
            CashInfoHtml(html, modifier = Modifier.fillMaxWidth().height(130.dp).padding(horizontal = 20.dp))
        } else if (state.cashLoading) {
            Text(
                text = "加载中...",
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                color = CashMuted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
        // Tapping the small QR image sets showQr, which opens the enlarged dialog below.
        Image(
            painter = painterResource(R.drawable.cashout_service_qr),
            contentDescription = "客服二维码",
            modifier = Modifier
                .padding(top = 20.dp)
                .size(160.dp)
                .align(Alignment.CenterHorizontally)
                .clickable { showQr = true },
            contentScale = ContentScale.Fit
        )
        // While cashSubmitting is true, the button fades to 55% alpha and its click is disabled.
        // Repeated taps therefore cannot call onSubmit again until the flag clears.
        Box(
            modifier = Modifier
                .padding(top = 34.dp, bottom = 30.dp)
                .width(285.dp)
                .height(46.dp)
                .align(Alignment.CenterHorizontally)
                .clip(RoundedCornerShape(5.dp))
                .background(if (state.cashSubmitting) CashRed.copy(alpha = 0.55f) else CashRed)
                .clickable(enabled = !state.cashSubmitting) { onSubmit(amount, payeeName) },
            contentAlignment = Alignment.Center
        ) {
            Text(if (state.cashSubmitting) "提交中..." else "提交", color = Color.White, fontSize = 17.sp)
        }
    }
    // The dialog closes either through its dismiss request or by tapping the enlarged image
    // itself.
    if (showQr) {
        Dialog(onDismissRequest = { showQr = false }) {
            Image(
                painter = painterResource(R.drawable.cashout_service_qr),
                contentDescription = "客服二维码大图",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .clickable { showQr = false },
                contentScale = ContentScale.FillWidth
            )
        }
    }
}

@Composable
private fun CashOutHeader(onBack: () -> Unit, onOpenHistory: () -> Unit) {
    // One Box holds all three header parts, each placed by its own alignment: back on the left,
    // title in the centre, history link on the right.
    Box(modifier = Modifier.fillMaxWidth().height(52.dp).background(Color.White)) {
        Box(
            modifier = Modifier
                .padding(start = 12.dp)
                .size(36.dp)
                .align(Alignment.CenterStart)
                .clip(CircleShape)
                .background(Color(0xFFFFD102))
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) { Text("‹", color = Color.Black, fontSize = 30.sp) }
        Text(
            "提现",
            modifier = Modifier.align(Alignment.Center),
            color = Color.Black,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        // clickable comes before padding, so the padded area also counts as part of the tap
        // target.
        Text(
            "提现明细",
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .clickable(onClick = onOpenHistory)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            color = CashText,
            fontSize = 16.sp
        )
    }
    HorizontalDivider(color = Color(0xFFEEEEEE))
}

@Composable
private fun CashInputRow(
    label: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit
) {
    // The fixed 72dp label keeps both input rows' fields aligned. The text field takes the
    // remaining width through weight.
    Row(modifier = Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(72.dp), color = CashText, fontSize = 17.sp)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(color = CashText, fontSize = 18.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the value is empty. inner() must still be
                    // called, or the editable text would not be drawn.
                    if (value.isEmpty()) Text(placeholder, color = CashMuted, fontSize = 18.sp)
                    inner()
                }
            }
        )
    }
}

@Composable
private fun CashInfoHtml(html: String, modifier: Modifier) {
    // factory builds the WebView once. update runs again on recomposition and reloads the full
    // document each time.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                // A transparent background lets the surrounding white show through behind the
                // HTML.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                webViewClient = WebViewClient()
            }
        },
        update = { webView ->
            webView.loadDataWithBaseURL(
                null,
                """
                <html><head><meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                  html,body{margin:0;padding:0;background:transparent;overflow:hidden;}
                  p{font-family:sans-serif;font-size:16px;line-height:1.55;margin:0 0 5px;color:#ec2139;}
                </style></head><body>$html</body></html>
                """.trimIndent(),
                "text/html",
                "UTF-8",
                null
            )
        }
    )
}

@Composable
fun CashOutHistoryScreen(state: MainUiState, onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
        LegacyPageHeader(title = "", onBack = onBack)
        // There are three outcomes. If sections exist, they are listed. If sections are empty and
        // loading is in progress, a loading label shows. Otherwise an empty placeholder appears.
        val sections = state.cashHistorySnapshot?.sections.orEmpty()
        if (sections.isNotEmpty()) {
            sections.forEach { section ->
                Column(modifier = Modifier.padding(top = 34.dp)) {
                    // The date badge has a square top-left corner and rounded other corners.
                    Text(
                        section.date,
                        modifier = Modifier
                            .background(CashRed, RoundedCornerShape(topStart = 0.dp, topEnd = 14.dp, bottomEnd = 14.dp, bottomStart = 14.dp))
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                        // Each item renders as one fixed 98dp timeline row.
                        section.items.forEach { CashHistoryRecord(it) }
                    }
                }
            }
        } else if (state.cashLoading) {
            Text("加载中...", modifier = Modifier.fillMaxWidth().padding(top = 150.dp), color = CashMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
        } else {
            Column(modifier = Modifier.fillMaxWidth().padding(top = 150.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("▢", color = Color(0xFFD8D8D8), fontSize = 54.sp)
                Spacer(Modifier.height(10.dp))
                // Shows any non-blank cashMessage in place of the default empty text.
                Text(state.cashMessage.ifBlank { "暂无提现明细" }, color = CashMuted, fontSize = 14.sp)
            }
        }
    }
}

@Composable
private fun CashHistoryRecord(item: CashHistoryItem) {
    // The marker column matches the row's 98dp height. Two 38dp lines plus the 8dp circle take
    // 84dp, and SpaceBetween splits the remaining 14dp into two 7dp gaps around the circle.
    Box(modifier = Modifier.fillMaxWidth().height(98.dp).background(Color.White).padding(horizontal = 20.dp)) {
        // Timeline marker: line, circle, line
        Column(
            modifier = Modifier.width(8.dp).height(98.dp).align(Alignment.CenterStart),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Box(Modifier.width(1.dp).height(38.dp).background(Color(0xFF707070)))
            Box(Modifier.size(8.dp).border(1.dp, Color(0xFF707070), CircleShape))
            Box(Modifier.width(1.dp).height(38.dp).background(Color(0xFF707070)))
        }
        // The 22dp start padding clears the 8dp marker. SpaceBetween spreads the three text lines
        // over the row's height.
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 22.dp, top = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // The withdrawal number sits on the left and the creation time on the right, both in
            // the same grey.
            CashHistoryPair("提现单号：${item.cashSn}", item.createdAt, Color(0xFFB7B7B7), fontSize = 12)
            // The amount always gets a "+" prefix, with CashRed applied to the value side only.
            CashHistoryPair("提现", "+${item.amount}", CashText, CashRed, fontSize = 15)
            // When status is "2", the remark is replaced by null and becomes an empty label. The
            // status text still shows on the right.
            CashHistoryPair((if (item.status == "2") null else item.remark).orEmpty(), item.statusText, Color(0xFF858585), Color.Black, fontSize = 13)
        }
    }
}

@Composable
private fun CashHistoryPair(label: String, value: String, color: Color, valueColor: Color = color, fontSize: Int) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The label takes the remaining width and ellipsizes. Because the value has no weight and
        // one line, a long label gives way before the value is cut.
        Text(label, modifier = Modifier.weight(1f), color = color, fontSize = fontSize.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.width(8.dp))
        Text(value, color = valueColor, fontSize = fontSize.sp, maxLines = 1)
    }
}

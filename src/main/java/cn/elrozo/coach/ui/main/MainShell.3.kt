package cn.elrozo.coach.ui.main

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.R
import com.google.gson.JsonParser

@Composable
private fun BottomTabItem(
    tab: MainTab,
    selectedTab: MainTab,
    onSelect: (MainTab) -> Unit,
    modifier: Modifier,
) {
    val selected = tab == selectedTab
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clickable { onSelect(tab) }
            // 图标距顶 10，文字距底 5。
            .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 5.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(if (selected) tab.selectedIcon else tab.icon),
            contentDescription = tab.title,
            modifier = Modifier.size(25.dp),
            contentScale = ContentScale.Fit,
        )
        Text(
            text = tab.title,
            // 未选中灰色；选中黑色。
            color = if (selected) Color.Black else Color(0xFF757575),
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun MessageTab(
    state: MainUiState,
    onNavigate: (RouteSpec) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        Image(
            painter = painterResource(R.drawable.message_recruit_banner),
            contentDescription = "招生线索",
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp)
                // banner 宽高比 3.45。
                .aspectRatio(3.45f)
                // 点击跳转路由 id 75。
                .clickable { onNavigate(routeById(75)) },
            contentScale = ContentScale.FillBounds,
        )
        val snapshot = state.messageSnapshot
        // Loading wins over the message text, and a non-blank message hides the list. A null
        // snapshot shows nothing.
        when {
            state.messageLoading -> StatusRow("加载中...")
            !state.messageMessage.isBlank() -> StatusRow(state.messageMessage)
            else -> snapshot?.items?.forEach { item ->
                MessageRow(
                    title = if (item.unread) "● ${item.title}" else item.title,
                    summary = item.summary,
                    updatedAt = item.updatedAt,
                )
            }
        }
    }
}

@Composable
private fun TeachTab(
    state: MainUiState,
    onNavigate: (RouteSpec) -> Unit,
) {
    // fieldManagerMine is passed on its own as well as inside state.
    TeachScreen(state = state, onNavigate = onNavigate, fieldManagerMine = state.fieldManagerMine)
}

@Composable
private fun UserTab(
    state: MainUiState,
    onNavigate: (RouteSpec) -> Unit,
) {
    UserCenterScreen(
        userProfile = state.userProfile,
        lessonQrUrl = state.lessonQrUrl,
        loading = state.userCenterLoading,
        message = state.userCenterMessage,
        onNavigate = onNavigate,
    )
}

/**
 * Reads one query parameter from a bare query string, with or without a leading "?". Blank input,
 * a missing parameter or a parse failure gives "".
 */
private fun routeQueryValue(query: String, name: String): String {
    if (query.isBlank()) return ""
    return runCatching {
        // Uri needs a full URI to parse a query, so the string is set after a placeholder host.
        // For "a=1&b=2" and name "b" the result is "2".
        Uri.parse("https://local.invalid/?${query.removePrefix("?")}").getQueryParameter(name).orEmpty()
    }.getOrDefault("")
}

/**
 * Returns the first of member_id, id, uid, coach_id that holds a non-blank primitive, read as a
 * string. Blank input, unparsable JSON, a non-object root or no matching key all give "".
 */
fun coachHomeIdFromUserJson(userJson: String): String {
    if (userJson.isBlank()) return ""
    val root = runCatching { JsonParser.parseString(userJson).asJsonObject }.getOrNull() ?: return ""
    val keys = listOf("member_id", "id", "uid", "coach_id")
    return keys.firstNotNullOfOrNull { key ->
        root.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
    }.orEmpty()
}

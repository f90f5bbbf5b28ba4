/*
 * Builds the web address for a numbered route and shows it in WebLessonScreen, together with a
 * message for when no address can be built, an optional share action and a title row. The screen
 * parses the query text into a map and passes it, with the route id and session, to
 * buildWebRouteUrl. Both results are remembered, so they are recomputed only when their inputs
 * change. Routes that need a signed-in user add its access token, and sometimes its device id, as
 * query parameters.
 */
package cn.elrozo.coach.ui.main

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import cn.elrozo.coach.BuildConfig
import cn.elrozo.coach.data.session.AuthSession

@Composable
fun GenericWebRouteScreen(route: RouteSpec, query: String, session: AuthSession?, onBack: () -> Unit) {
    val context = LocalContext.current
    val params = remember(query) { parseRouteQuery(query) }
    val url = remember(route.id, params, session?.accessToken, session?.deviceId) { buildWebRouteUrl(route.id, params, session) }
    // Sharing is offered only for routes 11, 76 and 79, and only when a non-blank address was
    // built.
    val canShare = route.id in setOf(11, 76, 79) && url.isNotBlank()
    WebLessonScreen(
        title = route.title,
        url = url,
        emptyMessage = when {
            // The checks run in order, so route 76 reports a missing pay base first, and every
            // other route reports a missing H5 base before any parameter problem.
            route.id == 76 && BuildConfig.COACH_PAY_BASE_URL.isBlank() -> "缺少 COACH_PAY_BASE_URL 配置"
            route.id != 76 && BuildConfig.COACH_H5_BASE_URL.isBlank() -> "缺少 COACH_H5_BASE_URL 配置"
            route.id in setOf(11, 12, 62) -> "缺少页面参数，无法打开${route.title}"
            session == null && route.id in setOf(12, 56) -> ""
            else -> "${route.title}"
        },
        onBack = onBack,
        onShare = if (canShare) remember(context, route, url) { { shareWebLesson(context, route.title, url) } } else null,
        showTitleRow = route.id != 62,
    )
}

private fun buildWebRouteUrl(routeId: Int, params: Map<String, String>, session: AuthSession?): String {
    // Trailing slashes are trimmed so that appending a path such as "/invite" never produces a
    // doubled slash.
    val h5Base = BuildConfig.COACH_H5_BASE_URL.trim().trimEnd('/')
    val payBase = BuildConfig.COACH_PAY_BASE_URL.trim().trimEnd('/')
    return when (routeId) {
        11 -> params[""]?.takeIf { it.isNotBlank() }?.let {
            Uri.parse("$h5Base/news/detail_g/$it").buildUpon()
                .appendQueryParameter("isApp", "1")
                .appendQueryParameter("platform", "android")
                .build()
                .toString()
        }.orEmpty()
        12 -> params[""]?.takeIf { it.isNotBlank() }?.let {
            if (session != null && h5Base.isNotBlank()) {
                Uri.parse("$h5Base/coach/homepage").buildUpon()
                    .appendQueryParameter("accessToken", session.accessToken)
                    .appendQueryParameter("coachId", it)
                    .appendQueryParameter("did", session.deviceId)
                    .appendQueryParameter("from", "1")
                    .build()
                    .toString()
            } else {
                ""
            }
        }.orEmpty()
        56 -> if (session != null && h5Base.isNotBlank()) {
            Uri.parse("$h5Base/news_g/news-topic").buildUpon()
                .appendQueryParameter("accessToken", session.accessToken)
                .build()
                .toString()
        } else {
            ""
        }
        62 -> params["url"]?.trim()?.takeIf { it.startsWith("https://", ignoreCase = true) }.orEmpty()
        76 -> payBase.takeIf { it.isNotBlank() }?.let { "$it/invite" }.orEmpty()
        79 -> h5Base.takeIf { it.isNotBlank() }?.let {
            Uri.parse("$it/app-help-list").buildUpon()
                .appendQueryParameter("app_id", "1")
                .build()
                .toString()
        }.orEmpty()
        else -> ""
    }
}

internal fun parseRouteQuery(raw: String): Map<String, String> {
    val query = raw.trim().removePrefix("?")
    if (query.isBlank()) return emptyMap()
    // The query is appended to a placeholder host so that Uri's own parsing decodes it. For
    // example, "?type=reward" gives {type=reward}, a null value becomes an empty string, and any
    // parse failure gives an empty map.
    return runCatching {
        val uri = Uri.parse("https://local.invalid/?$query")
        uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
    }.getOrDefault(emptyMap())
}

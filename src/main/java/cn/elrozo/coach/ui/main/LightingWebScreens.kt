/*
 * Builds two Compose screens that show a selected field's web page in a WebView, plus a plain-text
 * share helper. Both screens read the H5 base URL from build config and add the field and user
 * data as query parameters. LightingWebScreen uses the session's token and device id, and
 * VirtualLightingScreen uses the user hash. Both hand the result to WebLessonScreen. An empty URL
 * makes WebLessonScreen show the given message instead of a WebView. Otherwise the WebView loads
 * the URL once and keeps it in its tag for later link checks.
 */
package cn.elrozo.coach.ui.main

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.elrozo.coach.core.AppConfig
import cn.elrozo.coach.data.field.RoadAddressSelection
import cn.elrozo.coach.data.session.AuthSession
import org.json.JSONObject

@Composable
internal fun LightingWebScreen(
    session: AuthSession?,
    selection: RoadAddressSelection,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val lightingH5BaseUrl = AppConfig.fromBuildConfig().h5BaseUrl.trim()
    val fieldId = selection.fieldId
    val fieldName = selection.fieldName
    // The URL is rebuilt only when the field id, access token or device id changes. A blank base
    // URL, a blank field id or a missing session gives an empty string, so WebLessonScreen shows
    // emptyMessage instead.
    val lightingUrl = remember(fieldId, session?.accessToken, session?.deviceId) {
        if (lightingH5BaseUrl.isBlank() || fieldId.isBlank() || session == null) {
            ""
        } else {
            // appendQueryParameter percent-encodes each value, so characters such as & or = in the
            // token cannot split the query.
            Uri.parse("${lightingH5BaseUrl.trimEnd(*charArrayOf())}")
                .buildUpon()
                .appendQueryParameter("fieldid", fieldId)
                .appendQueryParameter("access_token", session.accessToken)
                .appendQueryParameter("did", session.deviceId)
                .build()
                .toString()
        }
    }
    val title = fieldName.ifBlank { "" }
    WebLessonScreen(
        title = title,
        url = lightingUrl,
        emptyMessage = when {
            lightingH5BaseUrl.isBlank() -> "缺少 COACH_H5_BASE_URL 配置"
            fieldId.isBlank() -> "请先选择科三考场"
            session == null -> ""
            else -> "灯光页面加载失败"
        },
        onBack = onBack,
        onShare = {
            shareWebLesson(
                context = context,
                title = "$title",
                url = ""
            )
        }
    )
}

@Composable
internal fun VirtualLightingScreen(
    state: MainUiState,
    selection: RoadAddressSelection,
    onBack: () -> Unit
) {
    val lightingH5BaseUrl = AppConfig.fromBuildConfig().h5BaseUrl.trim()
    val fieldId = selection.fieldId
    val fieldName = selection.fieldName
    // No session is needed here: only the base URL and the user hash must be non-blank, and a
    // blank fieldId is still sent.
    val virtualUrl = remember(fieldId, fieldName, state.userHash) {
        if (lightingH5BaseUrl.isBlank() || state.userHash.isBlank()) {
            ""
        } else {
            // The three values travel as one JSON object in a single params parameter, whose
            // braces and quotes get percent-encoded.
            val params = JSONObject()
                .put("fieldId", fieldId)
                .put("fieldName", fieldName)
                .put("hashId", state.userHash)
                .toString()
            Uri.parse("${lightingH5BaseUrl.trimEnd(*charArrayOf())}/light/virtual-driving-webview")
                .buildUpon()
                .appendQueryParameter("params", params)
                .build()
                .toString()
        }
    }
    val title = fieldName.ifBlank { "" }
    WebLessonScreen(
        title = title,
        url = virtualUrl,
        emptyMessage = when {
            // The loading state wins over any stored hash message, and that message wins over the
            // config check.
            state.userHashLoading -> ""
            state.userHashMessage.isNotBlank() -> state.userHashMessage
            lightingH5BaseUrl.isBlank() -> "缺少 COACH_H5_BASE_URL 配置"
            else -> "3D灯光页面加载失败"
        },
        onBack = onBack
    )
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun WebLessonScreen(
    title: String,
    url: String,
    emptyMessage: String,
    onBack: () -> Unit,
    onShare: (() -> Unit)? = null,
    javaScriptEnabled: Boolean = true,
    showTitleRow: Boolean = true
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // actionText is null exactly when onShare is null, so no share action is offered without a
        // handler.
        if (showTitleRow) LegacyPageHeader(
            title = title,
            onBack = onBack,
            actionText = if (onShare == null) null else "",
            onActionClick = onShare ?: {}
        )
        if (url.isBlank()) {
            Text(
                text = emptyMessage,
                modifier = Modifier.padding(20.dp),
                color = Color(0xFF777777),
                fontSize = 14.sp
            )
        } else {
            // weight(1f) gives the WebView the Column height left below the header.
            AndroidView(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                factory = { webContext ->
                    WebView(webContext).apply {
                        settings.javaScriptEnabled = javaScriptEnabled
                        // DOM storage follows the JavaScript flag, so pages loaded with scripts
                        // off also get no local storage.
                        settings.domStorageEnabled = javaScriptEnabled
                        settings.mediaPlaybackRequiresUserGesture = false
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        // A page loaded over https cannot pull in http resources.
                        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        webViewClient = object : WebViewClient() {
                            // Only https links on the host of the loaded page stay inside the WebView.
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest
                            ): Boolean {
                                // Returning true cancels the navigation and nothing opens the link
                                // elsewhere, so a blocked link simply does nothing. The allowed
                                // host comes from the URL that update stores in tag. If tag is not
                                // a String, allowedHost is null and any link with a host is
                                // blocked.
                                val target = request.url
                                val allowedHost = (view.tag as? String)?.let { Uri.parse(it).host }
                                return target.scheme != "https" || target.host != allowedHost
                            }
                        }
                    }
                },
                update = { webView ->
                    if (webView.tag != url) {
                        // The tag is set before loading so the host check already sees the new
                        // URL. The comparison above keeps recompositions with the same URL from
                        // reloading the page.
                        webView.tag = url
                        webView.loadUrl(url)
                    }
                }
            )
        }
    }
}

internal fun shareWebLesson(context: Context, title: String, url: String) {
    // Blank parts are dropped, so with a blank url the text is just the title with no trailing
    // newline.
    val shareText = listOf(title, url).filter { it.isNotBlank() }.joinToString("\n")
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, shareText)
    }
    // createChooser shows the system picker every time rather than reusing a default app.
    context.startActivity(Intent.createChooser(intent, ""))
}

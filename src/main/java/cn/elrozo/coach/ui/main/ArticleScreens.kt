/*
 * Jetpack Compose screens for one article's detail page and for a list of short recruiting texts,
 * both drawn from a MainUiState passed in by the caller. Each screen puts a LegacyPageHeader on
 * top. It then picks loading feedback, an empty or error message, or the content, in that order.
 * The article body is HTML shown in an embedded WebView, followed by a list of recommended
 * articles whose clicks go back through onOpenArticle. Both screens share through a plain-text
 * ACTION_SEND chooser, and the list screen also keeps one piece of local state, the image being
 * previewed in a dialog.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import cn.elrozo.coach.data.article.ArticleDetail
import cn.elrozo.coach.data.article.ArticleMoreItem
import cn.elrozo.coach.data.article.JokeItem
import coil.compose.AsyncImage

/**
 * Shows title, editor, HTML body, category tag, recommendations and a share button for
 * state.articleDetail; the Column itself does not scroll, so scrolling is left to whatever hosts
 * this screen.
 */
@Composable
fun ArticleDetailScreen(state: MainUiState, onBack: () -> Unit, onOpenArticle: (String) -> Unit) {
    val detail = state.articleDetail
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
    ) {
        LegacyPageHeader("文章详情", onBack)
        // Loading is checked first, so a stale detail is hidden while a new one loads; only when
        // loading is false and detail is null is the message shown, with a fixed fallback when
        // articleMessage is blank.
        when {
            state.articleLoading -> ArticleFeedback("文章加载中...")
            detail == null -> ArticleFeedback(state.articleMessage.ifBlank { "未找到文章" })
            else -> {
                Text(
                    detail.title,
                    Modifier.padding(start = 18.dp, top = 22.dp, end = 18.dp),
                    color = Color(0xFF222222),
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 32.sp
                )
                // The editor line is omitted entirely for a blank nickname rather than showing the
                // label alone.
                if (detail.nickname.isNotBlank()) {
                    Text(
                        "编辑 ${detail.nickname}",
                        Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                        color = Color(0xFF999999),
                        fontSize = 13.sp
                    )
                }
                ArticleHtml(detail)
                if (detail.categoryName.isNotBlank()) {
                    Text(
                        detail.categoryName,
                        Modifier
                            .padding(18.dp)
                            .background(Color(0xFFF3F3F3), RoundedCornerShape(3.dp))
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = Color(0xFF666666),
                        fontSize = 13.sp
                    )
                }
                // The whole recommendation block, heading included, appears only when there is at
                // least one item.
                if (state.articleMoreItems.isNotEmpty()) {
                    Row(
                        Modifier.padding(start = 18.dp, top = 10.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Thin yellow bar, 4 by 20 dp, drawn as an accent left of the heading.
                        Box(Modifier.size(4.dp, 20.dp).background(Color(0xFFFFD102)))
                        Text(
                            "推荐更多",
                            Modifier.padding(start = 8.dp),
                            color = Color(0xFF222222),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Each row opens its article by id through the caller's callback; this screen
                    // does not load it itself.
                    state.articleMoreItems.forEach { item ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onOpenArticle(item.id) }
                                .padding(horizontal = 18.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            AsyncImage(
                                model = item.logo,
                                contentDescription = item.title,
                                modifier = Modifier
                                    .size(108.dp, 72.dp)
                                    .clip(RoundedCornerShape(4.dp)),
                                contentScale = ContentScale.Crop
                            )
                            // weight(1f) takes the width left after the 108 dp image, and the
                            // fixed 72 dp height matches the image so SpaceBetween pins the title
                            // to the top and the meta row to the bottom.
                            Column(
                                Modifier
                                    .weight(1f)
                                    .height(72.dp)
                                    .padding(start = 12.dp),
                                verticalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    item.title,
                                    color = Color(0xFF333333),
                                    fontSize = 16.sp,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Row(verticalAlignment = Alignment.Top) {
                                    Text(item.categoryName, color = Color(0xFF999999), fontSize = 12.sp)
                                    // The weighted spacer pushes the date to the right edge of the
                                    // text column.
                                    Spacer(Modifier.weight(1f))
                                    Text(formatArticleDay(item.day), color = Color(0xFF999999), fontSize = 12.sp)
                                }
                            }
                        }
                        HorizontalDivider(Modifier.padding(start = 18.dp), color = Color(0xFFF1F1F1))
                    }
                }
                // Modifier order matters here: the outer padding is a margin, clip and background
                // then make the pill, clickable covers only the pill, and the inner padding sizes
                // it around the text.
                Text(
                    "转发",
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(vertical = 22.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color(0xFFFFD102))
                        .clickable { shareArticle(context, detail) }
                        .padding(horizontal = 34.dp, vertical = 11.dp),
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
/**
 * The WebView is built once by factory; update runs on each recomposition and decides whether to
 * reload.
 */
@Composable
private fun ArticleHtml(detail: ArticleDetail) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                setBackgroundColor(android.graphics.Color.WHITE)
                // JavaScript and DOM storage are off, so the body is rendered as static markup
                // only.
                settings.javaScriptEnabled = false
                settings.domStorageEnabled = false
                // A plain WebViewClient keeps link navigation inside this view instead of handing
                // it to an outside browser.
                webViewClient = WebViewClient()
                isVerticalScrollBarEnabled = true
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(520.dp),
        update = { view ->
            // Reload only when a different article is shown.
            if (view.tag != detail.id) {
                // The tag holds the id of the loaded article, so recompositions for the same id
                // skip reloading and keep the reader's scroll position.
                view.tag = detail.id
                // The content string is inserted as-is into the body, wrapped with a viewport meta
                // and CSS that caps image and video width at the page width and adds side padding.
                val html = """
                    <!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1" />
                    <style>body{margin:0;padding:0 16px;color:#333;font-size:16px;line-height:1.8;word-break:break-word}
                    img,video{max-width:100%;height:auto}p{margin:10px 0}</style></head><body>${detail.content}</body></html>
                    """.trimIndent()
                // A blank shareUrl becomes a null base URL; otherwise relative links and images in
                // the content resolve against shareUrl.
                view.loadDataWithBaseURL(detail.shareUrl.ifBlank { null }, html, "text/html", "UTF-8", null)
            }
        }
    )
}
/**
 * Shows each joke as a card with its text, an optional tappable image and a share button, plus a
 * full-image dialog while preview is set.
 */
@Composable
fun JokeListScreen(state: MainUiState, onBack: () -> Unit) {
    val context = LocalContext.current
    // Null means no dialog; remember keeps the choice across recompositions but not across leaving
    // the screen.
    var preview by remember { mutableStateOf<JokeItem?>(null) }
    Column(Modifier.fillMaxWidth().background(Color(0xFFF7F7F7))) {
        LegacyPageHeader("招生段子", onBack)
        when {
            state.jokesLoading -> ArticleFeedback("招生段子加载中...")
            // Same order as the article screen: loading first, then the empty case with a fixed
            // fallback when jokesMessage is blank.
            state.jokes.isEmpty() -> ArticleFeedback(state.jokesMessage.ifBlank { "暂无招生段子" })
            else -> state.jokes.forEach { item ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp)
                        .background(Color.White)
                        .padding(15.dp)
                ) {
                    Text(
                        jokeText(item, state),
                        color = Color(0xFF333333),
                        fontSize = 16.sp,
                        lineHeight = 24.sp
                    )
                    // Cards without a logo get no image and so offer no way to open the preview.
                    if (item.logo.isNotBlank()) {
                        AsyncImage(
                            model = item.logo,
                            contentDescription = "招生配图，点击查看完整图片",
                            modifier = Modifier
                                .padding(top = 12.dp)
                                .fillMaxWidth()
                                .aspectRatio(4f / 3f)
                                .clip(RoundedCornerShape(4.dp))
                                .clickable { preview = item },
                            alignment = Alignment.TopCenter,
                            contentScale = ContentScale.Crop
                        )
                    }
                    Text(
                        "转发招生",
                        Modifier
                            .align(Alignment.End)
                            .padding(top = 12.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(Color(0xFFFFD102))
                            .clickable {
                                context.startActivity(
                                    Intent.createChooser(
                                        Intent(Intent.ACTION_SEND).apply {
                                            type = "text/plain"
                                            // Blank parts are dropped before joining, so a joke
                                            // without a logo is shared as its text alone with no
                                            // trailing newline.
                                            putExtra(
                                                Intent.EXTRA_TEXT,
                                                listOf(jokeText(item, state), item.logo)
                                                    .filter { it.isNotBlank() }
                                                    .joinToString("\n")
                                            )
                                        },
                                        "转发招生"
                                    )
                                )
                            }
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        color = Color(0xFF333333),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
    // Drawn after the Column so the dialog floats above the list; both the outside-tap dismissal
    // and the × button clear preview.
    preview?.let { item ->
        Dialog(onDismissRequest = { preview = null }) {
            Box(contentAlignment = Alignment.TopEnd) {
                AsyncImage(
                    model = item.logo,
                    contentDescription = "招生配图预览",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White),
                    contentScale = ContentScale.Fit
                )
                Text(
                    "×",
                    Modifier
                        .padding(8.dp)
                        .clip(CircleShape)
                        .background(Color(0xAA000000))
                        .clickable { preview = null }
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 24.sp
                )
            }
        }
    }
}
/**
 * Grey full-width message used for the loading, empty and error states on both screens.
 */
@Composable
private fun ArticleFeedback(text: String) {
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .padding(28.dp),
        color = Color(0xFF888888),
        fontSize = 14.sp
    )
}
/**
 * Passes the user's phone, or an empty string when there is no profile or no phone, so the
 * displayed and shared text both come from this one call.
 */
private fun jokeText(item: JokeItem, state: MainUiState) =
    item.homePosterText(state.userProfile?.phone.orEmpty())
/**
 * Splits a trimmed day string before its last two characters: "0315" gives "03月15日" and "315"
 * gives "3月15日", while strings of two characters or fewer, including empty ones, are returned
 * unchanged.
 */
private fun formatArticleDay(value: String): String {
    val day = value.trim()
    return if (day.length > 2) "${day.dropLast(2)}月${day.takeLast(2)}日" else day
}
/**
 * Title goes in as the subject, and the text is title and shareUrl on separate lines with blank
 * ones skipped, e.g. an empty shareUrl leaves just the title; createChooser makes the system show
 * the app picker every time.
 */
private fun shareArticle(context: Context, detail: ArticleDetail) {
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, detail.title)
                putExtra(
                    Intent.EXTRA_TEXT, listOf(detail.title, detail.shareUrl)
                        .filter { it.isNotBlank() }.joinToString("\n")
                )
            },
            "转发文章"
        )
    )
}

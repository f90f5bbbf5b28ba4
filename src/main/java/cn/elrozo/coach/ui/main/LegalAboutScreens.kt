package cn.elrozo.coach.ui.main

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.elrozo.coach.R

/**
 * The column only fills the width, so its height wraps its content. A tap on the agreement text
 * calls onOpenAgreement, and the caller decides where to go.
 */
@Composable
fun AboutScreen(onBack: () -> Unit, onOpenAgreement: () -> Unit) {
    // Read here during composition because the click lambda below runs outside it and cannot read
    // a CompositionLocal.
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LegacyPageHeader("关于我们", onBack)
        Image(
            painter = painterResource(R.drawable.about_logo),
            contentDescription = "百分教练",
            modifier = Modifier.padding(top = 22.dp).size(110.dp),
        )
        Text("当前版本 1.6.160", modifier = Modifier.padding(top = 12.dp), color = Color(0xFF666666), fontSize = 16.sp)
        // This fixed gap pushes the agreement link and the footer down below the version text.
        Spacer(Modifier.height(260.dp))
        // clickable comes before padding, so the 14dp padding is part of the tap target.
        Text(
            "用户服务协议",
            modifier = Modifier.clickable(onClick = onOpenAgreement).padding(14.dp),
            color = Color(0xFF3777E3),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            "百分教练 版权所有\ncopyright@2023 All Right Reserved",
            color = Color(0xFF777777),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp,
        )
        Text(
            "粤ICP备18065859号-7A  >",
            modifier = Modifier.clickable {
                // An ACTION_VIEW intent with an https Uri lets the system pick an app to open the
                // fixed web page.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/")))
            }.padding(10.dp),
            color = Color(0xFF777777),
            fontSize = 13.sp,
        )
    }
}

@Composable
fun LegalDocumentScreen(title: String, assetName: String, onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().background(Color.White), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        LegacyPageHeader(title, onBack)
        AndroidView(
            factory = { context -> WebView(context).apply { setBackgroundColor(android.graphics.Color.WHITE); settings.javaScriptEnabled = false; settings.domStorageEnabled = false; webViewClient = WebViewClient(); loadUrl("file:///android_asset/legal/$assetName") } },
            modifier = Modifier.fillMaxWidth().weight(1f),
        )
    }
}

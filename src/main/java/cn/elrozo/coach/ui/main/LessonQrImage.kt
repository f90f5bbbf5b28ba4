/*
 * Shows the coach QR code in a dialog body, with a bold title centred above an image that Coil
 * loads asynchronously from the given URL string. The image composable is kept private, so callers
 * reach it only through QrCodeDialogContent.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

@Composable
private fun LessonQrImage(lessonQrUrl: String) {
    // Padding is applied after size, so the 280 dp box holds a 256 dp image area. Fit scales the
    // code to that area without cropping it.
    AsyncImage(
        model = lessonQrUrl,
        contentDescription = "教练码",
        modifier = Modifier
            .size(280.dp)
            .padding(12.dp),
        contentScale = ContentScale.Fit
    )
}

/**
 * Body of the coach QR dialog: a title over the code loaded from lessonQrUrl.
 */
@Composable
internal fun QrCodeDialogContent(lessonQrUrl: String) {
    Column(Modifier.padding(top = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("教练码", color = Color(0xFF333333), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        LessonQrImage(lessonQrUrl)
    }
}

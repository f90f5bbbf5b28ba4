package cn.elrozo.coach.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

/**
 * Loads the coach QR code from a URL asynchronously; the 12dp padding sits inside the 280dp box,
 * and Fit keeps the whole code visible.
 */
@Composable
private fun LessonQrImage(lessonQrUrl: String) {
    AsyncImage(
        model = lessonQrUrl,
        contentDescription = "教练码",
        modifier = Modifier
            .size(280.dp)
            .padding(12.dp),
        contentScale = ContentScale.Fit
    )
}

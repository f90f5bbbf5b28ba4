/*
 * Shows a lesson screen for the selected subject-three exam field. It asks the caller to load that
 * field's interactive poster, then shows a header, a status message, or the poster with two share
 * buttons. Data goes out from the selection through onLoad and comes back through MainUiState,
 * which this screen only reads. The only local state is a saved flag that opens a confirmation
 * dialog before the second share action. The two private helpers are styled text used by the
 * screen.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.field.RoadAddressSelection
import coil.compose.AsyncImage

/**
 * The caller owns loading and must update lessonShareLoading, k3PosterImage and lessonShareMessage
 * in state after onLoad runs; this function only reads them.
 */
@Composable
fun K3InteractionScreen(
    state: MainUiState,
    selection: RoadAddressSelection,
    onBack: () -> Unit,
    onLoad: (String) -> Unit
) {
    val context = LocalContext.current
    val fieldId = selection.fieldId
    val fieldName = selection.fieldName
    // rememberSaveable keeps the dialog open across configuration changes such as rotation, where
    // a plain remember would drop it.
    var confirmMomentsShare by rememberSaveable { mutableStateOf(false) }

    // 考场变化时加载该考场的互动海报。
    LaunchedEffect(fieldId) {
        // A blank id means no field is selected, so no load is requested and the body shows the
        // selection prompt instead.
        if (fieldId.isNotBlank()) {
            onLoad(fieldId)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F7F7)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Falls back to a fixed label when the field name is blank, so the title never shows only
        // the suffix.
        LegacyPageHeader(title = "${fieldName.ifBlank { "科三" }}考场", onBack = onBack)

        // The order of checks matters: a missing selection wins over loading, and loading wins
        // over an empty image. An empty image is therefore not reported as having no content while
        // a request is still running.
        if (fieldId.isBlank()) {
            LessonFeedback(text = "请先选择科三考场")
        } else if (state.lessonShareLoading) {
            LessonFeedback(text = "互动海报加载中...")
        } else if (state.k3PosterImage.isBlank()) {
            // Shows the message from state if there is one, otherwise a default empty-content
            // text.
            LessonFeedback(text = state.lessonShareMessage.ifBlank { "暂无互动内容" })
        } else {
            // weight(1f) gives the poster all the height left after the header and the share row,
            // and Fit keeps the whole image visible.
            AsyncImage(
                model = state.k3PosterImage,
                contentDescription = "科三互动海报",
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(18.dp),
                contentScale = ContentScale.Fit
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFDADADA))
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // 朋友圈分享先弹确认框，确认后再分享。
                LessonShareButton(
                    text = "微信好友",
                    onClick = { shareWebLesson(context, "科三互动", state.k3PosterImage) }
                )
                LessonShareButton(
                    text = "朋友圈",
                    onClick = { confirmMomentsShare = true }
                )
            }
        }
    }

    // The dialog sits outside the Column, so it overlays the whole screen. Confirm, cancel and
    // dismiss all clear the flag, and confirm makes the same shareWebLesson call as the friend
    // button.
    if (confirmMomentsShare) {
        AlertDialog(
            onDismissRequest = { confirmMomentsShare = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmMomentsShare = false
                    shareWebLesson(context, "科三互动", state.k3PosterImage)
                }) { Text("确认") }
            },
            dismissButton = {
                TextButton(onClick = { confirmMomentsShare = false }) { Text("取消") }
            },
            title = { Text("提示") },
            text = { Text("是否要分享此课程到朋友圈？") }
        )
    }
}

/**
 * The background is applied before clickable and padding, so the white rounded pill includes the
 * padding and the whole pill is the touch target.
 */
@Composable
private fun LessonShareButton(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .background(Color.White, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 9.dp),
        color = Color(0xFF333333),
        fontSize = 14.sp
    )
}

@Composable
private fun LessonFeedback(text: String) {
    // Gray fixed-size text used for every state in which no poster is shown.
    Text(
        text = text,
        modifier = Modifier.padding(20.dp),
        color = Color(0xFF777777),
        fontSize = 14.sp
    )
}

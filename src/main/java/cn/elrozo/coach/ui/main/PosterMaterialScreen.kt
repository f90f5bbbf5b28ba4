/*
 * Shows dated poster materials as a horizontally scrolling strip of date chips above one of four
 * bodies: a spinner, an error with a reload button, an empty notice, or one card per material.
 * Date selection and reload both go through onSelectDate. The screen only reads MainUiState and
 * holds no list data of its own. Each card keeps its own preview, consent and saving flags. Saving
 * the full image waits for the consent dialog to be confirmed, then runs in the card's coroutine
 * scope and reports the outcome by Toast.
 */
package cn.elrozo.coach.ui.main

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.poster.PosterMaterial
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun PosterMaterialScreen(state: MainUiState, onBack: () -> Unit, onSelectDate: (String?) -> Unit) {
    val profile = state.userProfile
    // Missing profile fields become empty strings. A blank nickname shows as "教练", and a blank or
    // null address falls back to addressName, so a profile with address "" and addressName "North
    // Gate" yields "North Gate".
    val coachInfo = HomePosterCoachInfo(
        nickname = (profile?.nickname ?: "").ifBlank { "教练" },
        phone = profile?.phone ?: "",
        schoolName = profile?.schoolName ?: "",
        address = (profile?.address ?: "").ifBlank { profile?.addressName ?: "" }
    )
    Column(Modifier.fillMaxWidth()) {
        LegacyPageHeader("招生海报素材", onBack)
        // With no dates the whole chip strip is left out rather than shown empty.
        if (state.posterMaterialDates.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).background(Color.White).padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                state.posterMaterialDates.forEach { item ->
                    val active = item.date == state.posterMaterialSelectedDate
                    Text(
                        "${displayPosterDate(item.date)} · ${item.count}",
                        Modifier
                            .clip(RoundedCornerShape(18.dp))
                            .background(if (active) Color(0xFFFF8A00) else Color(0xFFF2F2F2))
                            .clickable(enabled = !state.posterMaterialLoading) { onSelectDate(item.date) }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        color = if (active) Color.White else Color(0xFF555555),
                        fontSize = 14.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
        // The branches are checked in order. The spinner appears only when loading with nothing to
        // show; if materials are already present during a load, the old list (or the message)
        // stays visible instead. A non-blank message outranks both the empty notice and the list.
        if (state.posterMaterialLoading && state.posterMaterials.isEmpty()) Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Color(0xFFFF8A00)) }
        else if (state.posterMaterialMessage.isNotBlank()) Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(state.posterMaterialMessage, color = Color(0xFF777777)); Spacer(Modifier.height(12.dp)); Button(onClick = { onSelectDate(null) }) { Text("重新加载") } }
        else if (state.posterMaterials.isEmpty()) Text("该日期暂无海报", modifier = Modifier.padding(32.dp), color = Color(0xFF888888))
        else state.posterMaterials.forEach { material -> PosterMaterialCard(material, state.homePosterQrUrl, coachInfo) }
    }
}

@Composable
private fun PosterMaterialCard(material: PosterMaterial, homePosterQrUrl: String, coachInfo: HomePosterCoachInfo) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Preview and consent are keyed on id and version, so when this slot is given another material
    // or a new version both start closed. The saving flag has no key and carries over.
    var preview by remember(material.id, material.version) { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var pendingSaveConsent by remember(material.id, material.version) { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 7.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(12.dp)
    ) {
        Text(material.title, color = Color(0xFF222222), fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text(material.subtitle, modifier = Modifier.padding(top = 3.dp), color = Color(0xFF666666), fontSize = 14.sp)
        Text(
            listOf(displayPosterDate(material.date), material.categoryName, material.templateName).filter { it.isNotBlank() }.joinToString(" · "),
            modifier = Modifier.padding(top = 5.dp, bottom = 10.dp),
            color = Color(0xFF999999),
            fontSize = 12.sp
        )
        // Tapping the thumbnail opens the same preview as the first button. The thumbnail loads
        // thumbUrl, while saving fetches material.url.
        AsyncImage(material.thumbUrl, contentDescription = material.title, modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF2F2F2)).clickable { preview = true }, contentScale = ContentScale.Crop)
        Row(
            Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(onClick = { preview = true }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4A90E2))) { Text("预览/分享") }
            // Pressing save only raises the consent dialog; the button stays disabled until a
            // running save finishes.
            Button(onClick = { pendingSaveConsent = true }, modifier = Modifier.weight(1f), enabled = !saving, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF8A00))) { Text(if (saving) "保存中…" else "保存原图") }
        }
    }
    if (pendingSaveConsent) {
        PermissionConsentDialog(
            consent = AppPermissionConsent.LOCAL_IMAGE_SAVE,
            onDismiss = { pendingSaveConsent = false },
            onConfirm = {
                pendingSaveConsent = false
                scope.launch {
                    saving = true
                    try {
                        saveHomePosterImage(context, material.url, material.id)
                        Toast.makeText(context, "原图已保存到系统相册", Toast.LENGTH_SHORT).show()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        // Any other failure shows its own message, or a generic one when the
                        // message is null.
                        Toast.makeText(context, e.message ?: "海报保存失败", Toast.LENGTH_SHORT).show()
                    } finally {
                        saving = false
                    }
                }
            }
        )
    }
    if (preview) {
        // The dialog's close callback clears preview, which removes the dialog on the next
        // recomposition.
        HomePosterPreviewDialog(material, homePosterQrUrl, coachInfo) { preview = false }
    }
}

// Turns an eight-character date such as 20240315 into "03-15"; other values pass through unchanged.
fun displayPosterDate(date: String): String = if (date.length == 8) "${date.substring(4, 6)}-${date.substring(6, 8)}" else date

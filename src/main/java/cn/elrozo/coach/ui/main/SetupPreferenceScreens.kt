/*
 * Compose screens for the coach setup area: a home list whose links hand routes to the caller, a
 * speech preference screen, and a tip-sound picker. Each preference screen reads its own
 * SharedPreferences file into Compose state once, through remember. Edits stay in that state until
 * a button writes them back with apply(). The speech screen probes an AndroidLocalSpeechModule on
 * entry and shuts it down on exit. The tip screen keeps at most one MediaPlayer and releases it
 * when replaced, finished or disposed.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.R
import cn.elrozo.coach.speech.AndroidLocalSpeechModule
import cn.elrozo.coach.speech.LocalSpeechCapability
import kotlinx.coroutines.launch

/**
 * Shown in this order by TipsVoiceScreen. The second value is the key saved under "tips" and
 * compared with the selection, so keys must stay distinct. The third value is the sound played on
 * tap.
 */
private val tipVoices = listOf(
    TipVoice("叮-01", "d-01", R.raw.d01),
    TipVoice("叮-02", "d-02", R.raw.d02),
    TipVoice("叮-03", "d-03", R.raw.d03),
    TipVoice("叮咚-01", "dd-01", R.raw.dd01),
    TipVoice("叮咚-02", "dd-02", R.raw.dd02),
    TipVoice("叮咚-03", "dd-03", R.raw.dd03),
    TipVoice("嘀嘀嘀", "ddd-01", R.raw.xunlei),
)

/**
 * Holds no state of its own. Each link passes the route looked up by a fixed id to onOpenRoute.
 * selectedFieldName only appears as the first link's subtitle.
 */
@Composable
internal fun SetupHomeScreen(
    onBack: () -> Unit,
    onOpenRoute: (RouteSpec) -> Unit,
    selectedFieldName: String,
    showJudgeSettings: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFEDEDED))
            .padding(horizontal = 15.dp, vertical = 10.dp),
    ) {
        LegacyPageHeader("考场设置", onBack)
        SetupLink("选择科三考场", selectedFieldName) { onOpenRoute(routeById(43)) }
        SetupCardTitle("基础播报项目")
        SetupLink("起步前语音") { onOpenRoute(routeById(46)) }
        SetupLink("灯光指令") { onOpenRoute(routeById(51)) }
        SetupLink("科三语音播报设置") { onOpenRoute(routeById(48)) }
        SetupLink("提示音设置") { onOpenRoute(routeById(49)) }
        if (showJudgeSettings) {
            SetupCardTitle("评判设置")
            SetupLink("科三评判") { onOpenRoute(routeById(47)) }
        }
    }
}

/**
 * Edits a voice name and a rate, stored as "voice_name" and "speed" (an Int from 0 to 100, default
 * 50) in "coach_voice".
 */
@Composable
internal fun VoicePreferenceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("coach_voice", Context.MODE_PRIVATE) }
    val speechModule = remember(context) { AndroidLocalSpeechModule(context) }
    val scope = rememberCoroutineScope()
    val capability = remember { mutableStateOf(LocalSpeechCapability()) }
    // An empty stored name means none has been chosen yet, and the effect below fills it in from
    // the probe.
    val selectedVoice = remember { mutableStateOf(preferences.getString("voice_name", "").orEmpty()) }
    // This is a Float for the Slider and is truncated on save, so 63.8 is stored as 63.
    val speed = remember { mutableFloatStateOf(preferences.getInt("speed", 50).toFloat()) }

    // Runs once per module instance. Until probe() returns, capability holds the default value,
    // which drives the Test button's enabled state.
    LaunchedEffect(speechModule) {
        capability.value = speechModule.probe()
        // A saved voice name wins, and the probed name is used only when none is stored.
        if (selectedVoice.value.isBlank()) {
            selectedVoice.value = capability.value.voiceName
        }
    }
    // Pairs with remember(context) above, so the module is shut down when the screen leaves or a
    // new module replaces it.
    DisposableEffect(speechModule) {
        onDispose { speechModule.shutdown() }
    }

    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
        LegacyPageHeader("系统离线语音设置", onBack)
        HorizontalDivider(thickness = 10.dp, color = Color(0xFFEEEEEE))
        Row(
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("语速", color = Color(0xFF606266), fontSize = 15.sp)
            Slider(
                value = speed.floatValue,
                onValueChange = { speed.floatValue = it },
                valueRange = 0f..100f,
                modifier = Modifier.weight(1f),
            )
            Text(speed.floatValue.toInt().toString(), color = Color(0xFF777777), fontSize = 13.sp)
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Writes the same two values as Save, then probes again with true and stores the
            // result. That result can toggle this button's enabled state.
            Button(
                onClick = {
                    preferences.edit()
                        .putString("voice_name", selectedVoice.value)
                        .putInt("speed", speed.floatValue.toInt())
                        .apply()
                    scope.launch { capability.value = speechModule.probe(true) }
                },
                enabled = capability.value.ready,
                modifier = Modifier.padding(start = 15.dp),
            ) {
                Text("测试")
            }
            Spacer(modifier = Modifier.weight(1f))
            // Same write as Test, but without probing; it only adds a toast.
            SetupSaveButton {
                preferences.edit()
                    .putString("voice_name", selectedVoice.value)
                    .putInt("speed", speed.floatValue.toInt())
                    .apply()
                Toast.makeText(context, "保存成功，进入路考仪后生效", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/**
 * Stores a tip key ("tips", default d-01) and a delay in seconds ("delay", default 1) in
 * "coach_tips_voice". The delay stays as text while typing and is checked only on save.
 */
@Composable
internal fun TipsVoiceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("coach_tips_voice", Context.MODE_PRIVATE) }
    val selectedTip = remember { mutableStateOf(preferences.getString("tips", "d-01").orEmpty()) }
    val interval = remember { mutableStateOf(preferences.getInt("delay", 1).toString()) }
    // The preview currently playing, or null. The tap handler, the completion listener and the
    // dispose effect all share it.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }

    DisposableEffect(Unit) {
        // Frees a preview that is still playing. A finished one has already cleared this to null.
        onDispose { player.value?.release() }
    }

    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
        LegacyPageHeader("提示音设置", onBack)
        tipVoices.forEach { tip ->
            ChoiceRow(tip.name, selectedTip.value == tip.key) {
                selectedTip.value = tip.key
                // Releases the previous preview first, so rapid taps never leave two players
                // running.
                player.value?.release()
                // create() can return null. Then nothing plays and player stays null, but the
                // selection still changes.
                player.value = MediaPlayer.create(context, tip.rawRes)?.apply {
                    setOnCompletionListener { completed ->
                        completed.release()
                        // Clears the state only if it still points at this player, so a newer
                        // preview started meanwhile is kept.
                        if (player.value === completed) player.value = null
                    }
                    start()
                }
            }
        }
        HorizontalDivider(thickness = 10.dp, color = Color(0xFFEEEEEE))
        // The filter drops non-digits and keeps two characters, e.g. "1a23" becomes "12", which
        // save then rejects.
        OutlinedTextField(
            value = interval.value,
            // Digits only, at most two of them
            onValueChange = { interval.value = it.filter(Char::isDigit).take(2) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 10.dp),
            label = { Text("间隔时间") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        Text(
            "线路模拟播报结束多少秒后播放提示音，请输入1-10之间",
            modifier = Modifier.padding(horizontal = 15.dp),
            color = Color(0xFF666666),
            fontSize = 14.sp,
        )
        SetupSaveButton {
            // Empty text gives null and is rejected. "0" or "00" is raised to 1 and saved. 11 to
            // 99 are rejected. "05" is stored as 5.
            val parsed = interval.value.toIntOrNull()?.coerceAtLeast(1)
            if (parsed == null || parsed > 10) {
                Toast.makeText(context, "间隔时间请输入1-10之间", Toast.LENGTH_SHORT).show()
            } else {
                // Sound and delay are saved together, so an invalid delay also leaves the sound
                // choice unsaved.
                preferences.edit()
                    .putString("tips", selectedTip.value)
                    .putInt("delay", parsed)
                    .apply()
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

@Composable
private fun SetupCardTitle(title: String) {
    // Padding before the background leaves a 10dp grey gap above the white band. Padding after it
    // gives the band its height.
    Text(
        title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(Color.White)
            .padding(vertical = 18.dp),
        color = Color(0xFF333333),
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The subtitle takes the remaining width, right-aligned on one line with an ellipsis. An empty
 * subtitle leaves blank space, and a divider follows each row.
 */
@Composable
private fun SetupLink(title: String, subtitle: String = "", onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Color(0xFF333333), fontSize = 16.sp)
        Text(
            subtitle,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            color = Color(0xFF999999),
            fontSize = 15.sp,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text("›", color = Color(0xFF999999), fontSize = 22.sp)
    }
    HorizontalDivider(modifier = Modifier.padding(horizontal = 15.dp), color = Color(0xFFF1F1F1))
}

/**
 * The row and the radio button share onClick, so tapping either one selects and previews.
 */
@Composable
private fun ChoiceRow(title: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), color = Color(0xFF333333), fontSize = 16.sp)
        RadioButton(selected = selected, onClick = onClick)
    }
    HorizontalDivider(modifier = Modifier.padding(horizontal = 15.dp), color = Color(0xFFF1F1F1))
}

/**
 * Full-width orange button used by both preference screens. The caller's onClick does all saving
 * and validation.
 */
@Composable
private fun SetupSaveButton(onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 48.dp, vertical = 26.dp)
            .height(46.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF5F2A)),
    ) {
        Text("保存")
    }
}

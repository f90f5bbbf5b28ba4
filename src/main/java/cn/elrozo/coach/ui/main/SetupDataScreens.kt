/*
 * Renders three setup screens for a chosen field: start voice prompts, lighting items and judge
 * rules. Each screen keeps a local copy of a list from MainUiState and edits that copy before
 * passing it to a save callback. Each screen calls onLoad once the field id is non-blank. It then
 * overwrites its local copy whenever the matching state value changes, so unsaved edits are
 * replaced when new data arrives. Rows are edited through the replace extension, which builds a
 * new list so the state holder sees a new value. rememberCoachTts supplies the preview speech used
 * by the first two screens.
 */
package cn.elrozo.coach.ui.main

import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.field.RoadAddressSelection
import cn.elrozo.coach.data.road.JudgeRule
import cn.elrozo.coach.data.setup.LightItem
import cn.elrozo.coach.data.setup.StartVoiceItem
import java.util.Locale

/**
 * Edits start voice items and sends the whole working list through onSave, not single rows.
 */
@Composable
fun StartVoiceScreen(state: MainUiState, selection: RoadAddressSelection, onBack: () -> Unit, onLoad: (String) -> Unit, onSave: (String, List<StartVoiceItem>) -> Unit, onDelete: (String, String) -> Unit, editable: Boolean) {
    val fieldId = selection.fieldId
    // Seeded once from state; the keyed effect below keeps it in step with later state values.
    var items by remember { mutableStateOf(state.startVoices) }
    val speak = rememberCoachTts()
    // Keyed on fieldId, so choosing another field triggers a new load; a blank id skips loading,
    // and SetupServerFeedback shows its prompt instead.
    LaunchedEffect(fieldId) { if (fieldId.isNotBlank()) onLoad(fieldId) }
    // Runs again whenever state.startVoices changes by equality, discarding any local edits not
    // yet saved.
    LaunchedEffect(state.startVoices) { items = state.startVoices }
    Column(Modifier.fillMaxWidth().background(Color(0xFFEDEDED))) {
        LegacyPageHeader("起步前语音", onBack)
        SetupServerFeedback(state, fieldId)
        // The index drives the shown number and also the replace and remove positions, so it must
        // match the list order at the moment of the click.
        items.forEachIndexed { index, item ->
            Column(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 15.dp, vertical = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text((index + 1).toString(), modifier = Modifier.width(28.dp), fontWeight = FontWeight.Bold)
                    OutlinedTextField(item.title, { items = items.replace(index, item.copy(title = it)) }, Modifier.weight(1f), enabled = editable, placeholder = { Text("请输入语音播报内容") }, singleLine = true)
                }
                Row(Modifier.padding(start = 28.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Keeps only digits and dots, so "1a.5" becomes "1.5"; text with several dots
                    // such as "1..2" still passes.
                    OutlinedTextField(item.limiting, { items = items.replace(index, item.copy(limiting = it.filter { c -> c.isDigit() || c == '.' })) }, Modifier.width(115.dp), enabled = editable, label = { Text("限时") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                    Text("秒", modifier = Modifier.padding(start = 5.dp), color = Color(0xFF666666))
                    Spacer(Modifier.weight(1f))
                    // A blank id marks a row that was never saved, so it is removed locally by
                    // position; otherwise only onDelete is called, and the row stays in the local
                    // list here.
                    if (editable) SmallAction("删除", Color(0xFFE45656)) { if (item.id.isBlank()) items = items.toMutableList().also { it.removeAt(index) } else onDelete(fieldId, item.id) }
                    // Preview stays available when the screen is not editable.
                    SmallAction("试听", Color(0xFF497EF5)) { speak(item.title) }
                }
            }
            HorizontalDivider(color = Color(0xFFEDEDED))
        }
        if (editable) {
            // The new sort is one past the last item's sort: a last sort of "4" gives "5", and an
            // empty list or non-numeric sort counts as 0 and gives "1". The blank id marks the
            // item as unsaved.
            AddButton(fieldId.isNotBlank()) { val next = (items.lastOrNull()?.sort?.toIntOrNull() ?: 0) + 1; items = items + StartVoiceItem("", next.toString(), "请输入语音播报内容", "5") }
            // Disabled while a setup load is running or when no field is chosen.
            SaveServerButton(fieldId.isNotBlank() && !state.setupLoading) { onSave(fieldId, items) }
        }
    }
}

/**
 * Edits lighting items, each with a text, a time limit, a list of chosen answer keys and a sort
 * code. The answer choices come from state.lightingSetup.answers and are the same for every item.
 */
@Composable
fun LightingSetupScreen(state: MainUiState, selection: RoadAddressSelection, onBack: () -> Unit, onLoad: (String) -> Unit, onSave: (String, List<LightItem>) -> Unit, onDelete: (String, String) -> Unit, editable: Boolean) {
    val fieldId = selection.fieldId
    // A null lightingSetup gives an empty list rather than failing.
    var lights by remember { mutableStateOf(state.lightingSetup?.lights.orEmpty()) }
    val speak = rememberCoachTts()
    LaunchedEffect(fieldId) { if (fieldId.isNotBlank()) onLoad(fieldId) }
    // Keyed on the whole lightingSetup, so a change to its answers also resets the local lights.
    LaunchedEffect(state.lightingSetup) { lights = state.lightingSetup?.lights.orEmpty() }
    Column(Modifier.fillMaxWidth().background(Color(0xFFEDEDED))) {
        LegacyPageHeader("灯光指令", onBack)
        SetupServerFeedback(state, fieldId)
        lights.forEachIndexed { index, item ->
            Column(Modifier.fillMaxWidth().padding(bottom = 9.dp).background(Color.White).padding(15.dp)) {
                Text("题目 ${index + 1}", color = Color(0xFF555555), fontWeight = FontWeight.Bold)
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(item.title, { lights = lights.replace(index, item.copy(title = it)) }, Modifier.weight(1f), enabled = editable, label = { Text("内容") })
                    Spacer(Modifier.width(8.dp))
                    // Same filter as the title's neighbour field: digits and dots only.
                    OutlinedTextField(item.limiting, { lights = lights.replace(index, item.copy(limiting = it.filter { c -> c.isDigit() || c == '.' })) }, Modifier.width(90.dp), enabled = editable, label = { Text("限时") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                }
                // Answers are laid out two per row, so five answers give rows of 2, 2 and 1.
                state.lightingSetup?.answers.orEmpty().chunked(2).forEach { row ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        row.forEach { answer ->
                            Row(Modifier.weight(1f).clickable(enabled = editable) {
                                // Toggles this key in the item's answer list: a present key is
                                // removed and an absent one is appended, so the order follows the
                                // clicks.
                                val answers = item.answer.toMutableList()
                                if (answer.key in answers) answers.remove(answer.key) else answers.add(answer.key)
                                lights = lights.replace(index, item.copy(answer = answers))
                            }, verticalAlignment = Alignment.CenterVertically) {
                                // onCheckedChange is null, so taps are handled only by the
                                // surrounding row's clickable.
                                Checkbox(answer.key in item.answer, null, enabled = editable)
                                Text(answer.value, color = Color(0xFF555555), fontSize = 13.sp)
                            }
                        }
                        // Fills the empty half of an odd last row so the lone answer keeps half
                        // the width.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                val sort = item.sort
                // Only "1" and "3" get their own labels; "2" and any unexpected value show the
                // third label.
                val label = when (sort) { "1" -> "开始"; "3" -> "结束"; else -> "指令" }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each tap cycles the sort 1 to 2 to 3 and back to 1; any value outside these
                    // jumps to "1".
                    Text(label, modifier = Modifier.background(Color(0xFFF3F3F3), RoundedCornerShape(3.dp)).clickable(enabled = editable) { val next = when (sort) { "1" -> "2"; "2" -> "3"; else -> "1" }; lights = lights.replace(index, item.copy(sort = next)) }.padding(horizontal = 16.dp, vertical = 9.dp), color = Color(0xFF333333))
                    Spacer(Modifier.weight(1f))
                    if (editable) SmallAction("删除", Color(0xFFE45656)) { if (item.id.isBlank()) lights = lights.toMutableList().also { it.removeAt(index) } else onDelete(fieldId, item.id) }
                    SmallAction("试听", Color(0xFF497EF5)) { speak(item.title) }
                }
            }
        }
        if (editable) {
            // A new item starts with sort "2", limit "5", answer key "1" preselected and a blank
            // id.
            AddButton(fieldId.isNotBlank()) { lights = lights + LightItem("", "2", "输入语音播报内容", "5", listOf("1")) }
            SaveServerButton(fieldId.isNotBlank() && !state.setupLoading) { onSave(fieldId, lights) }
        }
    }
}

/**
 * Unlike the other two screens, rules are saved one at a time through onSave, and there is no
 * whole-list save button.
 */
@Composable
fun JudgeSettingsScreen(state: MainUiState, selection: RoadAddressSelection, onBack: () -> Unit, onLoad: (String) -> Unit, onSave: (String, JudgeRule) -> Unit, onDelete: (String, String) -> Unit, editable: Boolean) {
    val fieldId = selection.fieldId
    var rules by remember { mutableStateOf(state.judgeRules) }
    LaunchedEffect(fieldId) { if (fieldId.isNotBlank()) onLoad(fieldId) }
    LaunchedEffect(state.judgeRules) { rules = state.judgeRules }
    Column(Modifier.fillMaxWidth().background(Color(0xFFF6F6F6))) {
        LegacyPageHeader("科三评判", onBack)
        SetupServerFeedback(state, fieldId)
        rules.forEachIndexed { index, rule ->
            val menu = remember(rule.id, index) { mutableStateOf(false) }
            Column(Modifier.fillMaxWidth().padding(10.dp).background(Color.White, RoundedCornerShape(8.dp)).padding(13.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(28.dp).height(28.dp).background(Color(0xFFFFD102), CircleShape), contentAlignment = Alignment.Center) { Text((index + 1).toString(), fontSize = 13.sp) }
                    Box {
                        // A blank itemName shows a placeholder that opens the menu when tapped.
                        Text(rule.itemName.ifBlank { "请选择项目名称" }, modifier = Modifier.clickable(enabled = editable) { menu.value = true }.padding(10.dp), color = Color(0xFF333333), fontWeight = FontWeight.Bold)
                        DropdownMenu(menu.value, { menu.value = false }) {
                            // Sets itemId and itemName together from the same judge item, so they
                            // cannot drift apart through this menu.
                            state.judgeItems.forEach { item -> DropdownMenuItem(text = { Text(item.name) }, onClick = { rules = rules.replace(index, rule.copy(itemId = item.id, itemName = item.name)); menu.value = false }) }
                        }
                    }
                }
                OutlinedTextField(rule.errorMessage, { rules = rules.replace(index, rule.copy(errorMessage = it)) }, Modifier.fillMaxWidth(), enabled = editable, label = { Text("错误信息，如：偏离车道0.8米") })
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(rule.value, { rules = rules.replace(index, rule.copy(value = it.filter { c -> c.isDigit() || c == '.' })) }, Modifier.width(120.dp), enabled = editable, label = { Text("错误值") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    // "2" and "3" get their own unit labels; "1" and any other value show the
                    // third.
                    val typeLabel = when (rule.typeId) { "2" -> "角度"; "3" -> "秒"; else -> "米" }
                    // Cycles typeId 1 to 2 to 3 and back to 1; unknown values go to "1".
                    Text(typeLabel, modifier = Modifier.clickable(enabled = editable) { rules = rules.replace(index, rule.copy(typeId = when (rule.typeId) { "1" -> "2"; "2" -> "3"; else -> "1" })) }.padding(14.dp))
                    Spacer(Modifier.weight(1f))
                    if (editable) {
                        // Sends only this row's local copy, so edits in other rows stay unsaved.
                        SmallAction("保存", Color(0xFF11A541)) { onSave(fieldId, rule) }
                        SmallAction("删除", Color(0xFFE60616)) { if (rule.id.isBlank()) rules = rules.toMutableList().also { it.removeAt(index) } else onDelete(fieldId, rule.id) }
                    }
                }
            }
        }
        if (editable) {
            // The blank id lets a new rule be deleted locally before it has been saved.
            AddButton(fieldId.isNotBlank()) { rules = rules + JudgeRule("", "", "", "1", "0", "错误信息") }
        }
    }
}

/**
 * Picks one message by priority: a missing field first, then loading, then state.setupMessage.
 * Nothing is drawn when the chosen text is blank.
 */
@Composable
private fun SetupServerFeedback(state: MainUiState, fieldId: String) {
    val text = when {
        fieldId.isBlank() -> "请先在考场设置中选择科三考场"
        state.setupLoading -> "数据加载中..."
        else -> state.setupMessage
    }
    if (text.isNotBlank()) {
        Text(text, modifier = Modifier.fillMaxWidth().background(Color.White).padding(10.dp), color = if (fieldId.isBlank()) Color(0xFFE45656) else Color(0xFF777777), fontSize = 13.sp)
    }
}

/**
 * clickable sits between the two paddings, so the coloured area is the touch target and the outer
 * start gap is not.
 */
@Composable
private fun SmallAction(text: String, color: Color, onClick: () -> Unit) =
    Text(text, modifier = Modifier.padding(start = 7.dp).background(color, RoundedCornerShape(4.dp)).clickable(onClick = onClick).padding(horizontal = 13.dp, vertical = 9.dp), color = Color.White, fontSize = 13.sp)

/**
 * When disabled, the plus sign stays visible but ignores taps.
 */
@Composable
private fun AddButton(enabled: Boolean, onClick: () -> Unit) =
    Box(Modifier.fillMaxWidth().padding(18.dp), contentAlignment = Alignment.Center) {
        Text("+", modifier = Modifier.background(Color(0xFFFFD102), CircleShape).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 18.dp, vertical = 8.dp), color = Color.Black, fontSize = 28.sp)
    }

@Composable
private fun SaveServerButton(enabled: Boolean, onClick: () -> Unit) =
    Button(onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 48.dp, vertical = 16.dp), enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF5F2A))) { Text("保存到服务器") }

/**
 * Creates one TextToSpeech engine per context and shuts it down when the caller leaves composition
 * or the context changes. It returns a stable callback that speaks text and flushes anything
 * already queued.
 */
@Composable
fun rememberCoachTts(): (String) -> Unit {
    val context = LocalContext.current
    var tts by remember { mutableStateOf<TextToSpeech?>(null) }
    DisposableEffect(context) {
        // Declared before construction so the init listener can reach the instance and set the
        // language once initialization succeeds.
        var engine: TextToSpeech? = null
        engine = TextToSpeech(context) { status -> if (status == TextToSpeech.SUCCESS) engine?.language = Locale.SIMPLIFIED_CHINESE }
        // Kept in state so the returned lambda reads the current engine; while tts is null, speak
        // calls do nothing.
        tts = engine
        onDispose { engine?.shutdown() }
    }
    // Keyed on context only; the lambda reads tts at call time instead of capturing one engine.
    // Blank text shows a toast instead of speaking.
    return remember(context) {
        { text ->
            if (text.isBlank()) Toast.makeText(context, "请输入播报内容", Toast.LENGTH_SHORT).show()
            else tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "coach-preview")
        }
    }
}

/**
 * Copies the list and sets one position, leaving the receiver unchanged; an index outside 0 until
 * size throws IndexOutOfBoundsException.
 */
private fun <T> List<T>.replace(index: Int, value: T) = toMutableList().also { it[index] = value }

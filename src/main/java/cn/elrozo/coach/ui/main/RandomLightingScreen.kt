/*
 * Shows a chosen city and exam field, lists light items with their answers, and steps through the
 * items on a timer, passing each title to the speaker from rememberCoachTts. All loaded data is
 * read from MainUiState, and city, field and reload requests go out through the callbacks.
 * Playback lives only in local state: a playing flag and currentIndex, where -1 means no item is
 * active. Each new non-empty randomLights list restarts playback at the first item. A keyed effect
 * speaks one item, waits 5.5 seconds, then advances or stops after the last item. The top bar
 * opens the picker dialogs and asks for a new group.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.field.RoadAddressSelection
import kotlinx.coroutines.delay

@Composable
fun RandomLightingScreen(
    state: MainUiState,
    selection: RoadAddressSelection,
    onBack: () -> Unit,
    onInitRegion: (RoadAddressSelection) -> Unit,
    onSelectCity: (AddressItem) -> Unit,
    onSelectField: (AddressItem) -> Unit,
    onReload: (String) -> Unit
) {
    // Empty when no field is selected. A blank id both blocks the refresh action and picks which
    // status message shows below the top bar.
    val fieldId = state.randomLightField?.id.orEmpty()
    val speaker = rememberCoachTts()
    var playing by remember { mutableStateOf(false) }
    // -1 lies outside every list's indices, so no row is highlighted and the playback effect
    // returns at once.
    var currentIndex by remember { mutableIntStateOf(-1) }
    var cityPicker by remember { mutableStateOf(false) }
    var fieldPicker by remember { mutableStateOf(false) }

    // Keyed on Unit, so the region is set up once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onInitRegion(selection) }
    // Restarts playback whenever a new list arrives, for example after a reload. An empty list
    // leaves the playing flag and index unchanged.
    LaunchedEffect(state.randomLights) {
        if (state.randomLights.isNotEmpty()) {
            currentIndex = 0
            playing = true
        }
    }
    // Any change of key cancels the running coroutine and relaunches it. Advancing currentIndex
    // therefore starts the next speak-and-wait cycle. Pausing during the delay cancels the wait,
    // so the index stays where it was.
    LaunchedEffect(playing, currentIndex, state.randomLights) {
        if (!playing || currentIndex !in state.randomLights.indices) return@LaunchedEffect
        speaker(state.randomLights[currentIndex].title)
        delay(5500)
        if (playing) {
            // With three items the index goes 0, 1, 2, each after 5500 ms. After the item at index
            // 2 it resets to -1 and playback stops, so the play button starts again from the top.
            if (currentIndex < state.randomLights.lastIndex) currentIndex++ else {
                currentIndex = -1
                playing = false
            }
        }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFEDEDED))) {
        // The subtitle prefers the field's tag, then its title, and shows "选择考场" when both are
        // blank or no field is selected. Refresh does nothing without a field or while a load is
        // running. Otherwise it stops playback and clears the index before reloading, so the next
        // list starts fresh at item 0.
        RandomLightTopBar(
            title = state.randomLightCity?.title ?: "选择城市",
            subtitle = state.randomLightField?.let { it.tag.ifBlank { it.title } }?.ifBlank { null } ?: "选择考场",
            onBack = onBack,
            onCityClick = { cityPicker = true },
            onFieldClick = { fieldPicker = true },
            onRefresh = { if (fieldId.isNotBlank() && !state.randomLightsLoading) { playing = false; currentIndex = -1; onReload(fieldId) } }
        )
        // Region errors show on their own line, in addition to any list status below.
        if (state.randomLightRegionMessage.isNotBlank()) {
            Text(state.randomLightRegionMessage, color = Color(0xFFE45656), fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
        }
        // At most one status line shows, in this order of priority: no field selected, loading,
        // then the list's own message. With no field, the text depends on whether the current city
        // has any fields at all.
        if (fieldId.isBlank() || state.randomLightsLoading || state.randomLightsMessage.isNotBlank()) {
            val message = when {
                fieldId.isBlank() -> if (state.randomLightFields.isEmpty()) "当前城市暂无考场" else "请选择考场"
                state.randomLightsLoading -> "播报灯光加载中..."
                else -> state.randomLightsMessage
            }
            Text(message, color = Color(0xFF777777), fontSize = 14.sp, modifier = Modifier.padding(18.dp))
        }

        Column(Modifier.fillMaxWidth()) {
            // The row whose index equals currentIndex gets a yellow background and a bold title,
            // which tracks the item being spoken.
            state.randomLights.forEachIndexed { index, item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 5.dp)
                        .background(if (index == currentIndex) Color(0xFFFFF1AE) else Color.White, RoundedCornerShape(6.dp))
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(
                        modifier = Modifier.size(28.dp).background(Color(0xFFFFD102), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // Numbers shown to the user are 1-based, so index 0 appears as 1.
                        Text((index + 1).toString(), color = Color.Black, fontSize = 13.sp)
                    }
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(
                            item.title,
                            color = Color(0xFF333333),
                            fontSize = 16.sp,
                            fontWeight = if (index == currentIndex) FontWeight.Bold else FontWeight.Normal
                        )
                        // The answers line is only added when the item has answers. Multiple
                        // answers are joined with "、".
                        if (item.answers.isNotEmpty()) {
                            Spacer(Modifier.size(4.dp))
                            Text(
                                text = "答案：${item.answers.joinToString("、")}",
                                color = Color(0xFF8A6D00),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }
        }

        // Play/pause toggle. It is disabled while the list is empty, so it can never start on an
        // empty list.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(16.dp)
                .size(62.dp)
                .background(Color(0xFFFFD102), CircleShape)
                .clickable(enabled = state.randomLights.isNotEmpty()) {
                    playing = !playing
                    // Resuming after a finished run (index -1) starts at item 0. Resuming mid-list
                    // keeps the current index, and the relaunched effect repeats that item with a
                    // full 5.5-second wait.
                    if (playing && currentIndex !in state.randomLights.indices) currentIndex = 0
                },
            contentAlignment = Alignment.Center
        ) {
            Text(if (playing) "暂停" else "播放", color = Color.Black, fontSize = 14.sp)
        }
    }

    // Each picker closes itself before calling out, so the selection callback runs with the dialog
    // already dismissed.
    if (cityPicker) {
        RandomLightPickerDialog(
            title = "选择城市",
            items = state.randomLightCities,
            selectedId = state.randomLightCity?.id.orEmpty(),
            label = { it.title },
            onDismiss = { cityPicker = false },
            onSelect = {
                cityPicker = false
                onSelectCity(it)
            }
        )
    }
    if (fieldPicker) {
        RandomLightPickerDialog(
            title = "选择考场",
            items = state.randomLightFields,
            selectedId = state.randomLightField?.id.orEmpty(),
            label = { it.tag.ifBlank { it.title } },
            onDismiss = { fieldPicker = false },
            onSelect = {
                fieldPicker = false
                onSelectField(it)
            }
        )
    }
}

/**
 * A back button, then the city and field labels, which share the leftover width, then the "随机1组"
 * button that triggers onRefresh.
 */
@Composable
private fun RandomLightTopBar(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    onCityClick: () -> Unit,
    onFieldClick: () -> Unit,
    onRefresh: () -> Unit
) {
    Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(30.dp).clip(CircleShape).background(Color(0xFFFFD102)).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
            // The offset moves the arrow glyph 3.5 dp upward inside the 30 dp circle.
            Text(
                "‹",
                color = Color.Black,
                fontSize = 28.sp,
                modifier = Modifier.offset(y = (-3.5).dp)
            )
        }
        // Both labels use weight 1f, so the city and field names split the space between the back
        // and refresh buttons equally.
        RandomLightTopLabel(
            text = title,
            modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
            onClick = onCityClick
        )
        Text("›", color = Color(0xFF999999), fontSize = 18.sp, modifier = Modifier.padding(horizontal = 2.dp))
        RandomLightTopLabel(
            text = subtitle,
            modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
            onClick = onFieldClick
        )
        // Fixed 30 dp height with horizontal padding, so the button's width follows its text.
        Box(Modifier.padding(start = 6.dp, end = 2.dp).height(30.dp).clip(RoundedCornerShape(7.dp)).background(Color(0xFFFFD102)).clickable(onClick = onRefresh).padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
            Text("随机1组", color = Color.Black, fontSize = 14.sp)
        }
    }
}

/**
 * The whole box is the click target, with a minimum height of 34 dp. Long names are cut to one
 * centered line ending in an ellipsis.
 */
@Composable
private fun RandomLightTopLabel(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .heightIn(min = 34.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF333333),
            modifier = Modifier.fillMaxWidth(),
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

/**
 * Lists AddressItem entries for one pick. Tapping an entry calls onSelect, and tapping outside
 * calls onDismiss. The label lambda chooses the text, so cities show titles and fields show tags
 * with a title fallback.
 */
@Composable
private fun RandomLightPickerDialog(
    title: String,
    items: List<AddressItem>,
    selectedId: String,
    label: (AddressItem) -> String,
    onDismiss: () -> Unit,
    onSelect: (AddressItem) -> Unit
) {
    // Turning off the platform default width lets the Surface's 0.8 fillMaxWidth set the dialog to
    // 80% of the screen width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.8f),
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
            shadowElevation = 12.dp
        ) {
            Column(Modifier.padding(vertical = 12.dp)) {
                Text(
                    title,
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
                // The item list scrolls on its own while the title stays in place, so long city or
                // field lists stay reachable.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    items.forEach { item ->
                        // The currently selected entry is highlighted
                        val selected = item.id == selectedId
                        // The padding comes after clickable, so the full padded row responds to
                        // taps, not just the text.
                        Text(
                            label(item),
                            color = if (selected) Color(0xFF8A6D00) else Color(0xFF333333),
                            fontSize = 14.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(item) }
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        )
                    }
                }
            }
        }
    }
}

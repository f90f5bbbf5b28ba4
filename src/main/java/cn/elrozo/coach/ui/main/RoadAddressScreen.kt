/*
 * Renders a two-pane test-site picker: a narrow province list on the left and a content box on the
 * right, both driven by the page that the shared state holds for the current km. Selection
 * callbacks pass straight through to the list builders and to the box content. A translucent
 * spinner overlay sits above both panes during loading. The two label helpers below build the
 * short province tag and the styled city label.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.field.AddressItem

internal val AddressRed = Color(0xFFD71920)
internal val AddressText = Color(0xFF303030)
internal val AddressDivider = Color(0xFFE3E3E3)
private const val AddressGridColumns = 3

@Composable
fun RoadAddressScreen(
    state: RoadAddressUiState,
    km: Int,
    onBack: () -> Unit,
    onLoad: () -> Unit,
    onSelectProvince: (AddressItem) -> Unit,
    onSelectCity: (AddressItem) -> Unit,
    onSelectField: suspend (AddressItem) -> Boolean
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each km value has its own page, with its own provinces, selection, loading flag and message.
    val page = state.forKm(km)
    val selection = page.selection
    // The effect restarts when km or initialized changes, and onLoad runs only once initialized is
    // true. A false-to-true flip therefore starts the first load, and switching km reloads.
    LaunchedEffect(km, state.initialized) { if (state.initialized) onLoad() }
    Column(
        Modifier.fillMaxSize().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LegacyPageHeader("选择考场", onBack)
        // A non-blank message is shown in red above the panes, and it also stops the initial
        // overlay from appearing.
        if (page.message.isNotBlank()) Text(page.message, Modifier.fillMaxWidth().padding(8.dp), color = Color(0xFFE45656), fontSize = 13.sp)
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
                // The province column has a fixed width of 92dp.
                LazyColumn(Modifier.width(92.dp).fillMaxSize().background(Color(0xFFFAFAFA))) {
                    roadProvinceItems(page.provinces, selection, onSelectProvince)
                }
                // weight(1f) gives the right pane all the remaining width, and Content runs with
                // RoadAddressBoxContent as its receiver.
                BoxWithConstraints(Modifier.weight(1f).fillMaxSize()) {
                    with(RoadAddressBoxContent(
                        subjectState = page,
                        selection = selection,
                        onSelectCity = onSelectCity,
                        scope = scope,
                        onSelectField = onSelectField,
                        context = context,
                        onBack = onBack
                    )) { Content() }
                }
            }
            // Loading overlay while the first load is pending or a request is running
            if ((!state.initialized && page.message.isBlank()) || page.loading) {
                // The overlay appears before initialization when no message is set, or whenever
                // the page is loading. The white at 0.56 alpha keeps the content faintly visible
                // beneath.
                Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = .56f)), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = AddressRed) }
            }
        }
    }
}

/**
 * A non-blank tag wins. Otherwise a trailing 省 and then 市 are stripped and two characters kept,
 * e.g. 广东省 becomes 广东 and 北京市 becomes 北京.
 */
fun roadProvinceLabel(item: AddressItem): String =
    item.tag.ifBlank { item.title.removeSuffix("省").removeSuffix("市").take(2) }

fun roadCityLabel(item: AddressItem, selected: Boolean = false): AnnotatedString = buildAnnotatedString {
    // Trimming the tag and dropping its trailing dot means the separator is written only once: tag
    // "A·" and title "X" give "A·X".
    val tag = item.tag.trim().removeSuffix("·")
    if (tag.isNotBlank()) {
        withStyle(SpanStyle(color = AddressRed, fontWeight = FontWeight.Medium)) { append(tag) }
        append("·")
    }
    // The title is red when selected and grey otherwise.
    withStyle(SpanStyle(color = if (selected) AddressRed else Color(0xFF999999))) { append(item.title) }
}

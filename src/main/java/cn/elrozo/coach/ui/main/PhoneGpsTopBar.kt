/*
 * A status row built from the route, the collection state and the hardware state. It only reads
 * them; the one action it sends is the tap on the trailing label, which calls onBack. The GPS text
 * and the message slot each choose among several sources in a fixed order of precedence.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.location.RoadHardwareState

/**
 * The editor's title row: route name, phone GPS status, track size and the latest message, with
 * the back action at the end.
 */
@Composable
internal fun PhoneGpsTopBar(
    route: PhoneGpsEditableRoute,
    state: PhoneGpsCollectionUiState,
    hardwareState: RoadHardwareState,
    trailingLabel: String,
    compactScale: Float,
    onBack: () -> Unit,
) {
    val gps = state.gps
    // The view model's snapshot tells whether a fix can be captured; the controller's message
    // explains a location start that failed.
    val gpsText = when {
        // With a fix, accuracy shows to one decimal, so 4.56 shows as ±4.6m. A missing measurement
        // shows ±0.0m.
        gps.available -> "GPS ±${"%.1f".format(gps.measurement?.accuracyMeters ?: 0.0)}m"
        // The hardware's failure message is used only when location is not running and the message
        // is non-blank; otherwise the view model's reason is shown.
        !hardwareState.locationRunning && hardwareState.message.isNotBlank() -> hardwareState.message
        else -> gps.reason
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF0E1317))
            .padding(horizontal = (10f * compactScale).dp, vertical = (6f * compactScale).dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy((10f * compactScale).dp),
    ) {
        Text(route.name, color = Color.White, fontSize = (15f * compactScale).sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // The accent colour marks a usable fix.
        Text(gpsText, color = if (gps.available) PhoneGpsYellow else PhoneGpsMuted, fontSize = (12f * compactScale).sp, maxLines = 1)
        // The count of recorded track points.
        Text("轨迹点 ${route.trackPath.size}", color = PhoneGpsMuted, fontSize = (12f * compactScale).sp, maxLines = 1)
        // An open inline edit's non-blank message replaces the screen message. This text takes the
        // remaining width and is cut with an ellipsis.
        Text(
            state.inlineEdit?.message?.takeIf { it.isNotBlank() } ?: state.message,
            color = Color.White,
            fontSize = (12f * compactScale).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The label text comes from the caller. Padding after clickable makes the padded area
        // tappable.
        Text(
            trailingLabel,
            color = PhoneGpsYellow,
            fontSize = (13f * compactScale).sp,
            modifier = Modifier.clickable(onClick = onBack).padding((6f * compactScale).dp),
        )
    }
}

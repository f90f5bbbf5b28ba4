package cn.elrozo.coach.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.location.RoadHardwareState

private val BrandYellow = Color(0xFFFFD102)

private val TextPrimary = Color(0xFF333333)

private val TextSecondary = Color(0xFF999999)

private val DividerColor = Color(0xFFEDEDED)

@Composable
private fun StatusRow(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 20.dp),
        color = TextSecondary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun TextBlock(text: String) {
    // The minimum height is 72dp, not a fixed height, so rows with up to three lines of text can
    // grow.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .padding(horizontal = 20.dp, vertical = 14.dp)
    ) {
        Text(
            text = text,
            color = TextPrimary,
            fontSize = 15.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
    }

    // The divider is inset 20dp on the start side only, matching the text padding, and runs to the
    // end edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = 20.dp),
        color = DividerColor
    )
}

@Composable
private fun YellowButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Disabled colors keep the brand yellow at half alpha and the black label at 0.45, so a
    // disabled button still looks like the same button, only faded.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(47.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = BrandYellow,
            contentColor = Color.Black,
            disabledContainerColor = BrandYellow.copy(alpha = 0.50f),
            disabledContentColor = Color.Black.copy(alpha = 0.45f)
        )
    ) {
        Text(
            text = text,
            color = Color.Black,
            fontSize = 17.sp
        )
    }
}

// State accessors used by the main shell.

private fun setSelectedTab(
    state: MutableState<MainTab>,
    value: MainTab
) { state.value = value }

private fun setFirstText(
    state: MutableState<String>,
    value: String
) { state.value = value }

private fun setSecondText(
    state: MutableState<String>,
    value: String
) { state.value = value }

/**
 * Assigns the given list instance as is, without a defensive copy. The state only notifies when a
 * new value is set, so mutating the old ArrayList in place will not trigger recomposition.
 */
private fun setTextList(
    state: MutableState<ArrayList<String>>,
    value: ArrayList<String>
) { state.value = value }

/**
 * Internal, unlike the other setters here, so code elsewhere in the module can replace the name
 * list.
 */
internal fun setNameList(
    state: MutableState<List<String>>,
    value: List<String>
) { state.value = value }

/**
 * Reads the current value only. When called during composition, this makes the caller recompose
 * whenever the hardware state changes.
 */
private fun readRoadHardware(
    state: State<RoadHardwareState>
): RoadHardwareState = state.value

private fun setThirdText(
    state: MutableState<String>,
    value: String
) { state.value = value }

private fun readFlag(
    state: State<Boolean>
): Boolean = state.value

/*
 * Draws a 48dp page header bar with a circular back button at the start, an optional bold centred
 * title and an optional rounded action button at the end, followed by a divider. The children
 * share one Box and are placed only by alignment, so a long title can overlap either button.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LegacyPageHeader(
    title: String,
    onBack: () -> Unit,
    actionText: String? = null,
    onActionClick: () -> Unit = {},
    backgroundColor: Color = Color.White,
    buttonBackgroundColor: Color = Color(0xFFFFD102),
    backIconColor: Color = Color.Black,
    titleColor: Color = Color.Black,
    dividerColor: Color = Color(0xFFEEEEEE)
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(backgroundColor)
    ) {
        // The clip comes before the background and the click handler, so both the fill and the
        // touch ripple follow the 30dp circle.
        Box(
            modifier = Modifier
                .padding(start = 12.dp)
                .size(30.dp)
                .align(Alignment.CenterStart)
                .clip(CircleShape)
                .background(buttonBackgroundColor)
                .clickable { onBack() },
            contentAlignment = Alignment.Center
        ) {
            // Shifting the glyph up by 3.5dp moves it within the circle, which still centres its
            // content.
            Text(
                text = "‹",
                color = backIconColor,
                fontSize = 28.sp,
                modifier = Modifier.offset(y = (-3.5).dp)
            )
        }

        // A title that is empty or only whitespace draws nothing, which leaves just the buttons.
        if (title.isNotBlank()) {
            Text(
                text = title,
                color = titleColor,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // The button appears whenever actionText is not null; an empty string still draws a
        // 36dp-wide pill from the 18dp side padding.
        if (actionText != null) {
            // The first padding is a 10dp gap outside the clip, while the padding after clickable
            // is inside it and adds to the tappable area.
            Box(
                modifier = Modifier
                    .padding(end = 10.dp)
                    .height(30.dp)
                    .align(Alignment.CenterEnd)
                    .clip(RoundedCornerShape(7.dp))
                    .background(Color(0xFFFFD102))
                    .clickable { onActionClick() }
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(text = actionText, fontSize = 14.sp, color = Color.Black)
            }
        }
    }

    // The divider is emitted as a second child of the caller's layout rather than inside the Box,
    // so it sits below the bar only when the parent stacks children vertically.
    HorizontalDivider(color = dividerColor)
}

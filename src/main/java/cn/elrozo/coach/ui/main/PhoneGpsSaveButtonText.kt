/*
 * Builds the publish button's row content. Its fixed label uses PhoneGpsYellow when issues is
 * empty and PhoneGpsMuted otherwise.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun phoneGpsSaveButtonText(issues: List<String>): @Composable RowScope.() -> Unit = {
    Text(
        text = "发布",
        color = if (issues.isEmpty()) PhoneGpsYellow else PhoneGpsMuted,
    )
}

/*
 * Two colours the editor's composables share, so highlights and secondary text match across files.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.ui.graphics.Color

/** Accent and muted text colours of the phone-GPS route editor. */
internal val PhoneGpsYellow = Color(0xFFFFD102)
internal val PhoneGpsMuted = Color(0xFF9AA6B2)

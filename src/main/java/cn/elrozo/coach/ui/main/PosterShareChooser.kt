/*
 * Wraps the given share intent in a system chooser titled for posters.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import android.content.Intent

internal fun startPosterShareChooser(context: Context, intent: Intent) {
  context.startActivity(Intent.createChooser(intent, "分享海报"))
}

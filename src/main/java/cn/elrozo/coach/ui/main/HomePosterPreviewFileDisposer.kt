/*
 * Compose effect cleanup that deletes the preview file on dispose and does nothing when the file
 * is null.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.runtime.DisposableEffectResult
import java.io.File

class HomePosterPreviewFileDisposer(
    private val file: File?,
) : DisposableEffectResult {
    override fun dispose() {
        file?.delete()
    }
}

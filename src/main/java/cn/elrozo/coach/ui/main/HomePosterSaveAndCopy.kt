/*
 * Suspend callback that saves the personalized poster image, then copies the full text, then
 * confirms both with a toast.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import android.widget.Toast

internal class HomePosterSaveAndCopy(
    private val context: Context,
    private val coachInfo: HomePosterCoachInfo,
    private val fullCopyText: String,
) : suspend (HomePosterActionPayload) -> Unit {

    override suspend fun invoke(payload: HomePosterActionPayload) {
        savePersonalizedHomePosterImage(
            context,
            payload.poster.url,
            payload.poster.id,
            payload.qrCodeUrl,
            coachInfo,
        )
        copyHomePosterText(context, fullCopyText)
        // The toast runs only if both earlier steps return normally, because an exception from
        // either one propagates to the caller and skips it.
        Toast.makeText(
            context,
            "图片已保存到系统相册，完整文案已复制",
            Toast.LENGTH_SHORT,
        ).show()
    }
}

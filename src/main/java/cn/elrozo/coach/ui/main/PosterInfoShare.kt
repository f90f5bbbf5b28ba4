/*
 * Shares a poster and, if sharing throws, shows the error text or a fallback in shareMessage.
 */
package cn.elrozo.coach.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.elrozo.coach.data.poster.PosterInfo

internal suspend fun posterInfoShare(
  context: Context,
  info: PosterInfo,
  shareMessage: MutableState<String>,
) {
  runCatching {
    sharePoster(context, info)
  }.onFailure { error ->
    showPosterShareMessage(shareMessage, error.message ?: "海报分享失败")
  }
}

/*
 * Generates a poster file for a student from a template and the trimmed course name, then passes
 * it to onSubmit with a congratulation text and the student id. Any exception during generation is
 * caught and shown in localMessage instead.
 */
package cn.elrozo.coach.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.elrozo.coach.data.poster.PosterStudent

import java.io.File

internal suspend fun posterCreateSubmit(
  context: Context,
  template: PosterTemplate,
  student: PosterStudent,
  state: MainUiState,
  kmName: MutableState<String>,
  onSubmit: (File, String, String) -> Unit,
  localMessage: MutableState<String>,
) {
  val result = runCatching {
    generatePosterFile(
      context = context,
      template = template,
      studentName = student.nickname,
      kmName = trimmedKmName(kmName),
      profile = state.userProfile,
    )
  }
  val profile = state.userProfile
  result.onSuccess { posterFile ->
    val coachName = profile?.nickname.orEmpty().ifBlank { "教练" }
    onSubmit(
      posterFile,
      "恭喜${student.nickname}学员获得${template.title},${coachName}颁发。",
      student.id,
    )
  }
  result.onFailure { error ->
    showPosterCreateMessage(localMessage, error.message ?: "海报图片生成失败")
  }
}

/*
 * Pairs a nickname with an avatar URL; BootUiState optionally holds one as quickLoginUser.
 */
package cn.elrozo.coach.ui.boot

data class QuickLoginUser(
    val nickname: String,
    val avatarUrl: String,
)

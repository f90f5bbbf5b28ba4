/*
 * Holds the two login modes; BootUiState starts in Phone.
 */
package cn.elrozo.coach.ui.boot

enum class LoginMode { Phone, Password }

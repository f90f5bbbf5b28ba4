package cn.elrozo.coach.ui.main

import androidx.compose.ui.text.input.KeyboardType

/**
 * One editable profile field: the key it is saved under, the edit dialog's title and its keyboard.
 */
data class ProfileField(
    val key: String,
    val title: String,
    val keyboardType: KeyboardType = KeyboardType.Text,
)

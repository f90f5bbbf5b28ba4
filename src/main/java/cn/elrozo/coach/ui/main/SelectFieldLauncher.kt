/*
 * Turns a field selection into a no-argument click handler that runs the suspend callback in the
 * given coroutine scope.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import android.widget.Toast

import cn.elrozo.coach.data.field.AddressItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectFieldLauncher(
    private val scope: CoroutineScope,
    private val onSelectField: suspend (AddressItem) -> Boolean,
    private val field: AddressItem,
    private val context: Context,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the toast and onBack wait until onSelectField finishes.
        scope.launch {
            val selected = onSelectField(field)
            // A false result leaves the screen open with no message shown.
            if (selected) {
                Toast.makeText(
                    context,
                    "已选择${field.tag.ifBlank { field.title }}",
                    Toast.LENGTH_SHORT,
                ).show()
                onBack()
            }
        }
    }
}

/*
 * Binds one address item to a city callback as a no-argument action.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.field.AddressItem

internal class SelectCityAction(
    private val onSelectCity: (AddressItem) -> Unit,
    private val item: AddressItem,
) : () -> Unit {
    override fun invoke() = onSelectCity(item)
}

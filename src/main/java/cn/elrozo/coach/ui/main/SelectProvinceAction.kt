/*
 * Binds one address item to a province callback, giving a no-argument action that calls it.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.field.AddressItem

private class SelectProvinceAction(
    private val onSelectProvince: (AddressItem) -> Unit,
    private val item: AddressItem,
) : () -> Unit {
    override fun invoke() = onSelectProvince(item)
}

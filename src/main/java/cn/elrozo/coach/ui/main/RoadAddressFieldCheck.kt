/*
 * Delegates to selectField with a fixed index; a null view model yields false.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.field.AddressItem

internal suspend fun checkRoadAddressField(
    item: AddressItem,
    viewModel: RoadAddressViewModel?,
): Boolean = viewModel?.selectField(3, item)
        ?: false

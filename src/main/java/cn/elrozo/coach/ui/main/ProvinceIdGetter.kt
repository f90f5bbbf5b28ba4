/*
 * Holds AddressItem::id as a function value that returns an item's id.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.field.AddressItem

private val ProvinceIdGetter: (AddressItem) -> String = AddressItem::id

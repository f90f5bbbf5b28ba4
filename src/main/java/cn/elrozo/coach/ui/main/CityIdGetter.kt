/*
 * Function value reading an AddressItem's id through a property reference.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.field.AddressItem

private val CityIdGetter: (AddressItem) -> String = AddressItem::id

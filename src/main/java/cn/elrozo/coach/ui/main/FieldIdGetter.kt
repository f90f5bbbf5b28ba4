/*
 * Stores AddressItem::id as a function value mapping each item to its id.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.field.AddressItem

private val FieldIdGetter: (AddressItem) -> String = AddressItem::id

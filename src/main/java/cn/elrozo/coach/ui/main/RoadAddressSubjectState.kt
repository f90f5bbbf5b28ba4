/*
 * Holds one subject's province, city and field lists with its current selection, a loading flag
 * and a message. The defaults give an empty, idle state.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.field.RoadAddressSelection

data class RoadAddressSubjectState(
    val km: Int,
    val selection: RoadAddressSelection = RoadAddressSelection(),
    val provinces: List<AddressItem> = emptyList(),
    val cities: List<AddressItem> = emptyList(),
    val fields: List<AddressItem> = emptyList(),
    val loading: Boolean = false,
    val message: String = "",
)

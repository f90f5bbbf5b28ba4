/*
 * Immutable grouping of province, city and field address lists together.
 */
package cn.elrozo.coach.data.field

data class FieldAddressSnapshot(
    val provinces: List<AddressItem>,
    val cities: List<AddressItem>,
    val fields: List<AddressItem>
)

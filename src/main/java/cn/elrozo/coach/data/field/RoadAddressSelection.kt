/*
 * Holds an optional province, city and field choice and exposes their ids and display names as
 * non-null strings, which are empty when a level is unset.
 */
package cn.elrozo.coach.data.field

data class RoadAddressSelection(
    val province: AddressItem? = null,
    val city: AddressItem? = null,
    val field: AddressItem? = null
) {
    val provinceId: String get() = province?.id.orEmpty()
    val cityId: String get() = city?.id.orEmpty()
    val fieldId: String get() = this.field?.id.orEmpty()
    /**
     * The city name prefers title over tag, while fieldName prefers tag over title. For example, a
     * field whose tag is blank and whose title is X gives X.
     */
    val cityName: String get() = city?.title.orEmpty().ifBlank { city?.tag.orEmpty() }
    val fieldName: String get() = this.field?.tag.orEmpty().ifBlank { this.field?.title.orEmpty() }
    val isEmpty: Boolean get() = province == null && city == null && this.field == null
}

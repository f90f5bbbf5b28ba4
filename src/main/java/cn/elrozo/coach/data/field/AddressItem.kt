/*
 * Immutable value holding one address entry's id, title and tag.
 */
package cn.elrozo.coach.data.field

data class AddressItem(
    val id: String,
    val title: String,
    val tag: String
)

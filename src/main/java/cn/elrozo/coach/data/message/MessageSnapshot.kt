/*
 * Pairs the reported message total with parsed list items, whose counts may differ.
 */
package cn.elrozo.coach.data.message

data class MessageSnapshot(
    val total: Int,
    val items: List<MessageItem>,
)

/*
 * Holds one message's full details, mapped from the chat info response.
 */
package cn.elrozo.coach.data.message

data class MessageDetail(
    val id: String,
    val title: String,
    val content: String,
    val createdAt: String,
    val unread: Boolean,
)

/*
 * Holds one row of the message list, including its thread id and read state.
 */
package cn.elrozo.coach.data.message

data class MessageItem(
    val title: String,
    val summary: String,
    val updatedAt: String,
    val unread: Boolean,
    val threadId: String,
)

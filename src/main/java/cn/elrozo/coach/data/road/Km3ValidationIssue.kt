/*
 * Pairs a path with a message; toString prints "path: message".
 */
package cn.elrozo.coach.data.road

data class Km3ValidationIssue(
    val path: String,
    val message: String
) {
    override fun toString(): String = "$path: $message"
}

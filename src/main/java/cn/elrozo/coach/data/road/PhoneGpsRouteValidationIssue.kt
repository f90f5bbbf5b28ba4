/*
 * Pairs a message with its path; a blank path prints only the message.
 */
package cn.elrozo.coach.data.road

data class PhoneGpsRouteValidationIssue(
    val path: String,
    val message: String,
) {
    override fun toString(): String =
        if (path.isBlank()) message else "$path：$message"
}

/*
 * Carries submitted and pending counts with an optional error message.
 */
package cn.elrozo.coach.data.road

/**
 * Being a data class, equality and copy cover all three fields.
 */
data class PhoneGpsUsageFlushResult(
    val submitted: Int,
    val pending: Int,
    val lastError: String = ""
)

/*
 * One record of a type name, points and creation time, all kept as strings.
 */
package cn.elrozo.coach.data.integral

data class IntegralRecord(
    val typeName: String,
    val points: String,
    val createdAt: String
)

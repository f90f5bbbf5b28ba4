/*
 * Immutable integral task made of four plain strings: id, title, intro and path.
 */
package cn.elrozo.coach.data.integral

data class IntegralTask(
    val id: String,
    val title: String,
    val intro: String,
    val path: String,
)

/*
 * Permission summary. Status and message stay empty for array payloads.
 */
package cn.elrozo.coach.data.access

data class AuthPermissionSnapshot(
    val itemCount: Int,
    val status: String,
    val message: String,
)

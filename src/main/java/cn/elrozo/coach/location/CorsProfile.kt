/*
 * Connection settings for one CORS caster; id is a random UUID unless given, and port defaults to
 * 2101.
 */
package cn.elrozo.coach.location

import java.util.UUID

data class CorsProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val host: String,
    val port: Int = 2101,
    val mountpoint: String,
    val username: String,
    val password: String,
    val useTls: Boolean = false,
    val sendGga: Boolean = true
)

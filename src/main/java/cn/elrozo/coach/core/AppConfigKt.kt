@file:JvmName("AppConfigKt")

package cn.elrozo.coach.core

/**
 * Trims and adds one trailing slash if missing, e.g. " a.com " becomes "a.com/"; blank input stays
 * "".
 */
fun String.normalizeBaseUrl(): String {
    val trimmed = trim()
    if (trimmed.isEmpty()) return ""
    return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
}

/**
 * Replaces the scheme and host of this URL with [server] and keeps its path; a blank [server]
 * leaves the URL as it is.
 */
fun String.onServer(server: String?): String {
    if (server.isNullOrBlank()) return this
    return Regex("^[a-zA-Z]+://[^/]+").replace(this, Regex.escapeReplacement(server.trimEnd('/')))
}

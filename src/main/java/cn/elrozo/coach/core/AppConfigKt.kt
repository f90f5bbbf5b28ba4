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

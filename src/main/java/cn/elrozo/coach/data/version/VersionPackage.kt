/*
 * Holds one update package's version, path and message; VersionRepository fills absent fields with
 * empty strings.
 */
package cn.elrozo.coach.data.version

data class VersionPackage(
    val version: String,
    val path: String,
    val message: String,
)

/*
 * Pairs the apk and wgt packages; either one is null when the payload lacks that object.
 */
package cn.elrozo.coach.data.version

data class VersionSnapshot(
    val apk: VersionPackage?,
    val wgt: VersionPackage?,
)

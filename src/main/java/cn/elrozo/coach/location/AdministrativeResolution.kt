/*
 * Carries the outcome of a reverse lookup. Fields that have no match keep their empty-string
 * defaults.
 */
package cn.elrozo.coach.location

/** 反查结果只表达地址描述与匹配状态。 */
data class AdministrativeResolution(
    val status: AdministrativeResolutionStatus,
    val provinceName: String = "",
    val provinceCode: String = "",
    val cityName: String = "",
    val cityCode: String = "",
    val districtName: String = "",
    val districtCode: String = "",
    val matchedLevel: String = "",
    val ambiguousBoundary: Boolean = false,
    val assetRevision: String = "",
) {
    /**
     * A result with MATCHED status still reads as unmatched unless its cityCode is exactly six
     * characters long.
     */
    val matched: Boolean get() = status == AdministrativeResolutionStatus.MATCHED && cityCode.length == 6
}

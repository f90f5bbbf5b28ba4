/*
 * Holds an RTK solution report and derives from it a total correction-satellite count and a
 * readable message for the calculation code.
 */
package cn.elrozo.coach.location

data class RtkSolutionStatus(
    val positionType: String,
    val calculationCode: Int,
    val gpsCorrectionSatellites: Int,
    val bdsCorrectionSatellites: Int,
    val glonassCorrectionSatellites: Int,
    val galileoCorrectionSatellites: Int,
    val qzssCorrectionSatellites: Int,
    val ionosphereImpact: Int,
    val dualRtkFlag: Int,
    val carrierPhaseObservations: Int,
) {
    /**
     * Sums the five per-constellation counts, for example 8+6+0+4+1 = 19.
     */
    val correctionSatelliteCount: Int
        get() = gpsCorrectionSatellites + bdsCorrectionSatellites + glonassCorrectionSatellites + galileoCorrectionSatellites + qzssCorrectionSatellites

    val calculationMessage: String
        get() = when (calculationCode) {
            0 -> "无差分数据输入"
            1 -> "差分源观测不足"
            2 -> "差分数据延迟过高"
            3 -> "电离层活动强"
            4 -> "流动站观测不足"
            5 -> "RTK 可解"
            else -> "未知状态($calculationCode)"
        }
}

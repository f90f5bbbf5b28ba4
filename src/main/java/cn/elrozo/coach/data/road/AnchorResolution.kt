package cn.elrozo.coach.data.road

/** 锚点解析结果（成功 / 不可用）。 */
internal data class AnchorResolution(
    val point: RoadFeaturePoint? = null,
    val error: String? = null,
)

package cn.elrozo.coach.data.road

/** 锚点解析结果（成功 / 不可用）。 */
private data class AnchorResolution(
    val point: RoadFeaturePoint? = null,
    val error: String? = null,
)

/*
 * Groups four heights and a feature list width into one value.
 */
package cn.elrozo.coach.ui.main

data class RoadLandscapeMetrics(
    val titleHeight: Float,
    val infoHeight: Float,
    val mainHeight: Float,
    val bottomHeight: Float,
    val featureListWidth: Float
)

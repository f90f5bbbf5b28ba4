/*
 * Graphics layer block that draws an unselected road project at half opacity and 86 percent scale;
 * a selected project draws unchanged.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class RoadProjectGraphicsLayer(
    private val selected: Boolean
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = if (selected) 1f else 0.5f
        graphicsLayer.scaleX = if (selected) 1f else 0.86f
        graphicsLayer.scaleY = if (selected) 1f else 0.86f
    }
}

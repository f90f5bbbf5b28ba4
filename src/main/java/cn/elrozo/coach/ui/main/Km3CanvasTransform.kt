/*
 * Fits local points into a canvas of a given pixel size and converts each point to a pixel offset.
 * fit finds the points' bounding box and picks one scale, the smaller of the two axis ratios, so
 * the shape keeps its aspect ratio. map then applies that scale with the margin and a flipped y
 * axis. Points should be mapped with a transform fitted to the same point list.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import cn.elrozo.coach.data.road.Km3LocalPoint

internal data class Km3CanvasTransform(
    val minX: Double,
    val minY: Double,
    val scale: Double,
    val height: Int,
) {
    // Maps local coordinates to canvas pixels with an 18px margin; the y axis is flipped.
    fun map(point: Km3LocalPoint): Offset = Offset(
        x = ((point.x - minX) * scale + 18.0).toFloat(),
        y = (height - ((point.y - minY) * scale + 18.0)).toFloat(),
    )

    companion object {
        fun fit(points: List<Km3LocalPoint>, size: IntSize): Km3CanvasTransform {
            // With no points or a zero-sized canvas, it returns a unit-scale transform, and height
            // is kept at least 1.
            if (points.isEmpty() || size.width <= 0 || size.height <= 0) {
                return Km3CanvasTransform(0.0, 0.0, 1.0, maxOf(size.height, 1))
            }
            val minX = points.minOf { it.x }
            val maxX = points.maxOf { it.x }
            val minY = points.minOf { it.y }
            val maxY = points.maxOf { it.y }
            // Leave an 18px margin on each side.
            val usableWidth = maxOf(size.width - 36, 1)
            val usableHeight = maxOf(size.height - 36, 1)
            // Spans are clamped to 1.0 so a single point or a straight line cannot divide by zero.
            // For example, a 236x136 canvas with a 100x50 box has usable space 200x100 and scale
            // min(2.0, 2.0) = 2.0, so (maxX, maxY) maps to (218, 18).
            val width = maxOf(maxX - minX, 1.0)
            val height = maxOf(maxY - minY, 1.0)
            return Km3CanvasTransform(
                minX = minX,
                minY = minY,
                scale = minOf(usableWidth / width, usableHeight / height),
                height = size.height,
            )
        }
    }
}

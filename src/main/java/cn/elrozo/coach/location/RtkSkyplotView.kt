/*
 * Draws a polar sky plot: three rings and cross-hairs, then a dot and PRN label for each satellite
 * that has both elevation and azimuth. Assigning a new satellite list triggers a redraw.
 */
package cn.elrozo.coach.location

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class RtkSkyplotView(context: Context) : View(context) {
    var satellites: List<RtkSatelliteInfo> = emptyList()
        set(value) {
            field = value
            // Requests onDraw so the new list appears without the caller redrawing.
            invalidate()
        }

    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(210, 216, 226)
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(53, 120, 229)
        style = Paint.Style.FILL
        textSize = 24f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = min(width, height).toFloat()
        if (size <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        // The 24 px margin keeps the outer ring and the labels inside the view.
        val radius = size / 2f - 24f
        // Rings at full, two-thirds and one-third radius mark elevations 0, 30 and 60 degrees.
        listOf(1f, 0.6666667f, 0.33333334f).forEach { ratio ->
            canvas.drawCircle(cx, cy, radius * ratio, stroke)
        }
        canvas.drawLine(cx, cy - radius, cx, cy + radius, stroke)
        canvas.drawLine(cx - radius, cy, cx + radius, cy, stroke)
        satellites.forEach { sat ->
            val elevation = sat.elevation ?: return@forEach
            val azimuth = sat.azimuth ?: return@forEach
            // Zenith at the centre, horizon on the outer ring; azimuth 0 points up.
            val distance = (((90.0 - elevation).coerceIn(0.0, 90.0) / 90.0).toFloat()) * radius
            // Subtracting 90 puts azimuth 0 straight up, since sin(-90°) = -1 lowers y, and
            // azimuth 90 to the right.
            val angle = (azimuth - 90.0) * Math.PI / 180.0
            val x = cx + distance * cos(angle).toFloat()
            val y = cy + distance * sin(angle).toFloat()
            // One fill paint colours both the dot and the label, so its colour is reset for each
            // satellite.
            fill.color = if (sat.usedInFix) Color.rgb(31, 168, 96) else Color.rgb(53, 120, 229)
            canvas.drawCircle(x, y, 10f, fill)
            canvas.drawText(sat.prn.toString(), x + 12f, y - 12f, fill)
        }
    }
}

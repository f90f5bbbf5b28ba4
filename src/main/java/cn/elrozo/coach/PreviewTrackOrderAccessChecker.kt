/*
 * Access checker used by the preview, whose check returns Granted without any lookup.
 */
package cn.elrozo.coach

import cn.elrozo.coach.data.road.TrackOrderAccessChecker
import cn.elrozo.coach.data.road.TrackOrderAccessResult

internal object PreviewTrackOrderAccessChecker : TrackOrderAccessChecker {
    override suspend fun check(): TrackOrderAccessResult = TrackOrderAccessResult.Granted
}

/*
 * Declares a suspending access check that returns a TrackOrderAccessResult.
 */
package cn.elrozo.coach.data.road

interface TrackOrderAccessChecker {
    suspend fun check(): TrackOrderAccessResult
}

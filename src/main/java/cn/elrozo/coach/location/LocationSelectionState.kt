/*
 * Selection states: a sample is available, or selection is waiting on quality, RTK or GPS.
 */
package cn.elrozo.coach.location

enum class LocationSelectionState {
    AVAILABLE,
    WAITING_QUALITY,
    WAITING_RTK,
    WAITING_GPS,
}

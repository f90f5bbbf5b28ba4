/*
 * Gives the cause behind a display snapshot's motion state, from first-fix wait to unavailable.
 */
package cn.elrozo.coach.location

enum class PhoneGpsDisplayReason {
    WAITING_FIRST_FIX,
    STATIONARY_LOCKED,
    STARTING_SPEED_PENDING,
    STARTING_DISPLACEMENT_PENDING,
    MOVING_TRACKING,
    MOVING_RESUMED_AFTER_GAP,
    STOPPING_PENDING,
    REVERTED_NO_DISPLACEMENT,
    LOCATION_UNAVAILABLE,
}

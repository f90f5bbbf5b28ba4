/*
 * Lists the motion phases a displayed phone GPS position can be in.
 */
package cn.elrozo.coach.location

enum class PhoneGpsDisplayMotionState {
    WAITING,
    STATIONARY,
    STARTING,
    MOVING,
    UNAVAILABLE,
}

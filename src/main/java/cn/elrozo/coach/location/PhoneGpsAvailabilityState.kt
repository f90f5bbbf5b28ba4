/*
 * Four phone GPS states, from waiting for a first fix to rejected.
 */
package cn.elrozo.coach.location

enum class PhoneGpsAvailabilityState {
    WAITING_INITIAL_FIX,
    AVAILABLE,
    WAITING_RECOVERY,
    REJECTED
}

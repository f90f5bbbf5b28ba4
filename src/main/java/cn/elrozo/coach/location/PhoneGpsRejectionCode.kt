/*
 * Enumerates why a phone GPS measurement was refused, from provider and accuracy checks to timing
 * and jumps.
 */
package cn.elrozo.coach.location

enum class PhoneGpsRejectionCode {
    INITIAL_FIX_TIMEOUT,
    PROVIDER_NOT_GPS,
    INVALID_COORDINATE,
    ACCURACY_MISSING,
    ACCURACY_INVALID,
    ACCURACY_TOO_LOW,
    STALE_MEASUREMENT,
    DUPLICATE_MEASUREMENT,
    MONOTONIC_TIME_ROLLBACK,
    IMPLAUSIBLE_JUMP,
    LOCATION_STOPPED,
}

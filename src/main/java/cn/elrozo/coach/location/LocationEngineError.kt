package cn.elrozo.coach.location

/**
 * Why the phone location session could not start or stopped; code is stable for callers, message
 * is shown to the user.
 */
data class LocationEngineError(
    val code: String,
    val message: String,
)

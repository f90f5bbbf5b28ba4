package cn.elrozo.coach.location

/**
 * A rejected CORS request or profile; code is stable for callers, message is shown to the user.
 */
data class CorsManagerError(
    val code: String,
    val message: String,
)

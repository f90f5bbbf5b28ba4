/*
 * Carries a route with a canonical JSON string and a sha256 value.
 */
package cn.elrozo.coach.data.road

data class PhoneGpsCanonicalBody(
    val route: PhoneGpsFinalRoute,
    val canonicalJson: String,
    val sha256: String
)

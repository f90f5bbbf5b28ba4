/*
 * The four source-selection policies: automatic RTK preference, GPS only, strict RTK and graded
 * RTK.
 */
package cn.elrozo.coach.location

enum class LocationSourcePolicy {
    AUTO_RTK_PREFERRED,
    PHONE_GPS_ONLY,
    RTK_STRICT,
    RTK_GRADED,
}

/*
 * The two sources a location sample can come from: GPS or RTK.
 */
package cn.elrozo.coach.location

enum class LocationSampleSource {
    GPS,
    RTK,
}

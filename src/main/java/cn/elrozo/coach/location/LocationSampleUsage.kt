/*
 * Whether an accepted sample may be used for both the track and projection, or for the track only.
 */
package cn.elrozo.coach.location

enum class LocationSampleUsage {
    TRACK_AND_PROJECT,
    TRACK_ONLY,
}

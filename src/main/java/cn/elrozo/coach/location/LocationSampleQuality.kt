/*
 * Quality grades a location sample can carry: plain GPS or one of five RTK solution kinds.
 */
package cn.elrozo.coach.location

enum class LocationSampleQuality {
    GPS,
    RTK_FIX,
    RTK_FLOAT,
    RTK_DGPS,
    RTK_SINGLE,
    RTK_DR,
}

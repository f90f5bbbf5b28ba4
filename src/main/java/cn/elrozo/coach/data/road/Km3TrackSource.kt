/*
 * Tells whether a point came from GPS or RTK, written as lower-case JSON.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

enum class Km3TrackSource {
    @SerializedName("gps") GPS,
    @SerializedName("rtk") RTK
}

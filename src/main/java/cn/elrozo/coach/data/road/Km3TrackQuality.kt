/*
 * Lists the fix quality of a track point, which Gson writes as lower-case keys such as rtk_fix.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

enum class Km3TrackQuality {
    @SerializedName("gps") GPS,
    @SerializedName("rtk_fix") RTK_FIX,
    @SerializedName("rtk_float") RTK_FLOAT,
    @SerializedName("rtk_dgps") RTK_DGPS,
    @SerializedName("rtk_single") RTK_SINGLE,
    @SerializedName("rtk_dr") RTK_DR
}

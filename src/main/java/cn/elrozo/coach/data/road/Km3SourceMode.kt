/*
 * Names the position source, which Gson reads and writes as lowercase "gps" or "rtk".
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

enum class Km3SourceMode {
    @SerializedName("gps")
    GPS,

    @SerializedName("rtk")
    RTK
}

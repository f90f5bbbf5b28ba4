/*
 * Gson maps the server's snake_case directory JSON onto this class, and the repository then checks
 * fieldCount against the fields list.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class PhoneGpsExamDirectory(
    @SerializedName("city_id") val cityId: Long,
    @SerializedName("city_adcode") val cityAdcode: String,
    @SerializedName("city_name") val cityName: String,
    @SerializedName("field_count") val fieldCount: Int,
    val fields: List<PhoneGpsExamField> = emptyList(),
)

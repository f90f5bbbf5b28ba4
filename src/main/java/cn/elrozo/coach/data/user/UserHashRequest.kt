/*
 * Carries one integer that Gson serializes under the JSON key mod_id.
 */
package cn.elrozo.coach.data.user

import com.google.gson.annotations.SerializedName

data class UserHashRequest(
    @SerializedName("mod_id") val modId: Int,
)

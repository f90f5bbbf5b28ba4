/*
 * Describes an exam field read from JSON, where the tag may also arrive under the short_title key.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class PhoneGpsExamField(
    val id: Long,
    val name: String,
    @SerializedName(value = "tag", alternate = ["short_title"])
    val tag: String? = null,
) {
    /**
     * A null or blank tag falls back to name.
     */
    val displayName: String
        get() = tag.orEmpty().ifBlank { name }
}

/*
 * Marker origins, which Gson maps to the strings field_button and editor.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

enum class Km3MarkerOrigin {
    @SerializedName("field_button")
    FIELD_BUTTON,

    @SerializedName("editor")
    EDITOR,
}

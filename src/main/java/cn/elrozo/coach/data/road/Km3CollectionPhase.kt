/*
 * Lists the collection phases; Gson reads and writes each one by the lowercase name in its
 * annotation, not the constant name.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

enum class Km3CollectionPhase {
    @SerializedName("configuring")
    CONFIGURING,

    @SerializedName("running")
    RUNNING,

    @SerializedName("paused")
    PAUSED,

    @SerializedName("ended_editable")
    ENDED_EDITABLE,

    @SerializedName("finalized")
    FINALIZED,

    @SerializedName("ready_to_submit")
    READY_TO_SUBMIT
}

package cn.elrozo.coach.data.road

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object Km3CollectionJson {
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    fun envelopeToJson(envelope: Km3CollectionEnvelope): String = gson.toJson(envelope)

    /**
     * checkNotNull throws IllegalStateException when Gson yields null, such as for the JSON
     * literal null.
     */
    fun envelopeFromJson(json: String): Km3CollectionEnvelope =
        checkNotNull(gson.fromJson(json, Km3CollectionEnvelope::class.java))

    fun snapshotToJson(snapshot: Km3CollectionSnapshot): String = gson.toJson(snapshot)

    fun snapshotFromJson(json: String): Km3CollectionSnapshot =
        checkNotNull(gson.fromJson(json, Km3CollectionSnapshot::class.java))
}

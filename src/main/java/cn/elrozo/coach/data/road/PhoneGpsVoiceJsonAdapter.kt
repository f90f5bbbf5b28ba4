/*
 * Converts PhoneGpsVoice to and from JSON by hand, and provides the shared Gson for reading and
 * writing PhoneGpsFinalRoute documents. Any PhoneGpsVoice that Gson meets is routed through the
 * private adapter, because the adapter is registered on PhoneGpsRouteJson.gson.
 */
package cn.elrozo.coach.data.road

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

private object PhoneGpsVoiceJsonAdapter : JsonSerializer<PhoneGpsVoice>, JsonDeserializer<PhoneGpsVoice> {
    override fun serialize(
        src: PhoneGpsVoice,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement =
        JsonObject().apply {
            addProperty("enabled", src.enabled)
            // Text goes through the context's serializer when present and becomes JsonNull
            // otherwise, while the two template fields are simply left out when null.
            add("text", src.text?.let(context::serialize) ?: JsonNull.INSTANCE)
            src.templateKey?.let { addProperty("template_key", it) }
            src.templateVersion?.let { addProperty("template_version", it) }
        }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): PhoneGpsVoice {
        // Throws if the element is not a JSON object.
        val obj = json.asJsonObject
        // A missing member and a JSON null both map to null, and enabled then becomes false
        // because == true turns null into false.
        return PhoneGpsVoice(
            enabled = obj.get("enabled")?.takeUnless { it.isJsonNull }?.asBoolean == true,
            text = obj.get("text")?.takeUnless { it.isJsonNull }?.asString,
            templateKey = obj.get("template_key")?.takeUnless { it.isJsonNull }?.asString,
            templateVersion = obj.get("template_version")?.takeUnless { it.isJsonNull }?.asInt,
        )
    }
}

/**
 * The Gson for phone GPS route documents, with the voice adapter registered. Nulls are not
 * serialized, so absent step fields stay absent rather than becoming keys outside the protocol.
 */
object PhoneGpsRouteJson {
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(PhoneGpsVoice::class.java, PhoneGpsVoiceJsonAdapter)
        .create()

    fun routeToJson(route: PhoneGpsFinalRoute): String = gson.toJson(route)

    /**
     * Gson yields null for empty input, and that null becomes an IllegalStateException carrying
     * the message below.
     */
    fun routeFromJson(json: String): PhoneGpsFinalRoute =
        gson.fromJson(json, PhoneGpsFinalRoute::class.java) ?: error("手机 GPS 正式线路正文为空")
}

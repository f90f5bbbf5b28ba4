/*
 * Gson factory that intercepts every ApiEnvelope parse. It reads the reply as a tree, calls
 * onUnauthorized on code 401, and nulls data on any non-200 code. It then hands the tree to Gson's
 * regular envelope adapter.
 */
package cn.elrozo.coach.data.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

internal class ApiEnvelopeTypeAdapterFactory(
    private val onUnauthorized: () -> Unit = {}
) : TypeAdapterFactory {
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // Returning null makes Gson fall through to other factories for every other type.
        if (type.rawType != ApiEnvelope::class.java) return null

        // Taking the delegate past this factory keeps the adapter from resolving back to itself.
        val envelopeDelegate = gson.getDelegateAdapter(this, type)
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T?) {
                @Suppress("UNCHECKED_CAST")
                envelopeDelegate.write(out, value as T)
            }

            override fun read(input: JsonReader): T? {
                val jsonElement = JsonParser.parseReader(input)
                // A missing, non-object or non-numeric code yields null, so neither the callback
                // nor the data reset applies and the tree parses unchanged.
                val code = runCatching { jsonElement.asJsonObject["code"].asInt }.getOrNull()
                if (code == 401) onUnauthorized()
                // Failed responses may carry a payload of an unexpected shape, so it is dropped.
                if (code != null && code != 200) {
                    // For {"code":500,"data":"x"} the delegate builds an envelope with data null,
                    // so requireSuccess later throws ApiException(500, ...).
                    jsonElement.asJsonObject.add("data", JsonNull.INSTANCE)
                }
                return envelopeDelegate.fromJsonTree(jsonElement)
            }
        }
    }
}

/*
 * Wraps FieldManagerApi and turns raw JSON envelopes into typed results. Each call unwraps the
 * envelope and requires an object payload, otherwise payloadObject throws ApiException. Fields are
 * read through a lenient helper that yields an empty string for anything missing or non-primitive,
 * and a flag counts as true only when its value is exactly "1".
 */
package cn.elrozo.coach.data.field

import cn.elrozo.coach.data.network.ApiEnvelope
import cn.elrozo.coach.data.network.ApiException
import cn.elrozo.coach.data.setup.SetupActionResult
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FieldManagerRepository(private val api: FieldManagerApi) {

    suspend fun load(fieldId: String): FieldManagerSnapshot {
        val payload = payloadObject(api.getManager(fieldId).requireData(), "考场管理人数据格式错误")
        val manager = payload.get("manager")
        // A missing, JSON null or non-object manager entry gives a null manager instead of an
        // error.
        val info = if (manager != null && manager.isJsonObject) toManagerInfo(manager.asJsonObject) else null
        return FieldManagerSnapshot(
            manager = info,
            isManager = string(payload, "is_manager") == "1",
            applied = string(payload, "applied") == "1"
        )
    }

    suspend fun apply(fieldId: String): SetupActionResult {
        val body = mapOf<String, Any>("field_id" to fieldId)
        return actionResult(api.apply(body), "申请已提交")
    }

    suspend fun loadMine(): Boolean {
        val payload = payloadObject(api.getMine().requireData(), "考场管理人身份数据格式错误")
        return string(payload, "is_manager") == "1"
    }

    private fun actionResult(envelope: ApiEnvelope<JsonElement>, defaultMessage: String): SetupActionResult {
        envelope.requireSuccess()
        val payload = envelope.data?.takeIf { it.isJsonObject }?.asJsonObject
        // A blank or absent status falls back to the envelope code; for example, code 200 gives
        // "200".
        val status = payload?.let { string(it, "status") }?.ifBlank { envelope.code.toString() } ?: envelope.code.toString()
        // Messages are tried in order: payload msg, payload message, envelope msg, envelope
        // message, then defaultMessage. Without an object payload, defaultMessage is used
        // directly.
        val msg = payload?.let { obj ->
            string(obj, "msg").ifBlank { string(obj, "message") }
                .ifBlank { envelope.msg ?: "" }
                .ifBlank { envelope.message ?: "" }
                .ifBlank { defaultMessage }
        } ?: defaultMessage
        return SetupActionResult(status, msg)
    }

    private fun payloadObject(element: JsonElement, message: String): JsonObject {
        return when {
            element.isJsonObject -> element.asJsonObject
            else -> throw ApiException(200, message)
        }
    }

    private fun toManagerInfo(obj: JsonObject): FieldManagerInfo {
        return FieldManagerInfo(
            nickname = string(obj, "nickname"),
            avatar = string(obj, "head_portrait"),
            phone = string(obj, "phone"),
            appliedAt = appliedAtLabel(string(obj, "applied_at"))
        )
    }

    // Numeric values are epoch seconds; anything else is shown as-is.
    private fun appliedAtLabel(raw: String): String {
        // Non-numeric text such as "abc" is returned unchanged, and zero or negative values give
        // an empty label.
        val ts = raw.toLongOrNull() ?: return raw
        if (ts <= 0) return ""
        return runCatching {
            // Seconds are multiplied by 1000 because Date takes milliseconds.
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ts * 1000))
        }.getOrDefault(raw)
    }

    private fun string(obj: JsonObject, name: String): String {
        val value = obj.get(name)
        // asString also converts numeric and boolean primitives to text, so a numeric 1 still
        // equals "1".
        return if (value == null || !value.isJsonPrimitive) "" else value.asString
    }
}

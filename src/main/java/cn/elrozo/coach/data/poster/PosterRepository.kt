/*
 * Wraps PosterApi calls and turns their loosely typed Gson payloads into poster model objects.
 * When a payload has the wrong shape, it throws ApiException with code 200. Each public loader
 * unwraps the response with requireData, insists on a JSON object or array, and reads fields
 * through lenient helpers that fall back to empty text or zero. loadPublishedMaterials chains
 * loadMaterialDates and loadMaterials, and uploadAndSavePoster calls savePoster only after the
 * upload returns a path. Apart from the injected API, no state is kept between calls.
 */
package cn.elrozo.coach.data.poster

import cn.elrozo.coach.data.network.ApiException
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.security.MessageDigest
import java.time.OffsetDateTime
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class PosterRepository(
    private val posterApi: PosterApi,
) {
    /**
     * Array entries that are not objects are dropped. Dates whose "date" field reads as blank are
     * also dropped, because the lenient string read turns a missing field into empty text.
     */
    suspend fun loadMaterialDates(limit: Int = 30): List<PosterMaterialDate> {
        val data = payloadObject(posterApi.getMaterialDates(limit).requireData(), "招生海报日期数据格式错误")
        return (data.arrayOrNull("dates") ?: throw ApiException(200, "招生海报日期数据格式错误"))
            .mapNotNull { element ->
                if (element !is JsonObject) return@mapNotNull null
                PosterMaterialDate(
                    date = element.string("date"),
                    count = element.int("count"),
                    coverThumbUrl = element.string("cover_thumb_url"),
                )
            }
            .filter { it.date.isNotBlank() }
    }

    suspend fun loadMaterials(date: String): PosterMaterialSnapshot {
        val data = payloadObject(posterApi.getMaterials(date).requireData(), "招生海报列表数据格式错误")
        val items = data.arrayOrNull("items") ?: throw ApiException(200, "招生海报列表数据格式错误")
        // The server's date wins. When it is blank, the requested date is used instead and stamped
        // onto every item in the snapshot.
        val resolvedDate = data.string("date").ifBlank { date }
        return PosterMaterialSnapshot(
            date = resolvedDate,
            items = items
                .mapNotNull { element ->
                    if (element !is JsonObject) return@mapNotNull null
                    element.toPosterMaterial(resolvedDate)
                },
        )
    }

    suspend fun loadDailyFeed(limit: Int = 7): PosterDailyFeed {
        val data = payloadObject(posterApi.getDailyFeed(limit = limit).requireData(), "每日海报数据格式错误")
        // Any status other than 1 throws. A missing status reads as 0, so it fails too. The error
        // uses the server's msg, or the default text when msg is blank.
        if (data.int("status") != 1) {
            throw ApiException(200, data.string("msg").ifBlank { "每日海报加载失败" })
        }
        val days = data.arrayOrNull("days") ?: throw ApiException(200, "每日海报日期数据格式错误")
        return PosterDailyFeed(
            serverDate = data.string("server_date"),
            days = days.mapNotNull { element ->
                if (element !is JsonObject) return@mapNotNull null
                // A day without a posters array is skipped entirely rather than kept with an empty
                // list.
                val posters = element.arrayOrNull("posters") ?: return@mapNotNull null
                // Slots are sorted by ascending position. A missing position reads as 0, so those
                // slots come first.
                PosterDailyDay(
                    date = element.string("date"),
                    dateKey = element.string("date_key"),
                    label = element.string("label"),
                    posters = posters
                        .mapNotNull { item ->
                            if (item !is JsonObject) return@mapNotNull null
                            PosterDailySlot(
                                id = item.string("id"),
                                position = item.int("position"),
                                thumbnailUrl = item.string("thumbnail_url"),
                                status = item.string("status"),
                                clickTip = item.string("click_tip"),
                                width = item.int("width"),
                                height = item.int("height"),
                                version = item.string("version"),
                            )
                        }
                        .sortedBy { it.position },
                )
            },
        )
    }

    suspend fun loadAuthorizedMaterial(posterId: String): PosterMaterial {
        // A blank id fails with IllegalArgumentException before any request is sent, so callers
        // see that rather than ApiException.
        require(posterId.isNotBlank()) { "海报 ID 不能为空" }
        val data = payloadObject(posterApi.getAuthorizedMaterial(posterId).requireData(), "海报授权数据格式错误")
        if (data.int("status") != 1) {
            val message = data.string("msg").ifBlank { "当前不能使用该海报" }
            // Only the POSTER_LOCKED code becomes PosterAccessException. Its counts default to 0
            // when order_summary or its fields are absent. Every other failure becomes
            // ApiException.
            if (data.string("code") == "POSTER_LOCKED") {
                val summary = data.objectOrNull("order_summary")
                throw PosterAccessException(
                    validOrderCount = summary?.int("valid_order_count") ?: 0,
                    validInvitedCoachCount = summary?.int("valid_invited_coach_count") ?: 0,
                    message = message,
                )
            }
            throw ApiException(200, message)
        }
        // This response carries no date for the item, so the material is built with an empty date.
        return requiredObject(data, "item", "海报详情数据格式错误").toPosterMaterial("")
    }

    /**
     * Sends one loadMaterials request per date, one after another. Items with a blank id or url
     * are discarded. The newest published items come first, and an unparsable published_at counts
     * as 0, so it sorts last. Ties break on numeric id, descending, with non-numeric ids last: ids
     * "12" and "9" with equal timestamps give 12 before 9. A null limit returns everything, and a
     * limit of 0 returns an empty list.
     */
    suspend fun loadPublishedMaterials(limit: Int? = null, dateLimit: Int = 30): List<PosterMaterial> {
        val allItems = mutableListOf<PosterMaterial>()
        loadMaterialDates(limit = dateLimit).forEach { materialDate ->
            allItems += loadMaterials(materialDate.date).items.filter { it.id.isNotBlank() && it.url.isNotBlank() }
        }
        val items = allItems.sortedWith(
            compareByDescending<PosterMaterial> { it.publishedAtMillis() }
                .thenByDescending { it.id.toLongOrNull() ?: Long.MIN_VALUE },
        )
        return if (limit == null) items else items.take(limit)
    }

    suspend fun loadPosterInfo(posterId: String): PosterInfo {
        val data = payloadObject(posterApi.getPosterInfo(posterId).requireData(), "海报详情数据格式错误")
        val item = requiredObject(data, "data", "海报详情数据格式错误")
        return PosterInfo(
            id = item.string("id"),
            title = item.string("title"),
            path = item.string("path"),
            headPortrait = item.string("head_portrait"),
            instr = item.string("instr"),
        )
    }

    /**
     * When data has no status, status falls back to the envelope code as text. id is empty when
     * data is missing or has no id.
     */
    suspend fun savePoster(params: Map<String, Any?>): PosterActionResult {
        val envelope = posterApi.savePoster(params)
        envelope.requireSuccess()
        val data = envelope.data?.takeIf { it.isJsonObject }?.asJsonObject
        return PosterActionResult(
            status = data?.string("status").orEmpty().ifBlank { envelope.code.toString() },
            id = data?.string("id").orEmpty(),
            // Without a data object the default text is used directly.
            message = data?.let { obj ->
                obj.string("msg")
                    .ifBlank { obj.string("message") }
                    .ifBlank { envelope.msg.orEmpty() }
                    .ifBlank { envelope.message.orEmpty() }
            }?.ifBlank { null } ?: "海报已保存",
        )
    }

    /**
     * A missing or zero-length file fails with IllegalArgumentException before uploading. The
     * upload form sends the file name as its title part, and the title argument goes only to
     * savePoster. The type part is always "1".
     */
    suspend fun uploadAndSavePoster(file: File, title: String, studentId: String): PosterActionResult {
        require(file.isFile && file.length() > 0L) { "生成的海报文件不存在" }
        val data = payloadObject(
            posterApi.uploadPoster(
                file = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/png".toMediaType())),
                md5 = file.md5().toRequestBody("text/plain".toMediaType()),
                title = file.name.toRequestBody
("text/plain".toMediaType()),
                type = "1".toRequestBody("text/plain".toMediaType()),
            ).requireData(),
            "海报上传数据格式错误",
        )
        // The path is read at the top level first, then from a nested data object. For example,
        // {"data":{"path":"p"}} yields "p".
        val path = data.string("path").ifBlank { data.objectOrNull("data")?.string("path").orEmpty() }
        if (path.isBlank()) throw ApiException(200, "海报上传未返回图片地址")
        return savePoster(
            mapOf(
                "title" to title,
                "path" to path,
                "stu_id" to studentId,
            ),
        )
    }

    /**
     * The default params send cacheTm as -1. The response may be a bare array or an object
     * wrapping a "data" array; anything else throws.
     */
    suspend fun loadPosterStudents(params: Map<String, Any?> = mapOf("cacheTm" to -1)): List<PosterStudent> {
        val data = posterApi.getStudentList(params).requireData()
        val studentArray = when {
            data.isJsonArray -> data.asJsonArray
            data.isJsonObject -> data.asJsonObject.arrayOrNull("data")
            else -> null
        } ?: throw ApiException(200, "海报学员列表数据格式错误")
        return studentArray.mapNotNull { element ->
            if (element !is JsonObject) return@mapNotNull null
            PosterStudent(
                id = element.string("id"),
                nickname = element.string("nickname").ifBlank { element.string("name") },
                phone = element.string("phone"),
            )
        }
    }

    private fun JsonObject.toPosterMaterial(date: String): PosterMaterial {
        return PosterMaterial(
            id = string("id"),
            date = date,
            categoryName = string("category_name"),
            templateName = string("template_name"),
            title = string("title"),
            subtitle = string("subtitle"),
            cta = string("cta"),
            url = string("url"),
            thumbUrl = string("thumb_url"),
            width = int("width"),
            height = int("height"),
            bytes = long("bytes"),
            version = string("version"),
            publishedAt = string("published_at"),
        )
    }

    /**
     * Parses ISO-8601 text that includes an offset. Blank or malformed values give 0 instead of
     * throwing.
     */
    private fun PosterMaterial.publishedAtMillis(): Long =
        runCatching { OffsetDateTime.parse(publishedAt).toInstant().toEpochMilli() }.getOrDefault(0L)

    private fun payloadObject(element: JsonElement, message: String): JsonObject =
        element.takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiException(200, message)

    private fun requiredObject(parent: JsonObject, key: String, message: String): JsonObject =
        parent.objectOrNull(key) ?: throw ApiException(200, message)

    private fun JsonObject.objectOrNull(key: String): JsonObject? =
        get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.arrayOrNull(key: String): JsonArray? =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray

    /**
     * A missing key, or a value that is an object, array or JSON null, gives empty text. Numbers
     * come back as their text form.
     */
    private fun JsonObject.string(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    /**
     * A missing or non-primitive value gives 0. A primitive that cannot be read as a number still
     * makes Gson's asInt throw.
     */
    private fun JsonObject.int(key: String): Int =
        get(key)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0

    private fun JsonObject.long(key: String): Long =
        get(key)?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L

    /**
     * Reads the file in DEFAULT_BUFFER_SIZE chunks, so the whole file is never held in memory at
     * once.
     */
    private fun File.md5(): String {
        val digest = MessageDigest.getInstance("MD5")
        inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                // read returns -1 at end of stream. Only the count actually read goes into the
                // digest, so stale bytes left over from the previous chunk are ignored.
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 32 characters for the 16-byte digest.
        // A byte of -1 formats as "ff".
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}

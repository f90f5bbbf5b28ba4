/*
 * Builds coach and student invite data (SMS text plus QR code URL) from the invite API, sends
 * invites, and optionally caches snapshots and QR bitmaps on disk. Each load method starts the
 * message request and the QR request concurrently and only parses them once both have finished.
 * Malformed payloads are turned into ApiException with code 200. All disk work goes through one
 * InviteDiskCache that exists only when a cache directory was supplied; without it every cache
 * read returns null and every write is skipped.
 */
package cn.elrozo.coach.data.invite

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import cn.elrozo.coach.data.network.ApiException

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class InviteRepository(
    private val inviteApi: InviteApi,
    cacheDir: File? = null,
    private val imageFetcher: ImageFetcher? = null,
) {
    /**
     * Null when no cacheDir was given, so every cache call below must tolerate a missing cache.
     */
    private val cache = cacheDir?.let { InviteDiskCache(it) }

    /**
     * Both requests run as children of coroutineScope, so if either one throws, the other is
     * cancelled and the exception propagates out of this call.
     */
    suspend fun loadCoachInvite(): CoachInviteSnapshot = coroutineScope {
        val msgDeferred = async { inviteApi.getInviteMsg() }
        val qrDeferred = async { inviteApi.getQrCodeUrl() }
        val msg = msgDeferred.await()
        val qr = qrDeferred.await()
        val msgObject = msg.requireData().payloadObject(
            "\u9080\u8bf7\u77ed\u4fe1\u6570\u636e\u683c\u5f0f\u9519\u8bef"
        )
        // The coach QR payload must be an object with a non-blank "url"; a bare string is rejected
        // here, unlike the student variant.
        val inviteUrl = qr.requireData().requiredUrl(
            "\u9080\u8bf7\u4e8c\u7ef4\u7801\u6570\u636e\u683c\u5f0f\u9519\u8bef"
        )
        CoachInviteSnapshot(
            smsText = safeCoachInviteMessage(msgObject.string("msg"), inviteUrl),
            qrCodeUrl = inviteUrl,
        )
    }

    suspend fun loadStudentInvite(): StudentInviteSnapshot = coroutineScope {
        val msgDeferred = async { inviteApi.getInviteMsg() }
        val qrDeferred = async { inviteApi.getQrCodeUrl2() }
        val msg = msgDeferred.await()
        val qr = qrDeferred.await()
        val msgObject = msg.requireData().payloadObject(
            "\u9080\u8bf7\u77ed\u4fe1\u6570\u636e\u683c\u5f0f\u9519\u8bef"
        )
        // The student SMS text is used unsanitized, and an empty or missing "msg" yields an empty
        // string.
        StudentInviteSnapshot(
            smsText = msgObject.string("msg"),
            qrCodeUrl = qr.requireData().asUrlOrObjectUrl(
                "\u5b66\u5458\u9080\u8bf7\u4e8c\u7ef4\u7801\u6570\u636e\u683c\u5f0f\u9519\u8bef"
            ),
        )
    }

    suspend fun inviteUser(params: Map<String, Any>): InviteActionResult {
        val response = inviteApi.inviteUser(params)
        response.requireSuccess()
        val data = response.data?.takeIf { it.isJsonObject }?.asJsonObject
        // A blank or missing "status" falls back to the response code, e.g. code 0 gives "0".
        val state = data?.string("status")?.ifBlank { null } ?: response.code.toString()
        // When data is not a JSON object, the envelope msg/message fields are skipped entirely and
        // the constant text is used.
        val message = data?.let { payload ->
            payload.string("msg")
                .ifBlank { payload.string("message") }
                .ifBlank { response.msg.orEmpty() }
                .ifBlank { response.message.orEmpty() }
                .ifBlank { null }
        } ?: "\u9080\u8bf7\u5df2\u53d1\u9001"
        return InviteActionResult(status = state, message = message)
    }

    fun readCachedInvite(student: Boolean): InviteCachedSnapshot? =
        cache?.readSnapshot(student)

    fun readCachedQrBitmap(student: Boolean, qrCodeUrl: String): Bitmap? =
        cache?.readQrBitmap(student, qrCodeUrl)

    /**
     * Stamps the snapshot with the current wall-clock time and writes it on the IO dispatcher.
     */
    suspend fun persistInvite(student: Boolean, smsText: String, qrCodeUrl: String) {
        val diskCache = cache ?: return
        withContext(Dispatchers.IO) {
            diskCache.writeSnapshot(
                InviteCachedSnapshot(
                    savedAt = System
.currentTimeMillis(),
                    smsText = smsText,
                    qrCodeUrl = qrCodeUrl,
                ),
                student,
            )
        }
    }

    suspend fun persistQrBitmap(student: Boolean, bitmap: Bitmap) {
        val diskCache = cache ?: return
        withContext(Dispatchers.IO) {
            diskCache.writeQrBitmap(student, bitmap)
        }
    }

    suspend fun fetchStudentQrBitmap(qrCodeUrl: String): Bitmap? {
        // The cache read runs on the caller's dispatcher before any network work; a hit skips
        // fetching entirely.
        cache?.readQrBitmap(true, qrCodeUrl)?.let { return it }
        val fetcher = imageFetcher ?: return null
        val bytes = withContext(Dispatchers.IO) {
            fetcher.fetch(qrCodeUrl)
        } ?: return null
        // decodeByteArray returns null for undecodable bytes, which ends the call with null and
        // nothing cached.
        val bitmap = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } ?: return null
        // Every freshly decoded bitmap is written back under the student slot.
        withContext(Dispatchers.IO) {
            cache?.writeQrBitmap(true, bitmap)
        }
        return bitmap
    }

    /**
     * Code 200 marks a shape error in an otherwise delivered response.
     */
    private fun JsonElement.payloadObject(message: String): JsonObject =
        takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiException(200, message)

    private fun JsonElement.requiredUrl(message: String): String {
        val url = payloadObject(message).string("url")
        if (url.isBlank()) {
            throw ApiException(200, message)
        }
        return url
    }

    // The QR endpoint may return either a bare URL or an object with a "url" field.
    private fun JsonElement.asUrlOrObjectUrl(message: String): String {
        val url = when {
            // A JSON null is not a primitive, so it falls to the else branch and is rejected
            // below.
            isJsonPrimitive -> asString
            isJsonObject -> asJsonObject.string("url")
            else -> ""
        }
        if (url.isBlank()) {
            throw ApiException(200, message)
        }
        return url
    }

    // Falls back to a generic invite text when the server message is blank or leaks a backend error.
    private fun safeCoachInviteMessage(value: String, inviteUrl: String): String {
        // The match is a case-sensitive substring test, so a message such as "error:
        // SQLSTATE[HY000]" is replaced by the generic text with inviteUrl appended.
        val hasDatabaseError = BAD_INVITE_MESSAGE_FRAGMENTS.any { value.contains(it) }
        return if (value.isBlank() || hasDatabaseError) {
            "\u9080\u8bf7\u4f60\u4f7f\u7528\u767e\u5206\u6559\u7ec3\u62db\u751f\u52a9\u624b\uff0c\u70b9\u51fb\u94fe\u63a5\u6ce8\u518c\u4e0b\u8f7d\uff1a$inviteUrl"
        } else {
            value
        }
    }

    /**
     * Missing keys, JSON null, objects and arrays all read as "", which callers treat as blank.
     */
    private fun JsonObject.string(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private companion object {
        val BAD_INVITE_MESSAGE_FRAGMENTS = listOf(
            "\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25",
            "SQLSTATE[",
            "No route to host",
        )
    }
}

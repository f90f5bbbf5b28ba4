/*
 * Keeps one JSON snapshot and one PNG QR image for each flag value, student or coach, in one
 * directory. Writes go to a .tmp sibling that is then renamed over the target, and write errors
 * are swallowed. A cached bitmap is returned only while the stored snapshot's qrCodeUrl equals the
 * requested URL.
 */
package cn.elrozo.coach.data.invite

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream

class InviteDiskCache(
    private val directory: File,
    private val gson: Gson = Gson(),
) {
    init {
        directory.mkdirs()
    }

    fun readSnapshot(student: Boolean): InviteCachedSnapshot? {
        val file = snapshotFile(student)
        if (!file.isFile) return null
        // JSON that cannot be parsed gives null, and a snapshot with both fields blank counts as a
        // miss.
        return runCatching { gson.fromJson(file.readText(), InviteCachedSnapshot::class.java) }
            .getOrNull()
            ?.takeIf { it.smsText.isNotBlank() || it.qrCodeUrl.isNotBlank() }
    }

    fun writeSnapshot(snapshot: InviteCachedSnapshot, student: Boolean) {
        runCatching {
            val target = snapshotFile(student)
            target.parentFile?.mkdirs()
            val temporary = File(target.parentFile, "${target.name}.tmp")
            temporary.writeText(gson.toJson(snapshot))
            // Deleting first lets renameTo work where it won't overwrite an existing file.
            if (target.exists()) target.delete()
            temporary.renameTo(target)
        }
    }

    fun readQrBitmap(student: Boolean, qrCodeUrl: String): Bitmap? {
        val metadata = readSnapshot(student) ?: return null
        // A different URL means the PNG shows an older code, so it is treated as absent.
        if (metadata.qrCodeUrl != qrCodeUrl) return null
        val file = qrFile(student)
        if (!file.isFile) return null
        return runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
    }

    fun writeQrBitmap(student: Boolean, bitmap: Bitmap) {
        runCatching {
            val target = qrFile(student)
            target.parentFile?.mkdirs()
            val temporary = File(target.parentFile, "${target.name}.tmp")
            // PNG is lossless, so the quality value of 100 has no effect.
            FileOutputStream(temporary).use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
            if (target.exists()) target.delete()
            temporary.renameTo(target)
        }
    }

    private fun snapshotFile(student: Boolean) =
        File(directory, if (student) "student.json" else "coach.json")

    private fun qrFile(student: Boolean) =
        File(directory, if (student) "student_qr.png" else "coach_qr.png")
}

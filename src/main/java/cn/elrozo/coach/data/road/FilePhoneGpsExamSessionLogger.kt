/*
 * Turns each exam log entry into one JSON line and appends it to a file in the given directory.
 * Once that file reaches 2 MiB, it is rotated into numbered backups before the next append. The
 * mutex lets only one record call at a time rotate or append, and that work runs on the IO
 * dispatcher. Rotation shifts backups up by one, then moves the live file to .0.
 */
package cn.elrozo.coach.data.road

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Phone GPS exam logger that appends NDJSON lines to a file and rotates it by size. */
class FilePhoneGpsExamSessionLogger(
    private val directory: File,
) : PhoneGpsExamSessionLogger {

    init {
        directory.mkdirs()
    }

    private val file = File(directory, FILE_NAME)
    private val mutex = Mutex()

    override suspend fun record(entry: PhoneGpsExamLogEntry) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                rotateIfNeeded()
                file.appendText(PhoneGpsRouteJson.gson.toJson(entry) + "\n", Charsets.UTF_8)
            }
        }
    }

    private fun rotateIfNeeded() {
        if (!file.isFile || file.length() < MAX_BYTES) return

        // Counting down keeps each rename from overwriting a backup not yet moved: .2 goes to .3
        // first, so only .0 through .3 are kept.
        for (index in MAX_BACKUPS downTo 1) {
            val source = File(directory, "${FILE_NAME}.${index - 1}").takeIf(File::isFile) ?: continue
            val target = File(directory, "${FILE_NAME}.$index")
            target.delete()
            source.renameTo(target)
        }

        val firstBackup = File(directory, "${FILE_NAME}.0")
        firstBackup.delete()
        file.renameTo(firstBackup)
    }

    private companion object {
        const val FILE_NAME = "phone-gps-exam-events.ndjson"
        const val MAX_BYTES = 2L * 1024L * 1024L
        const val MAX_BACKUPS = 3
    }
}

/*
 * Stores each draft as JSON in its own AtomicFile under one directory, with the file named by the
 * draft id. Every public method is synchronized on the store, so the loads and timestamp reads
 * inside scan do not overlap a write from this same instance. Load turns parse or validation
 * failures into RoadPlanDraftCorruptException, and scan collects those ids instead of failing.
 * Conflict backups use a separate file name that the scan pattern does not match, so scan never
 * lists them as drafts.
 */
package cn.elrozo.coach.data.road

import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.io.IOException

class RoadPlanDraftStore(
    private val directory: File,
    private val gson: Gson = Gson(),
) : RoadPlanDraftStorage {

    @Synchronized
    override fun save(draft: RoadPlanDraft): Unit {
        directory.mkdirs()
        write(atomicFile(draft.id), gson.toJson(draft))
    }

    @Synchronized
    override fun load(id: Long): RoadPlanDraft? {
        val file = atomicFile(id)
        // A lone .bak still counts as present, because AtomicFile.openRead restores the base file
        // from it.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null
        val raw = file.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
        return try {
            gson.fromJson(raw, RoadPlanDraft::class.java)?.requireValidStoredDraft(id)
                ?: error("草稿内容为空")
        } catch (exception: RuntimeException) {
            throw RoadPlanDraftCorruptException(id, exception)
        }
    }

    @Synchronized
    override fun scan(): RoadPlanDraftScan {
        if (!directory.isDirectory) return RoadPlanDraftScan(emptyList(), emptyList())
        val files = directory.listFiles() ?: throw IOException("本地草稿目录读取失败")
        // Both road-plan-7.json and road-plan-7.json.bak yield 7, and distinct keeps it to one
        // load per id.
        val ids = files
            .mapNotNull { file ->
                DRAFT_FILE_PATTERN.matchEntire(file.name)?.groupValues?.get(1)?.toLongOrNull()
            }
            .distinct()
            .sorted()
        val recovered = mutableListOf<RoadPlanStoredDraft>()
        val corrupt = mutableListOf<Long>()
        for (id in ids) {
            try {
                val draft = load(id) ?: continue
                val file = atomicFile(id)
                // This is the newer of the base and backup times in milliseconds, since
                // lastModified gives 0 for a missing file; it is then cut to seconds.
                val modifiedAt = maxOf(file.baseFile.lastModified(), File("${file.baseFile.path}.bak").lastModified())
                recovered += RoadPlanStoredDraft(draft, modifiedAt / 1_000)
            } catch (_: RoadPlanDraftCorruptException) {
                corrupt += id
            }
        }
        return RoadPlanDraftScan(recovered, corrupt)
    }

    @Synchronized
    override fun backup(draft: RoadPlanDraft): Unit {
        directory.mkdirs()
        val file = AtomicFile(File(directory, "road-plan-${draft.id}-conflict.json"))
        write(file, gson.toJson(draft))
    }

    @Synchronized
    override fun delete(id: Long): Unit {
        atomicFile(id).delete()
    }

    private fun atomicFile(id: Long): AtomicFile = AtomicFile(File(directory, "road-plan-$id.json"))

    private companion object {
        private val DRAFT_FILE_PATTERN = Regex("""road-plan-(\d+)\.json(?:\.bak)?""")
    }
}

/**
 * Writes UTF-8 bytes, and on any throw failWrite discards the partial write so the earlier content
 * stays.
 */
internal fun write(file: AtomicFile, value: String): Unit {
    val output = file.startWrite()
    var success = false
    try {
        output.write(value.toByteArray(Charsets.UTF_8))
        file.finishWrite(output)
        success = true
    } finally {
        if (!success) file.failWrite(output)
    }
}

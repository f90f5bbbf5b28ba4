package cn.elrozo.coach.data.road

import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.io.IOException

/**
 * Drafts as one JSON file per route UUID under [directory], written through AtomicFile; the
 * published canonical body is kept beside its draft.
 */
class PhoneGpsRouteDraftStore(
    private val directory: File,
    private val gson: Gson = PhoneGpsRouteJson.gson,
) : PhoneGpsRouteDraftStorage {

    @Synchronized
    override fun save(route: PhoneGpsEditableRoute) {
        requirePhoneGpsUuid(route.routeUuid)
        directory.mkdirs()
        write(atomicFile(route.routeUuid), gson.toJson(route))
    }

    @Synchronized
    override fun load(routeUuid: String): PhoneGpsEditableRoute? {
        requirePhoneGpsUuid(routeUuid)
        val file = atomicFile(routeUuid)
        // AtomicFile.openRead restores a leftover .bak file, so a draft that exists only as a
        // backup is still loaded.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null
        val raw = file.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
        val route = gson.fromJson(raw, PhoneGpsEditableRoute::class.java) ?: error("草稿内容为空")
        require(route.routeUuid == routeUuid) { "草稿文件与线路 UUID 不一致" }
        return route
    }

    @Synchronized
    override fun scan(): PhoneGpsRouteDraftScan {
        if (!directory.isDirectory) return PhoneGpsRouteDraftScan(emptyList())
        // listFiles returns null on an I/O error rather than an empty array.
        val files = directory.listFiles() ?: throw IOException("本地草稿目录读取失败")
        val uuids = files
            .mapNotNull { DRAFT_FILE_PATTERN.matchEntire(it.name)?.groupValues?.get(1) }
            .distinct()
            .sorted()
        val routes = mutableListOf<PhoneGpsEditableRoute>()
        val corrupt = mutableListOf<String>()
        for (uuid in uuids) {
            // Only RuntimeExceptions, such as Gson syntax errors, count as corruption.
            try {
                load(uuid)?.let(routes::add)
            } catch (_: RuntimeException) {
                corrupt += atomicFile(uuid).baseFile.name
            }
        }
        return PhoneGpsRouteDraftScan(routes, corrupt)
    }

    @Synchronized
    override fun delete(routeUuid: String) {
        requirePhoneGpsUuid(routeUuid)
        // AtomicFile.delete removes both the base file and its backup.
        atomicFile(routeUuid).delete()
        AtomicFile(File(directory, "phone-gps-route-$routeUuid.final.json")).delete()
    }

    @Synchronized
    override fun saveFinal(routeUuid: String, canonicalJson: String) {
        requirePhoneGpsUuid(routeUuid)
        directory.mkdirs()
        write(AtomicFile(File(directory, "phone-gps-route-$routeUuid.final.json")), canonicalJson)
    }

    private fun atomicFile(routeUuid: String): AtomicFile =
        AtomicFile(File(directory, "phone-gps-route-$routeUuid.json"))

    private companion object {
        /** Matches drafts and their .bak files, not the .final.json bodies. */
        private val DRAFT_FILE_PATTERN = Regex("""phone-gps-route-([0-9a-f-]{36})\.json(?:\.bak)?""")
    }
}

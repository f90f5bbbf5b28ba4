/*
 * Persists KM3 collection sessions as one JSON file each through AtomicFile, and keeps each
 * route's frozen snapshots in a folder named after its root id, with every public store operation
 * synchronized on the store instance. Envelopes pass through requireValidLocalEnvelope both on
 * save and on load, so a file that breaks its rules fails to load; loadGroup drops such files and
 * scan reports them as corrupt. Snapshots are written as canonical JSON, read back and checked
 * against the SHA-256 in their descriptor, and verifySnapshotDescriptors turns missing or
 * mismatching files into validation issues. forRestoredSession pauses a session saved while
 * running, and requireKm3Uuid checks ids before they are put into file names.
 */
package cn.elrozo.coach.data.road

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Keeps each KM3 collection session as one JSON file in [directory], and the frozen snapshots of a
 * route under snapshots/<root id>/ as canonical JSON whose SHA-256 the descriptor records.
 */
class Km3CollectionStore(
    private val directory: File,
) : Km3CollectionStorage {

    @Synchronized
    override fun save(envelope: Km3CollectionEnvelope) {
        // Validation runs before mkdirs and the write, so an invalid envelope throws
        // IllegalArgumentException without creating the directory or touching the existing file.
        envelope.requireValidLocalEnvelope()
        directory.mkdirs()
        write(envelopeFile(envelope.collectionId), Km3CollectionJson.envelopeToJson(envelope))
    }

    @Synchronized
    override fun load(collectionId: String): Km3CollectionEnvelope? {
        // The id becomes part of a file name, so anything that is not a canonical UUID v4 is
        // rejected before any path is built.
        requireKm3Uuid(collectionId)
        val file = envelopeFile(collectionId)
        // AtomicFile.openRead restores a leftover .bak file, so a session that exists only as a
        // backup is still loaded.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null
        val raw = file.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
        // Passing collectionId also rejects a file whose JSON carries a different id than its file
        // name.
        return Km3CollectionJson.envelopeFromJson(raw).requireValidLocalEnvelope(collectionId)
    }

    /**
     * Files that fail to parse or validate are skipped here; scan lists them as corrupt.
     */
    @Synchronized
    override fun loadGroup(rootCollectionId: String): List<Km3CollectionEnvelope> =
        storedCollectionIds()
            .mapNotNull { id -> runCatching { load(id) }.getOrNull() }
            .filter { it.rootCollectionId == rootCollectionId }

    @Synchronized
    override fun deleteGroup(rootCollectionId: String) {
        requireKm3Uuid(rootCollectionId)
        // Only sessions that load, validate and carry this root id are deleted; files of the group
        // that fail to load stay on disk. AtomicFile.delete removes the backup as well as the base
        // file.
        loadGroup(rootCollectionId).forEach { envelopeFile(it.collectionId).delete() }
        // The whole snapshot folder of the route goes, whatever descriptors the envelopes
        // recorded.
        snapshotDirectory(rootCollectionId).deleteRecursively()
    }

    @Synchronized
    override fun scan(): Km3CollectionScan {
        val envelopes = mutableListOf<Km3CollectionEnvelope>()
        val corrupt = mutableListOf<String>()
        // The listed ids are already de-duplicated, so a session stored as both a file and a .bak
        // backup is loaded once.
        for (id in storedCollectionIds()) {
            try {
                // Only RuntimeException is caught, so an IOException from reading stops the whole
                // scan instead of marking one file.
                load(id)?.let { envelopes += it }
            } catch (_: RuntimeException) {
                // Gson syntax errors and failed validation count as corruption; a read failure
                // stays an IOException.
                corrupt += envelopeFile(id).baseFile.name
            }
        }
        // One summary per route: the root session, counted together with its supplements.
        val summaries = envelopes
            .filter { it.collectionId == it.rootCollectionId }
            .map { it.toSummary(envelopes) }
            .sortedByDescending { it.updatedAtMs }
        // Summaries come newest first by updatedAtMs; a supplement whose root session did not load
        // appears in no summary.
        return Km3CollectionScan(summaries, corrupt)
    }

    /**
     * Writes the canonical JSON of the snapshot, then reads the file back and checks its SHA-256
     * before returning the descriptor.
     */
    @Synchronized
    override fun writeSnapshot(snapshot: Km3CollectionSnapshot, generatedAtMs: Long): Km3SnapshotDescriptor {
        requireKm3Uuid(snapshot.rootCollectionId)
        val canonical = Km3JsonCanonicalizer.canonicalSnapshot(snapshot)
        // The hash is taken from the canonical string before it is written, so the read-back below
        // compares the disk content with what was meant to be stored.
        val descriptor = Km3SnapshotDescriptor(
            snapshotVersion = snapshot.snapshotVersion,
            snapshotSha256 = Km3JsonCanonicalizer.sha256(canonical),
            fileName = "snapshot-v${snapshot.snapshotVersion}.json",
            generatedAtMs = generatedAtMs,
        )
        val folder = snapshotDirectory(snapshot.rootCollectionId)
        folder.mkdirs()
        write(AtomicFile(File(folder, descriptor.fileName)), canonical)
        // readSnapshot throws when the stored hash differs, and a null result, for a file that
        // vanished, also fails the comparison and throws.
        val stored = readSnapshot(snapshot.rootCollectionId, descriptor)
        if (stored != canonical) throw IOException("冻结快照回读不一致")
        return descriptor
    }

    /**
     * Returns null when the snapshot file does not exist, and throws when its SHA-256 differs
     * from the descriptor.
     */
    @Synchronized
    override fun readSnapshot(rootCollectionId: String, descriptor: Km3SnapshotDescriptor): String? {
        requireKm3Uuid(rootCollectionId)
        val file = AtomicFile(File(snapshotDirectory(rootCollectionId), descriptor.fileName))
        // Same presence check as in load: a snapshot left only as a .bak backup still counts as
        // present, because openRead restores it.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null
        val json = file.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
        // The hash is computed over the text as read in UTF-8, so any change to the file bytes,
        // even whitespace, makes the check fail.
        if (Km3JsonCanonicalizer.sha256(json) != descriptor.snapshotSha256) {
            throw IOException("冻结快照 v${descriptor.snapshotVersion} SHA-256 校验失败")
        }
        return json
    }

    @Synchronized
    override fun verifySnapshotDescriptors(root: Km3CollectionEnvelope): Km3ValidationResult {
        // Each descriptor gives either null or one issue; the path uses the list index, so a
        // problem with the second descriptor is reported under snapshot_descriptors[1].
        val issues = root.snapshotDescriptors.mapIndexedNotNull { index, descriptor ->
            val path = "snapshot_descriptors[$index]"
            try {
                if (readSnapshot(root.rootCollectionId, descriptor) != null) null
                else Km3ValidationIssue(path, "冻结快照 v${descriptor.snapshotVersion} 文件不存在")
            } catch (error: IOException) {
                // Only IOException becomes an issue; an invalid root id makes requireKm3Uuid throw
                // IllegalArgumentException, which propagates to the caller.
                Km3ValidationIssue(path, error.message ?: "冻结快照读取失败")
            }
        }
        return Km3ValidationResult(issues)
    }

    private fun envelopeFile(collectionId: String): AtomicFile =
        AtomicFile(File(directory, "km3-collection-$collectionId.json"))

    private fun snapshotDirectory(rootCollectionId: String): File =
        File(directory, "snapshots/$rootCollectionId")

    private fun storedCollectionIds(): List<String> {
        // A directory that was never created means no sessions, not an error.
        if (!directory.isDirectory) return emptyList()
        // listFiles returns null when the directory cannot be read, and that is surfaced as an
        // IOException.
        val files = directory.listFiles() ?: throw IOException("科三采集目录读取失败")
        return files
            .mapNotNull { ENVELOPE_FILE_PATTERN.matchEntire(it.name)?.groupValues?.get(1) }
            .distinct()
            .sorted()
    }

    /**
     * The pattern only checks for 36 hex or dash characters; the real UUID v4 check happens later
     * in load, so a matching but invalid name is reported by scan as corrupt.
     */
    private companion object {
        /**
         * Matches "km3-collection-<uuid>.json" and its ".bak".
         */
        private val ENVELOPE_FILE_PATTERN = Regex("""km3-collection-([0-9a-fA-F-]{36})\.json(?:\.bak)?""")
    }
}

/**
 * Each rule is a require, so the first broken one throws IllegalArgumentException with its
 * message; on success the same envelope is returned for chaining.
 */
fun Km3CollectionEnvelope.requireValidLocalEnvelope(expectedCollectionId: String? = null): Km3CollectionEnvelope {
    require(schemaKind == "km3_collection_v3" && schemaVersion == 3) {
        "不是科三 v3 草稿"
    }
    require(envelopeVersion == 1) { "不支持的科三草稿版本" }
    requireKm3Uuid(collectionId)
    requireKm3Uuid(rootCollectionId)
    parentCollectionId?.let { requireKm3Uuid(it) }
    expectedCollectionId?.let { require(collectionId == it) { "草稿 ID 与文件名不一致" } }
    require(name.isNotBlank() && name.length <= 80) {
        "线路名称必须为 1..80 个字符"
    }
    require(fieldId > 0L) { "草稿考场无效" }
    require(createdAtMs > 0L && updatedAtMs >= createdAtMs) { "草稿时间无效" }
    require(nextTrackSequence > 0L) { "next_track_sequence 必须为正数" }
    require(nextMarkerOrdinal > 0L) { "next_marker_ordinal 必须为正数" }
    require(trackPoints.map { it.sequence }.distinct().size == trackPoints.size) { "轨迹 sequence 重复" }
    // Every stored sequence lies in 1 until nextTrackSequence; with nextTrackSequence 5, sequences
    // 1..4 are allowed and 5 fails.
    require(trackPoints.all { it.sequence >= 1L && it.sequence < nextTrackSequence }) {
        "现存 sequence 必须小于 next_track_sequence"
    }
    require(markers.map { it.markerId }.distinct().size == markers.size) { "marker_id 重复" }
    require(markers.map { it.ordinal }.distinct().size == markers.size) { "marker ordinal 重复" }
    require(markers.all { it.ordinal >= 1L && it.ordinal < nextMarkerOrdinal }) {
        "现存 marker ordinal 必须小于 next_marker_ordinal"
    }
    require(reactionDelayMs in 100L..1000L) {
        "反应延时必须为 100..1000ms"
    }
    validateKm3RoadConfig(
        activeRoadConfig.laneCount,
        activeRoadConfig.laneWidthMeters,
        activeRoadConfig.currentLaneIndex
    )
    pendingRoadConfig?.let { pending ->
        validateKm3RoadConfig(pending.laneCount, pending.laneWidthMeters, pending.currentLaneIndex)
        // Pending road parameters may only exist while the session is paused or has just resumed.
        require(phase == Km3CollectionPhase.PAUSED || phase == Km3CollectionPhase.RUNNING) {
            "待生效道路参数只能存在于暂停或刚恢复采集状态"
        }
    }
    require(currentSegment >= 0) { "current_segment 不能为负数" }
    // The source is locked exactly when the phase has left CONFIGURING, in both directions.
    require(sourceLocked == (phase != Km3CollectionPhase.CONFIGURING)) {
        "来源锁定状态与采集阶段不一致"
    }
    // Every point's source must match the mode the session was created with, so a GPS session
    // holding one RTK point fails.
    require(trackPoints.all {
        (sourceMode == Km3SourceMode.GPS && it.source == Km3TrackSource.GPS) ||
            (sourceMode == Km3SourceMode.RTK && it.source == Km3TrackSource.RTK)
    }) {
        "轨迹包含与创建模式不一致的数据源"
    }
    // A reference is valid only if it points at an existing point of this same collection.
    fun hasRef(ref: Km3TrackRef): Boolean =
        ref.collectionId == collectionId && trackPoints.any { it.sequence == ref.sequence }
    require(markers.mapNotNull { it.trackRef }.all(::hasRef)) { "marker 引用了其他会话或不存在的轨迹" }
    require(roadSections.all { hasRef(it.startRef) }) { "道路断面起点引用无效" }
    require(laneObservations.all { hasRef(it.startRef) && hasRef(it.endRef) }) { "车道观察引用无效" }
    require(laneChangeCandidates.all { hasRef(it.startRef) && hasRef(it.endRef) }) { "变道候选引用无效" }
    routeEndRef?.let { require(hasRef(it)) { "路线终点引用无效" } }
    // A session in an ended phase must name its route end point.
    require(phase !in setOf(
        Km3CollectionPhase.ENDED_EDITABLE,
        Km3CollectionPhase.FINALIZED,
        Km3CollectionPhase.READY_TO_SUBMIT
    ) || routeEndRef != null) {
        "已结束状态缺少路线终点"
    }

    // Only the root session owns annotations and snapshot bookkeeping; supplements must leave all
    // of it empty.
    if (collectionId == rootCollectionId) {
        require(annotations != null) { "根采集必须保存线路 annotations" }
        require(snapshotDescriptors.map { it.snapshotVersion }.distinct().size == snapshotDescriptors.size) {
            "快照版本重复"
        }
        // Versions must rise strictly in list order: 1, 2, 4 passes, while 2, 1 fails even though
        // both are unique.
        require(snapshotDescriptors.zipWithNext().all { (left, right) ->
            left.snapshotVersion < right.snapshotVersion
        }) { "快照描述必须按版本递增" }
        latestFinalizedVersion?.let { version ->
            require(snapshotDescriptors.any { it.snapshotVersion == version }) {
                "latest_finalized_version 无描述记录"
            }
        }
        latestReadyVersion?.let { version ->
            require(snapshotDescriptors.any { it.snapshotVersion == version }) {
                "latest_ready_version 无描述记录"
            }
            // A ready version needs a finalized version and may not exceed it; ready 3 with
            // finalized 2 fails, and ready set with finalized null throws from requireNotNull.
            require(version <= requireNotNull(latestFinalizedVersion)) { "latest_ready_version 超过冻结版本" }
        }
    } else {
        require(annotations == null) { "补充采集不能保存线路 annotations" }
        require(snapshotDescriptors.isEmpty()) { "补充采集不能保存快照描述" }
        require(latestFinalizedVersion == null && latestReadyVersion == null) {
            "补充采集不能保存快照指针"
        }
    }
    // FINALIZED and READY_TO_SUBMIT are allowed only on the root and only once a version has been
    // finalized.
    require(phase !in setOf(Km3CollectionPhase.FINALIZED, Km3CollectionPhase.READY_TO_SUBMIT) ||
        (collectionId == rootCollectionId && latestFinalizedVersion != null)) {
        "冻结状态只允许根采集持有"
    }
    if (phase == Km3CollectionPhase.READY_TO_SUBMIT) {
        // Ready to submit means the latest frozen version is the ready one and no export error is
        // kept.
        require(latestReadyVersion == latestFinalizedVersion) {
            "READY_TO_SUBMIT 必须对应最新冻结版本"
        }
        require(lastExportError == null) { "READY_TO_SUBMIT 不能保留导出错误" }
    }
    return this
}

// A session that was still running when it was saved comes back paused.
fun Km3CollectionEnvelope.forRestoredSession(nowMs: Long): Km3CollectionEnvelope {
    // Every other phase is returned unchanged, so restoring twice is harmless.
    if (phase != Km3CollectionPhase.RUNNING) return this
    // The time never moves backwards, the open lane observation is dropped, and the next point
    // starts a new segment.
    return copy(
        phase = Km3CollectionPhase.PAUSED,
        updatedAtMs = maxOf(updatedAtMs, nowMs),
        activeObservationId = null,
        breakBeforeNextPoint = true
    )
}

fun requireKm3Uuid(value: String) {
    val uuid = runCatching { UUID.fromString(value) }.getOrNull()
    // The round-trip comparison rejects loose forms that UUID.fromString still parses: "1-1-1-1-1"
    // parses but prints with padded groups, so it fails; only the case of the hex digits may
    // differ.
    require(uuid != null && uuid.version() == 4 && uuid.toString().equals(value, ignoreCase = true)) {
        "ID 必须是 UUID v4"
    }
}

/*
 * Keeps a durable queue of route usage events as a JSON list in one atomic file under the given
 * root. A mutex serializes every read-modify-write, so enqueue, flush and pendingCount never
 * interleave. enqueue appends a new event. flush submits the queue front to back and rewrites the
 * file after each success, so a crash never resends an accepted event. It stops at the first
 * failure.
 */
package cn.elrozo.coach.data.road

import androidx.core.util.AtomicFile
import cn.elrozo.coach.road.PinnedPhoneGpsRoute
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 线路使用事件的本地待提交队列；按顺序补交，遇到首个失败即停止，已提交的事件立即从文件中移除。
 */
class PhoneGpsUsageOutbox(
    root: File,
    private val api: PhoneGpsExamCatalogDataSource?,
) {
    private val file = AtomicFile(File(root.apply { mkdirs() }, "usage-outbox.json"))
    private val mutex = Mutex()

    suspend fun enqueue(
        route: PinnedPhoneGpsRoute,
        nowMs: Long = System.currentTimeMillis(),
    ): PhoneGpsUsageEvent = mutex.withLock {
        val event = PhoneGpsUsageEvent(
            usageEventId = UUID.randomUUID().toString(),
            routeUuid = route.routeUuid,
            routeVersion = route.version,
            routeSha256 = route.sha256,
            startedAtMs = nowMs,
        )
        // The whole list is reread and rewritten each time; nothing is cached in memory, so the
        // file is the only state.
        write(readUnsafe() + event)
        event
    }

    suspend fun flush(): PhoneGpsUsageFlushResult = mutex.withLock {
        val events = readUnsafe().toMutableList()
        val source = api
            ?: return@withLock PhoneGpsUsageFlushResult(0, events.size, "线路使用接口未配置")
        var flushed = 0
        var failure = ""
        val iterator = events.iterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            val result = runCatching { source.submitUsage(event) }
            if (result.isFailure) {
                failure = result.exceptionOrNull()?.message ?: "线路使用事件提交失败"
                break
            }
            iterator.remove()
            flushed++
            write(events)
        }
        PhoneGpsUsageFlushResult(flushed, events.size, failure)
    }

    suspend fun pendingCount(): Int = mutex.withLock { readUnsafe().size }

    /**
     * Callers must hold the mutex. An unparsable file is renamed aside with a timestamp suffix and
     * the queue restarts empty, so its events are not resubmitted.
     */
    private suspend fun readUnsafe(): List<PhoneGpsUsageEvent> = withContext(Dispatchers.IO) {
        if (!file.baseFile.exists()) return@withContext emptyList()
        runCatching {
            PhoneGpsRouteJson.gson.fromJson<List<PhoneGpsUsageEvent>>(
                String(file.readFully(), Charsets.UTF_8),
                object : TypeToken<List<PhoneGpsUsageEvent>>() {}.type,
            ) ?: emptyList()
        }.getOrElse {
            val bad = File(file.baseFile.parentFile, "${file.baseFile.name}.corrupt-${System.currentTimeMillis()}")
            file.baseFile.renameTo(bad)
            emptyList()
        }
    }

    private suspend fun write(events: List<PhoneGpsUsageEvent>) = withContext(Dispatchers.IO) {
        val output = file.startWrite()
        try {
            output.write(PhoneGpsRouteJson.gson.toJson(events).toByteArray(Charsets.UTF_8))
            // Syncing before finishWrite makes the new content durable before it replaces the old.
            // On any error, failWrite discards the partial write and the previous file stays.
            output.fd.sync()
            file.finishWrite(output)
        } catch (e: Throwable) {
            file.failWrite(output)
            throw e
        }
    }

}

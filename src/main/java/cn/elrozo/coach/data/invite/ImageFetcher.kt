package cn.elrozo.coach.data.invite

/**
 * Downloads the raw bytes at a URL; callers decode them.
 */
interface ImageFetcher {
    suspend fun fetch(url: String): ByteArray
}

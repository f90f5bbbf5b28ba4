package cn.elrozo.coach.data.invite

/**
 * Downloads the raw bytes at a URL; callers decode them. Null means nothing could be fetched.
 */
fun interface ImageFetcher {
    fun fetch(url: String): ByteArray?
}

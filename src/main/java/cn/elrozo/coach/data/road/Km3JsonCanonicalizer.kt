/*
 * A snapshot is first rendered to JSON by Km3CollectionJson and then canonicalized. The canonical
 * text is hashed as UTF-8 bytes.
 */
package cn.elrozo.coach.data.road

import java.io.IOException
import java.security.MessageDigest

import org.erdtman.jcs.JsonCanonicalizer

/** Canonicalizes JSON with JCS and hashes the canonical form. */
object Km3JsonCanonicalizer {
    @Throws(IOException::class)
    fun canonicalize(json: String): String = JsonCanonicalizer(json).encodedString

    @Throws(IOException::class)
    fun canonicalSnapshot(snapshot: Km3CollectionSnapshot): String =
        canonicalize(Km3CollectionJson.snapshotToJson(snapshot))

    /**
     * Each byte becomes two lowercase hex digits, giving a 64-character string.
     */
    fun sha256(canonicalJson: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(canonicalJson.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}

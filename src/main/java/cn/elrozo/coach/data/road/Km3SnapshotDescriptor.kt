/*
 * Carries metadata for a snapshot file: a version number, a SHA-256 hash as text, the file name
 * and the generation time in milliseconds, each under a snake_case JSON key.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class Km3SnapshotDescriptor(
    @SerializedName("snapshot_version")
    val snapshotVersion: Int,
    @SerializedName("snapshot_sha256")
    val snapshotSha256: String,
    @SerializedName("file_name")
    val fileName: String,
    @SerializedName("generated_at_ms")
    val generatedAtMs: Long
)

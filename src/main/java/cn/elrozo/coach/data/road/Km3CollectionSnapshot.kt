/*
 * Holds one Gson-serializable snapshot of a collection group; schema kind, schema version and
 * coordinate system default to fixed values.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class Km3CollectionSnapshot(
    @SerializedName("schema_kind") val schemaKind : String = "km3_collection_v3",
    @SerializedName("schema_version") val schemaVersion : Int = 3,
    @SerializedName("root_collection_id") val rootCollectionId : String,
    @SerializedName("snapshot_version") val snapshotVersion : Int,
    @SerializedName("coord_sys") val coordSys : String = "wgs84",
    @SerializedName("raw_collections") val rawCollections : List<Km3RawCollection>,
    val annotations : Km3Annotations
)

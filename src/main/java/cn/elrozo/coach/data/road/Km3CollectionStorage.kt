/*
 * Declares persistence for collection envelopes, addressed singly by collection id or as groups by
 * root collection id, plus snapshot files tracked through descriptors.
 */
package cn.elrozo.coach.data.road

import java.io.FileNotFoundException
import java.io.IOException

interface Km3CollectionStorage {
    fun save(envelope : Km3CollectionEnvelope)

    /**
     * Besides declaring FileNotFoundException, load may also return null, so callers must handle
     * both outcomes.
     */
    @Throws(FileNotFoundException::class)
    fun load(collectionId : String) : Km3CollectionEnvelope?

    fun loadGroup(rootCollectionId : String) : List<Km3CollectionEnvelope>

    fun deleteGroup(rootCollectionId : String)

    fun scan() : Km3CollectionScan

    @Throws(IOException::class)
    fun writeSnapshot(snapshot : Km3CollectionSnapshot, generatedAtMs : Long) : Km3SnapshotDescriptor

    @Throws(IOException::class)
    fun readSnapshot(rootCollectionId : String, descriptor : Km3SnapshotDescriptor) : String?

    fun verifySnapshotDescriptors(root : Km3CollectionEnvelope) : Km3ValidationResult
}

/*
 * Stores each space's directory and file metadata as JSON records keyed by hash, and indexes them
 * by commit with empty marker objects. Inserts write the record and then its marker.
 * findByCommitId lists the markers, keeps those within a commit range and after a continuation
 * point, sorts them, and loads the records for one page. Deletes find the marker through the
 * commit id stored in the record, remove that marker, and then remove the record.
 */
package quarivia.core.space.backend.metadata.repository

import kotlinx.serialization.json.Json
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.objectstore.ObjectStore
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

/**
 * Keeps metadata records as JSON under "<space prefix>metadata/": a record at
 * "directory/<hash>" or "file/<hash>", and an empty marker of it at
 * "commit/<commitId>/directory/<hash>" or "commit/<commitId>/file/<hash>", by which the records
 * of commits are found. Every record is an object of its own, so clients that share the store
 * never overwrite each other's records.
 */
class ObjectStoreMetadataRepository(private val objectStore: ObjectStore) : MetadataRepository {
    private val objectLocator = ObjectLocator()
    private val directoryType = "directory"
    private val fileType = "file"

    /**
     * Example: space 12 gives the prefix "12/metadata/".
     */
    private fun metadataPrefix(spaceId: Int) = "${objectLocator.getSpacePrefix(spaceId)}metadata/"
    private fun recordKey(spaceId: Int, type: String, hash: String) = "${metadataPrefix(spaceId)}$type/$hash"
    /**
     * Example: file abc of commit 3 in space 12 gets the marker "12/metadata/commit/3/file/abc".
     */
    private fun markerKey(spaceId: Int, commitId: Int, type: String, hash: String) =
        "${metadataPrefix(spaceId)}commit/$commitId/$type/$hash"

    private suspend fun insertRecord(spaceId: Int, type: String, hash: String, commitId: Int, json: String) {
        // The record is written before its marker, so a marker found always has its record.
        objectStore.putObject(recordKey(spaceId, type, hash), json.encodeToByteArray())
        // Only the marker's key matters, so its content is empty.
        objectStore.putObject(markerKey(spaceId, commitId, type, hash), ByteArray(0))
    }

    /**
     * Returns null when no record exists for the hash.
     */
    private suspend fun loadRecordOrNull(spaceId: Int, type: String, hash: String): String? =
        objectStore.getObjectAsByteArrayOrNull(recordKey(spaceId, type, hash))?.decodeToString()

    override suspend fun insertDirectory(spaceId: Int, directoryMetadata: DirectoryMetadata) = insertRecord(
        spaceId, directoryType, directoryMetadata.hash, directoryMetadata.commitId,
        Json.encodeToString(DirectoryMetadata.serializer(), directoryMetadata)
    )

    override suspend fun insertFile(spaceId: Int, fileMetadata: FileMetadata) = insertRecord(
        spaceId, fileType, fileMetadata.hash, fileMetadata.commitId,
        Json.encodeToString(FileMetadata.serializer(), fileMetadata)
    )

    override suspend fun loadDirectoryOrNull(spaceId: Int, hash: String): DirectoryMetadata? =
        loadRecordOrNull(spaceId, directoryType, hash)?.let { Json.decodeFromString(DirectoryMetadata.serializer(), it) }

    override suspend fun loadFileOrNull(spaceId: Int, hash: String): FileMetadata? =
        loadRecordOrNull(spaceId, fileType, hash)?.let { Json.decodeFromString(FileMetadata.serializer(), it) }

    /**
     * The continuation token is the marker ("<commitId>/<type>/<hash>") of the last record of the
     * previous page; the next page holds the records that follow it.
     */
    override suspend fun findByCommitId(
        spaceId: Int,
        fromCommitId: Int,
        toCommitId: Int,
        continuationToken: String?,
        limit: Int
    ): FindByCommitIdResult {
        // Once this prefix is removed, each marker key splits into commit id, type and hash.
        val markerPrefix = "${metadataPrefix(spaceId)}commit/"
        // Commit ids compare as numbers, so commit 10 sorts after commit 9; as strings, "10" would
        // sort before "9".
        val order = compareBy<List<String>>({ it[0].toInt() }, { it[1] }, { it[2] })
        // The token has the same three-part shape as a split marker, so the same order can compare
        // against it.
        val after = continuationToken?.split("/")
        // The range is half-open: markers from fromCommitId up to, but not including, toCommitId.
        val markers = objectStore.listObjects(markerPrefix)
            .map { it.removePrefix(markerPrefix).split("/") }
            .filter { it[0].toInt() in fromCommitId until toCommitId }
            .filter { after == null || order.compare(it, after) > 0 }
            .sortedWith(order)
        val page = markers.take(limit)
        // Markers whose record is missing are dropped, so a page may hold fewer records than
        // limit.
        val directories = page.filter { it[1] == directoryType }.mapNotNull { loadDirectoryOrNull(spaceId, it[2]) }
        val files = page.filter { it[1] == fileType }.mapNotNull { loadFileOrNull(spaceId, it[2]) }
        // A token is only returned while markers remain beyond this page. Example: 2500 markers
        // with a limit of 1000 give tokens after the 1000th and 2000th markers, and the third page
        // of 500 returns null.
        val nextToken = if (markers.size > limit) page.last().joinToString("/") else null
        return FindByCommitIdResult(directories, files, nextToken)
    }

    override suspend fun deleteDirectory(spaceId: Int, hash: String) {
        // The marker key needs the commit id, which only the stored record holds, so the record is
        // loaded before anything is deleted. The marker goes first and the record last, so a
        // marker that is found still has its record.
        loadDirectoryOrNull(spaceId, hash)?.let {
            objectStore.deleteObject(markerKey(spaceId, it.commitId, directoryType, hash))
        }
        objectStore.deleteObject(recordKey(spaceId, directoryType, hash))
    }

    override suspend fun deleteFile(spaceId: Int, hash: String) {
        loadFileOrNull(spaceId, hash)?.let {
            objectStore.deleteObject(markerKey(spaceId, it.commitId, fileType, hash))
        }
        objectStore.deleteObject(recordKey(spaceId, fileType, hash))
    }

    override suspend fun deleteAllOfSpace(spaceId: Int) {
        // This removes records and markers alike, since both lie under the metadata prefix.
        objectStore.listObjects(metadataPrefix(spaceId)).forEach { objectStore.deleteObject(it) }
    }

    override suspend fun batchDelete(spaceId: Int, directories: List<String>, files: List<String>) {
        directories.forEach { deleteDirectory(spaceId, it) }
        files.forEach { deleteFile(spaceId, it) }
    }

    /**
     * Any object under the prefix counts, whether it is a record or a marker.
     */
    override suspend fun isDataStored(spaceId: Int): Boolean =
        objectStore.listObjects(metadataPrefix(spaceId)).isNotEmpty()

    override suspend fun batchInsert(batchInsert: MetadataBatchInsert) {
        // Records are inserted one at a time, each record before its marker. If an insert fails
        // partway, the records written before it stay stored.
        batchInsert.directories.forEach { insertDirectory(batchInsert.spaceId, it) }
        batchInsert.files.forEach { insertFile(batchInsert.spaceId, it) }
    }
}

/*
 * Defines the per-space storage contract for directory and file metadata, addressed by space id
 * and hash. Implementations supply the nullable loads, inserts, deletes, batch operations and
 * commit-range paging. The interface derives everything else from the two nullable loads: the
 * throwing loads, the presence checks and a MetadataProvider bound to one space.
 */
package quarivia.core.space.backend.metadata.repository

import quarivia.core.space.MissingMetadataException
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

interface MetadataRepository {
    suspend fun insertDirectory(spaceId: Int, directoryMetadata: DirectoryMetadata)
    suspend fun insertFile(spaceId: Int, fileMetadata: FileMetadata)
    suspend fun loadDirectoryOrNull(spaceId: Int, hash: String): DirectoryMetadata?
    suspend fun loadDirectory(spaceId: Int, hash: String): DirectoryMetadata =
        loadDirectoryOrNull(spaceId, hash) ?: throw MissingMetadataException("Directory $hash not found (space: $spaceId)")
    suspend fun loadFileOrNull(spaceId: Int, hash: String): FileMetadata?
    suspend fun loadFile(spaceId: Int, hash: String): FileMetadata =
        loadFileOrNull(spaceId, hash) ?: throw MissingMetadataException("File $hash not found (space: $spaceId)")
    /**
     * Presence is found by loading the whole record and checking it for null, so it costs as much
     * as a full load unless an implementation overrides it.
     */
    suspend fun isDirectoryPresent(spaceId: Int, hash: String): Boolean = loadDirectoryOrNull(spaceId, hash) != null
    suspend fun isFilePresent(spaceId: Int, hash: String): Boolean = loadFileOrNull(spaceId, hash) != null
    /**
     * Paged read over a range of commit ids, where continuationToken and limit control the paging
     * and the token's format is left to the implementation.
     */
    suspend fun findByCommitId(
        spaceId: Int,
        fromCommitId: Int,
        toCommitId: Int,
        continuationToken: String?,
        limit: Int
    ): FindByCommitIdResult

    suspend fun deleteDirectory(spaceId: Int, hash: String)
    suspend fun deleteFile(spaceId: Int, hash: String)
    suspend fun deleteAllOfSpace(spaceId: Int)
    /**
     * Directory hashes and file hashes come in separate lists, and both are scoped to the single
     * spaceId.
     */
    suspend fun batchDelete(spaceId: Int, directories: List<String>, files: List<String>)

    suspend fun isDataStored(spaceId: Int): Boolean
    suspend fun batchInsert(batchInsert: MetadataBatchInsert)

    /**
     * The provider captures spaceId, so callers pass only hashes. getDirectory and getFile throw
     * MissingMetadataException through loadDirectory and loadFile, while the OrNull variants
     * return null.
     */
    fun createSpaceMetadataProvider(spaceId: Int): MetadataProvider = object: MetadataProvider {
        override val spaceId = spaceId

        override suspend fun getDirectory(hash: String) = loadDirectory(spaceId, hash)
        override suspend fun getDirectoryOrNull(hash: String) = loadDirectoryOrNull(spaceId, hash)
        override suspend fun getFile(hash: String) = loadFile(spaceId, hash)
        override suspend fun getFileOrNull(hash: String) = loadFileOrNull(spaceId, hash)
    }
}

package quarivia.core.space.frontend.metadata.cache

import quarivia.core.space.MissingMetadataException
import quarivia.core.space.backend.api.Space
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

/**
 * Store space metadata.
 */
interface MetadataCache {
    /**
     * Clear cache of all metadata.
     */
    suspend fun clear()

    /**
     * Delete all metadata for a single space.
     */
    suspend fun deleteAllOfSpace(spaceId: Int)

    /**
     * Return the directory matching [hash] in the space matching [spaceId].
     *
     * @throws MissingMetadataException if did not find the directory
     */
    suspend fun getDirectory(spaceId: Int, hash: String): DirectoryMetadata {
        return getDirectoryOrNull(spaceId, hash)
            ?: throw MissingMetadataException("Directory $hash missing in cache (space $spaceId)")
    }

    /**
     * Returns null when the directory is absent; getDirectory builds its throwing variant on top
     * of this.
     */
    suspend fun getDirectoryOrNull(spaceId: Int, hash: String): DirectoryMetadata?

    /**
     * Get file metadata matching [hash] in the space matching [spaceId].
     *
     * @throws MissingMetadataException if did not find the file
     */
    suspend fun getFile(spaceId: Int, hash: String): FileMetadata {
        return getFileOrNull(spaceId, hash)
            ?: throw MissingMetadataException("File $hash missing in cache (space $spaceId)")
    }

    /**
     * Returns null when the file is absent; getFile builds its throwing variant on top of this.
     */
    suspend fun getFileOrNull(spaceId: Int, hash: String): FileMetadata?

    suspend fun getLastFetchedSpace(spaceId: Int): Space {
        // Unlike the directory and file getters, a missing space raises a plain Exception rather
        // than MissingMetadataException, so callers catching only that type will not see it.
        return getLastFetchedSpaceOrNull(spaceId) ?: throw Exception("Space $spaceId missing in cache")
    }

    suspend fun getLastFetchedSpaceOrNull(spaceId: Int): Space?

    /**
     * Set a new last fetched space state.
     */
    suspend fun setLastFetchedSpace(space: Space)

    /**
     * Remove the last fetched space from the cache.
     */
    suspend fun removeLastFetchedSpace(spaceId: Int)

    /**
     * Store the [dirs] and [files] metadata in the cache for the space matching [spaceId].
     */
    suspend fun storeMetadata(spaceId: Int, dirs: List<DirectoryMetadata>, files: List<FileMetadata>)

    /**
     * Create a metadata provider for a space to use on the frontend.
     */
    fun createSpaceMetadataProvider(spaceId: Int, rootDir: DirectoryMetadata): MetadataProvider {
        // The returned provider holds no copy of the metadata; every lookup is forwarded to this
        // cache with the captured spaceId, so later stores or deletes show through it. rootDir is
        // not used by this default.
        return object : MetadataProvider {
            override val spaceId = spaceId
            override suspend fun getDirectoryOrNull(hash: String): DirectoryMetadata? {
                // Qualified with this@MetadataCache so the call reaches the cache's two-argument
                // lookup instead of recursing into the provider's own method.
                return this@MetadataCache.getDirectoryOrNull(spaceId, hash)
            }
            override suspend fun getFileOrNull(hash: String): FileMetadata? {
                return this@MetadataCache.getFileOrNull(spaceId, hash)
            }
        }
    }
}

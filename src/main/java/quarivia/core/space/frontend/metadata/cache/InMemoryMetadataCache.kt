/*
 * Keeps directory and file metadata in maps keyed first by space id and then by record hash, and
 * keeps the last fetched Space per space id. storeMetadata fills the maps, the get methods read
 * them, and the delete and clear methods empty them.
 */
package quarivia.core.space.frontend.metadata.cache

import java.util.concurrent.ConcurrentHashMap
import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

/**
 * A [MetadataCache] that holds the metadata in memory, for the life of the process.
 */
class InMemoryMetadataCache : MetadataCache {
    private val directories = ConcurrentHashMap<Int, MutableMap<String, DirectoryMetadata>>()
    private val files = ConcurrentHashMap<Int, MutableMap<String, FileMetadata>>()
    private val lastFetchedSpaces = ConcurrentHashMap<Int, Space>()

    override suspend fun clear() {
        directories.clear()
        files.clear()
        lastFetchedSpaces.clear()
    }

    /**
     * Leaves the last fetched space in place; only clear or removeLastFetchedSpace drop it.
     */
    override suspend fun deleteAllOfSpace(spaceId: Int) {
        directories.remove(spaceId)
        files.remove(spaceId)
    }

    override suspend fun getDirectoryOrNull(spaceId: Int, hash: String) = directories[spaceId]?.get(hash)

    override suspend fun getFileOrNull(spaceId: Int, hash: String) = files[spaceId]?.get(hash)

    override suspend fun getLastFetchedSpaceOrNull(spaceId: Int) = lastFetchedSpaces[spaceId]

    override suspend fun setLastFetchedSpace(space: Space) {
        lastFetchedSpaces[space.id] = space
    }

    override suspend fun removeLastFetchedSpace(spaceId: Int) {
        lastFetchedSpaces.remove(spaceId)
    }

    override suspend fun storeMetadata(spaceId: Int, dirs: List<DirectoryMetadata>, files: List<FileMetadata>) {
        // getOrPut on a ConcurrentHashMap keeps a single inner map even when two first stores of a
        // space race. putAll replaces any record already stored under the same hash.
        directories.getOrPut(spaceId) { ConcurrentHashMap() }.putAll(dirs.associateBy { it.hash })
        this.files.getOrPut(spaceId) { ConcurrentHashMap() }.putAll(files.associateBy { it.hash })
    }
}

/*
 * Stores Space records through the generic CrudRepository and adds space-specific lookups and
 * updates. insertSpace builds a new Space from a root directory's spaceConfig and running totals,
 * then inserts it. updateSpace takes the current root hash and deltas for the totals. getFieldMap
 * exposes each Space property by name for the generic repository.
 */
package quarivia.core.space.backend.metadata.repository

import quarivia.core.repository.CrudRepository
import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.NotFoundException

interface SpaceRepository : CrudRepository<Space> {
    suspend fun insertSpace(
        userId: Int,
        rootDirectory: DirectoryMetadata,
        name: String?,
        filesTotal: Int,
        directoriesTotal: Int,
        contentSizeTotal: Long,
    ): Space {
        // Only a root directory carries spaceConfig. Any other directory is rejected here, before
        // loadNextId is called.
        val spaceConfig = rootDirectory.spaceConfig ?: throw InvalidArgumentException("Not a root dir")
        val space = Space(
            id = loadNextId(),
            userId = userId,
            encrypted = spaceConfig.encrypted,
            versioned = spaceConfig.versioned,
            rootDirectoryHash = rootDirectory.hash,
            commitId = rootDirectory.commitId,
            latestAttestedCommitId = null,
            name = name,
            filesTotal = filesTotal,
            directoriesTotal = directoriesTotal,
            contentSizeTotal = contentSizeTotal,
        )

        insert(space)

        // Returns the locally built object rather than re-reading the stored row.
        return space
    }
    suspend fun deleteSpace(spaceId: Int)
    suspend fun loadSpaceOrNull(spaceId: Int): Space?

    suspend fun loadSpace(spaceId: Int): Space =
        loadSpaceOrNull(spaceId) ?: throw NotFoundException("Space $spaceId not found")

    suspend fun findSpacesByUserId(userId: Int): List<Space>
    /**
     * The nullable result covers a user with no space of that name.
     */
    suspend fun findSpaceByUserIdAndName(userId: Int, name: String): Space?

    suspend fun updateSpace(
        spaceId: Int,
        currentRootDirectoryHash: String,
        newRootDirectory: DirectoryMetadata,
        filesDelta: Int,
        directoriesDelta: Int,
        contentSizeDelta: Long,
    ): Space?
    suspend fun updateLatestAttestedCommitId(spaceId: Int, latestAttestedCommitId: Int)

    /**
     * Keys match the Space property names, and each value is that property's getter.
     */
    override fun getFieldMap(): Map<String, (Space) -> Any?> = mapOf(
        "id" to Space::id,
        "userId" to Space::userId,
        "encrypted" to Space::encrypted,
        "versioned" to Space::versioned,
        "rootDirectoryHash" to Space::rootDirectoryHash,
        "commitId" to Space::commitId,
        "latestAttestedCommitId" to Space::latestAttestedCommitId,
        "name" to Space::name,
        "filesTotal" to Space::filesTotal,
        "directoriesTotal" to Space::directoriesTotal,
        "contentSizeTotal" to Space::contentSizeTotal,
    )
}

package quarivia.core.space.frontend

import java.security.SecureRandom
import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.metadata.repository.MetadataRepository
import quarivia.core.space.backend.metadata.repository.SpaceRepository
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.frontend.metadata.cache.MetadataCache
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.SpaceConfig
import quarivia.core.util.toHex

/**
 * Creates spaces and starts transactions on them. Reads go through the [metadataCache], which
 * is brought up to the space's latest commit when a transaction starts.
 */
class SpaceFrontendService(
    internal val spaceRepository: SpaceRepository,
    internal val metadataRepository: MetadataRepository,
    internal val contentBackend: SpaceContentBackend,
    internal val metadataCache: MetadataCache,
    private val spaceKeyStore: SpaceKeyStore,
) {
    private val log = PicologLogger.create("quarivia.core.space.frontend.SpaceFrontendService")
    private val random = SecureRandom()

    /**
     * Creates a space with an empty root directory at commit 0. An encrypted space gets a new key,
     * which is the first key of the space, so its id is known before the space id is.
     */
    suspend fun createSpace(userId: Int, name: String, encrypted: Boolean, versioned: Boolean): Space {
        // The key store must return this id for the space's first key, which the check below
        // ensures.
        val firstKeyId = 1
        // 16 random bytes become 32 hex characters. This salt feeds every content hash of the
        // space.
        val salt = ByteArray(16).also { random.nextBytes(it) }.toHex()
        val spaceConfig = SpaceConfig(name, encrypted, versioned, salt, if (encrypted) firstKeyId else null)
        val root = DirectoryMetadata.create("", 0, emptyList(), emptyList(), spaceConfig)

        val space = spaceRepository.insertSpace(userId, root, name, 0, 1, 0)
        if (encrypted) {
            // A different key id throws IllegalStateException. The space row is already inserted
            // by then.
            check(spaceKeyStore.createKey(space.id).id == firstKeyId)
        }
        metadataRepository.insertDirectory(space.id, root)
        log.info("Created space ${space.id} '$name'")
        return space
    }

    suspend fun startTransaction(spaceId: Int): SpaceTransaction {
        val space = spaceRepository.loadSpace(spaceId)
        // Metadata is fetched before the root is read from the cache, because the root hash
        // belongs to the latest commit.
        fetchMetadata(space)
        return SpaceTransaction(this, space, metadataCache.getDirectory(spaceId, space.rootDirectoryHash))
    }

    /**
     * Fetches into the cache the metadata of the commits after the last fetched space, up to
     * [space]'s commit.
     */
    private suspend fun fetchMetadata(space: Space) {
        // For example, if the cache last fetched commit 4 and the space is at commit 7, commits 5
        // to 7 are fetched. With nothing fetched yet, the fetch starts at 0.
        val fromCommitId = metadataCache.getLastFetchedSpaceOrNull(space.id)?.let { it.commitId + 1 } ?: 0
        var continuationToken: String? = null
        // Nothing is fetched when the cache already holds the space's commit.
        if (fromCommitId <= space.commitId) {
            do {
                val result = metadataRepository.findByCommitId(
                    space.id, fromCommitId, space.commitId + 1, continuationToken, 1000
                )
                metadataCache.storeMetadata(space.id, result.directories, result.files)
                continuationToken = result.continuationToken
            } while (continuationToken != null)
        }
        // This is recorded even when nothing was fetched, so the next fetch starts after this
        // commit.
        metadataCache.setLastFetchedSpace(space)
    }

    suspend fun cleanCache(spaceId: Int) {
        metadataCache.deleteAllOfSpace(spaceId)
        // Once the mark is removed, the next transaction fetches again from commit 0.
        metadataCache.removeLastFetchedSpace(spaceId)
    }
}

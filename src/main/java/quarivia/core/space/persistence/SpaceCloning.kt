/*
 * Clones a versioned space into a new space up to a commit by copying its metadata rows, content
 * objects, key objects and attestations, then inserting a new space record built from the copy's
 * totals. cloneSpace validates the request, reserves the destination id and delegates to copyData.
 * copyData runs the key copy and the attestation copy next to a paged metadata copy that starts
 * one content copy per file row. The new record is inserted only after every one of those
 * coroutines has finished, because the coroutine scopes wait for all children.
 */
package quarivia.core.space.persistence

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

import quarivia.core.logging.PicologLogger
import quarivia.core.notary.backend.repository.AttestationRepository
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.objectstore.ObjectStore
import quarivia.core.space.backend.api.CloneSpaceRequest
import quarivia.core.space.backend.api.CloneSpaceResponse
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.metadata.repository.MetadataBatchInsert
import quarivia.core.space.backend.metadata.repository.MetadataRepository
import quarivia.core.space.backend.metadata.repository.SpaceRepository
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.util.error.InvalidArgumentException

class SpaceCloning(
    private val attestationRepository: AttestationRepository,
    val blobStore: ObjectStore,
    val metadataRepository: MetadataRepository,
    private val spaceRepository: SpaceRepository
) {

    val log = PicologLogger.create("quarivia.core.space.persistence.SpaceCloningService")
    val objectLocator = ObjectLocator()

    suspend fun cloneSpace(request: CloneSpaceRequest): CloneSpaceResponse {
        log.debug("Cloning space ${request.spaceId} up to commit ID ${request.toCommitId}")
        val srcSpace = spaceRepository.loadSpace(request.spaceId)

        // sanity check
        if (request.toCommitId > srcSpace.commitId + 1) {
            // Reached when toCommitId is more than one past the source's commitId: with commitId
            // 7, a toCommitId of 8 passes and 9 lands here.
            throw InvalidArgumentException("toCommitId is invalid")
        }
        if (!srcSpace.versioned) {
            throw InvalidArgumentException("Cloning of unversioned space is not supported")
        }

        // The destination id is taken before copying, because every copied row, object key and
        // attestation is written under it.
        val destSpaceId = spaceRepository.loadNextId()
        val destName = "Clone of space ${srcSpace.id} (created ${Clock.System.now()})"
        val copyMetadataResult = copyData(srcSpace.id, destSpaceId, request.toCommitId)
        // The head commit comes from the copied root directory, and latestAttestedCommitId is
        // capped to it, so 12 with a root at commit 9 becomes 9, and null stays null.
        val destSpace = Space(
            destSpaceId,
            userId = srcSpace.userId,
            encrypted = srcSpace.encrypted,
            versioned = srcSpace.versioned,
            commitId = copyMetadataResult.rootDir.commitId,
            latestAttestedCommitId = srcSpace.latestAttestedCommitId?.let { min(it, copyMetadataResult.rootDir.commitId) },
            name = destName,
            rootDirectoryHash = copyMetadataResult.rootDir.hash,
            filesTotal = copyMetadataResult.filesTotal,
            directoriesTotal = copyMetadataResult.directoriesTotal,
            contentSizeTotal = copyMetadataResult.contentSizeTotal
        )

        // Inserted last, so a failed copy leaves no space record, though rows and objects already
        // copied stay in place.
        spaceRepository.insert(destSpace)
        log.info("Space ${request.spaceId} cloned to as new space ${destSpace.id} up to commit ID ${request.toCommitId}")
        return CloneSpaceResponse(destSpace)
    }

    private suspend fun copyData(srcSpaceId: Int, destSpaceId: Int, toCommitId: Int): CopyResult {
        // coroutineScope waits for both launched jobs, and a failure in any child cancels the rest
        // and rethrows here.
        return coroutineScope {
            launch {
                copyKeys(srcSpaceId, destSpaceId)
            }
            launch {
                copySpaceAttestations(srcSpaceId, destSpaceId, toCommitId)
            }
            // At most 10 coroutines run at once on this view of Default, which throttles the
            // per-file content copies.
            val dispatcher = Dispatchers.Default.limitedParallelism(10)

            withContext(dispatcher) {
                var continuationToken: String? = null
                var rootDir: DirectoryMetadata? = null
                var filesTotal = 0
                var directoriesTotal = 0
                var contentSizeTotal = 0L
                // Pages are fetched until the repository returns a null continuation token, and
                // each page is inserted before its content copies start.
                do {
                    val findResult = metadataRepository.findByCommitId(
                        srcSpaceId, 0, toCommitId, continuationToken,
                        1000
                    )
                    metadataRepository.batchInsert(
                        MetadataBatchInsert(
                            destSpaceId,
                            findResult.directories,
                            findResult.files
                        )
                    )
                    continuationToken = findResult.continuationToken
                    findResult.files.forEach {
                        // Each copy is a child of the withContext scope, so withContext returns
                        // only after every content object of every page is copied.
                        launch {
                            log.debug("Copying content object ${it.contentHash}")
                            blobStore.copyObjectFrom(
                                blobStore,
                                objectLocator.getContentKey(srcSpaceId, it),
                                objectLocator.getContentKey(destSpaceId, it)
                            )
                        }
                    }
                    // The first match is kept across pages: with toCommitId 10 the root is a
                    // directory of commit 9 that has a spaceConfig.
                    rootDir = rootDir ?: findResult.directories.firstOrNull {
                        it.commitId == toCommitId - 1 && it.spaceConfig != null
                    }
                    // Totals count every returned row, summing file sizes into a Long.
                    filesTotal += findResult.files.size
                    directoriesTotal += findResult.directories.size
                    contentSizeTotal += findResult.files.sumOf { it.size }
                } while (continuationToken != null)
                // Fails the whole clone, cancelling running copies, when no page held the root of
                // commit toCommitId - 1.
                CopyResult(
                    rootDir ?: throw IllegalStateException("Could not find root directory of commit ${toCommitId - 1}"),
                    filesTotal,
                    directoriesTotal,
                    contentSizeTotal
                )
            }
        }
    }

    internal suspend fun copyKeys(srcSpaceId: Int, destSpaceId: Int) {
        log.debug("Copying keys")
        // Every object under the source space's key/ prefix is copied to the same relative path
        // under the destination prefix.
        blobStore.copyRecursive(
            "${objectLocator.getSpacePrefix(srcSpaceId)}key/",
            "${objectLocator.getSpacePrefix(destSpaceId)}key/"
        )
        log.debug("Copying keys completed")
    }

    /**
     * Every source attestation that starts before toCommitId is copied, and its end is capped at
     * toCommitId. Example: an attestation over 3..12 cloned with toCommitId 9 becomes 3..9, and one
     * over 9..12 is not copied.
     */
    internal suspend fun copySpaceAttestations(srcSpaceId: Int, destSpaceId: Int, toCommitId: Int) {
        log.debug("Copying space attestations")
        attestationRepository.findSpaceAttestations(srcSpaceId).filter { it.fromCommitId < toCommitId }.forEach {
            attestationRepository.insertSpaceAttestation(
                destSpaceId, it.attestationId, it.fromCommitId, min(toCommitId, it.toCommitId)
            )
        }
        log.debug("Copying space attestations completed")
    }

    /**
     * Root directory of the cloned head commit plus the counts and byte total gathered over all
     * pages, used to fill the new space record.
     */
    data class CopyResult(
        val rootDir: DirectoryMetadata,
        val filesTotal: Int,
        val directoriesTotal: Int,
        val contentSizeTotal: Long
    )
}

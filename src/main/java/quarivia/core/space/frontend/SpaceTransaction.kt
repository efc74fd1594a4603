package quarivia.core.space.frontend

import java.nio.file.Files
import java.nio.file.Path
import java.util.ConcurrentModificationException
import kotlinx.coroutines.flow.Flow
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.backend.metadata.repository.MetadataBatchInsert
import quarivia.core.space.content.readAsFlow
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SpaceConfig
import quarivia.ocas.JvmContentHashGenerator

/**
 * A view of a space at one root, started by [SpaceFrontendService.startTransaction]. Paths are
 * relative to the space's root, with "/" as separator. A commit moves the transaction to the new
 * root.
 */
class SpaceTransaction internal constructor(
    private val service: SpaceFrontendService,
    space: Space,
    rootDirectory: DirectoryMetadata,
) {
    var space = space
        private set
    var rootDirectory = rootDirectory
        private set
    /**
     * Only the root directory carries the space config. A root without one throws
     * IllegalStateException.
     */
    val spaceConfig: SpaceConfig get() = checkNotNull(rootDirectory.spaceConfig)

    private val metadataProvider = service.metadataCache.createSpaceMetadataProvider(space.id, rootDirectory)

    suspend fun getDirectory(hash: String) = metadataProvider.getDirectory(hash)
    suspend fun getFile(hash: String) = metadataProvider.getFile(hash)

    /**
     * The directory at [path]; "" is the root.
     */
    suspend fun findDirectoryByPathOrNull(path: String): DirectoryMetadata? {
        var directory = rootDirectory
        // Empty segments are dropped, so "/a//b/" finds the same directory as "a/b".
        for (name in path.split("/").filter { it.isNotEmpty() }) {
            directory = directory.directories.map { getDirectory(it) }.find { it.name == name } ?: return null
        }
        return directory
    }

    suspend fun findFileByPathOrNull(path: String): FileMetadata? {
        // For example, "a/b.txt" looks for "b.txt" in directory "a". A path without "/" looks in
        // the root.
        val directory = findDirectoryByPathOrNull(path.substringBeforeLast("/", "")) ?: return null
        // Every file of the directory is loaded to compare names, and the first match wins.
        return directory.files.map { getFile(it) }.find { it.name == path.substringAfterLast("/") }
    }

    /**
     * Uploads the content of [localFile], unless it is uploaded already, and returns the metadata
     * of a file named [name] with that content, for [commit]. Content of an encrypted space is
     * uploaded with the space's key id.
     */
    suspend fun uploadContent(localFile: Path, name: String): FileMetadata {
        val backend = service.contentBackend
        // The hash is salted per space, so equal content gets different hashes in spaces with
        // different salts.
        val contentHash = JvmContentHashGenerator.computeFileHash(localFile, spaceConfig.salt)
        val keyId = if (space.encrypted) spaceConfig.keyId else null
        // Content already stored under this key id and hash is not uploaded again.
        if (!backend.isContentUploaded(space.id, keyId, contentHash)) {
            backend.uploadContent(space.id, keyId, contentHash, localFile.readAsFlow(backend.defaultChunkSize)) {}
        }
        // The commit id is the next one, but commit makes a fresh record anyway.
        return FileMetadata.create(name, space.commitId + 1, contentHash, Files.size(localFile), keyId)
    }

    suspend fun downloadContent(file: FileMetadata): Flow<ByteArray> =
        service.contentBackend.downloadContent(space.id, file)

    /**
     * Commits [changes] as one new commit: each path to the metadata of its new file (named and
     * numbered anew for the commit), or to null to delete it. Directories left empty are dropped.
     *
     * @throws ConcurrentSpaceModificationException if the space was moved from this transaction's
     *      root meanwhile; none of the commit's metadata stays stored then.
     */
    suspend fun commit(changes: Map<String, FileMetadata?>): Space {
        // An empty change set creates no commit and returns the current space.
        if (changes.isEmpty()) {
            return space
        }
        val commitId = space.commitId + 1
        val newDirectories = mutableListOf<DirectoryMetadata>()
        val newFiles = mutableListOf<FileMetadata>()
        var filesDelta = 0
        var directoriesDelta = 0
        var contentSizeDelta = 0L

        suspend fun build(directory: DirectoryMetadata?, name: String, changes: Map<String, FileMetadata?>, isRoot: Boolean): DirectoryMetadata? {
            // Sorted maps list children by name, so the record does not depend on the order of the
            // changes.
            val files = directory?.files.orEmpty().map { getFile(it) }.associateByTo(sortedMapOf()) { it.name }
            val subdirectories = directory?.directories.orEmpty().map { getDirectory(it) }.associateByTo(sortedMapOf()) { it.name }

            // Only the keys without "/" name files directly in this directory.
            for ((fileName, file) in changes.filterKeys { '/' !in it }) {
                // Replacing or deleting a file first takes back its count and size. Deleting a
                // name that is not there changes nothing.
                files.remove(fileName)?.let {
                    filesDelta--
                    contentSizeDelta -= it.size
                }
                if (file != null) {
                    // Every changed file gets a new record for this commit, even when its content
                    // is unchanged.
                    val record = FileMetadata.create(fileName, commitId, file.contentHash, file.size, file.keyId)
                    files[fileName] = record
                    newFiles += record
                    filesDelta++
                    contentSizeDelta += record.size
                }
            }
            val subdirectoryChanges = changes.filterKeys { '/' in it }.entries
                .groupBy({ it.key.substringBefore('/') }, { it.key.substringAfter('/') to it.value })
            for ((subdirectoryName, subChanges) in subdirectoryChanges) {
                val old = subdirectories.remove(subdirectoryName)
                // When old is null the subdirectory is new, and it is built from its changes
                // alone.
                val new = build(old, subdirectoryName, subChanges.toMap(), false)
                if (new != null) {
                    subdirectories[subdirectoryName] = new
                }
                // This adds 1 for a created directory, subtracts 1 for a dropped one, and leaves a
                // rebuilt one unchanged.
                directoriesDelta += (if (new != null) 1 else 0) - (if (old != null) 1 else 0)
            }

            // An emptied subdirectory is dropped, but the root is kept even when empty.
            if (!isRoot && files.isEmpty() && subdirectories.isEmpty()) {
                return null
            }
            val record = DirectoryMetadata.create(
                name, commitId, subdirectories.values.map { it.hash }, files.values.map { it.hash },
                if (isRoot) spaceConfig.copy(name = space.name) else null
            )
            // Children are appended before their parent, so the root comes last.
            newDirectories += record
            return record
        }

        // The root is never dropped, so this check cannot fail.
        val newRoot = checkNotNull(build(rootDirectory, rootDirectory.name, changes, true))
        // Records are stored before the space moves to the new root, so the new root never lacks
        // its records.
        service.metadataRepository.batchInsert(MetadataBatchInsert(space.id, newDirectories, newFiles))
        val newSpace = try {
            // The update is given the old root hash, and a space moved from that root raises
            // ConcurrentModificationException.
            checkNotNull(service.spaceRepository.updateSpace(
                space.id, space.rootDirectoryHash, newRoot, filesDelta, directoriesDelta, contentSizeDelta
            ))
        } catch (e: ConcurrentModificationException) {
            // The records just stored are removed so that none of the failed commit remains.
            service.metadataRepository.batchDelete(space.id, newDirectories.map { it.hash }, newFiles.map { it.hash })
            throw ConcurrentSpaceModificationException("Space ${space.id} was modified concurrently", e)
        }

        // The cache held every commit up to this transaction's, so it now holds the new one too.
        service.metadataCache.storeMetadata(space.id, newDirectories, newFiles)
        service.metadataCache.setLastFetchedSpace(newSpace)
        // The transaction moves to the new root only after the update succeeded.
        space = newSpace
        rootDirectory = newRoot
        return newSpace
    }
}

package quarivia.sync.syncconnection

import java.nio.file.Files
import java.nio.file.StandardCopyOption
import quarivia.core.space.frontend.SpaceTransaction
import quarivia.core.space.frontend.metadata.assembly.FileAttributes
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.NotFoundException
import quarivia.sync.SyncEngineAction
import quarivia.sync.SyncEngineEvent
import quarivia.sync.filestate.FileStateStore
import quarivia.sync.io.PlatformFileManager
import quarivia.sync.localwatch.FileChange
import quarivia.sync.localwatch.FileChangeType

/**
 * The operations of one sync pass of [syncConnection], through the transaction [tx]. Paths are
 * relative to the local folder and to the connection's directory in the space, with "/" as
 * separator. After each upload, download, move or deletion the [fileStateStore] holds the file's
 * metadata hash, content hash and local attributes.
 */
class SyncConnectionOperations(
    private val clientName: String,
    private val eventHandler: (SyncEngineEvent) -> Unit,
    private val fileStateStore: FileStateStore,
    private val syncConnection: SyncConnection,
    val tx: SpaceTransaction,
    private val performSync: suspend () -> Unit,
) {
    val spaceConfig get() = tx.spaceConfig

    /**
     * With spaceDir "docs", "a/b.txt" becomes "docs/a/b.txt". At the root ("") the path is
     * unchanged.
     */
    private fun spacePath(path: String) =
        if (syncConnection.spaceDir.isEmpty()) path else "${syncConnection.spaceDir}/$path"

    private fun localPath(path: String) = syncConnection.localDir.resolve(path)

    /**
     * Throws NotFoundException rather than returning null when the connection's directory is
     * missing.
     */
    suspend fun getBaseDirectory(): DirectoryMetadata = tx.findDirectoryByPathOrNull(syncConnection.spaceDir)
        ?: throw NotFoundException("Directory '${syncConnection.spaceDir}' not found in space ${syncConnection.spaceId}")

    suspend fun findFileByPathOrNull(path: String): FileMetadata? = tx.findFileByPathOrNull(spacePath(path))

    /**
     * The files that differ between the base directories [fromHash] and [toHash]: PUT where the
     * file is in [toHash], DELETE where it is gone.
     */
    suspend fun getFileChanges(fromHash: String, toHash: String): List<FileChange> = getFileChanges(fromHash, toHash, "")

    private suspend fun getFileChanges(fromHash: String?, toHash: String?, prefix: String): List<FileChange> {
        // Records are content-addressed, so equal hashes mean identical subtrees and nothing below
        // needs reading. A null hash stands for a side where the directory is absent.
        if (fromHash == toHash) {
            return emptyList()
        }
        val from = fromHash?.let { tx.getDirectory(it) }
        val to = toHash?.let { tx.getDirectory(it) }
        // Files are compared by metadata hash, which covers commitId. A file whose record changed
        // only in commitId is still reported as PUT.
        val fromFiles = from?.files.orEmpty().map { tx.getFile(it) }.associate { it.name to it.hash }
        val toFiles = to?.files.orEmpty().map { tx.getFile(it) }.associate { it.name to it.hash }
        val fromDirectories = from?.directories.orEmpty().map { tx.getDirectory(it) }.associate { it.name to it.hash }
        val toDirectories = to?.directories.orEmpty().map { tx.getDirectory(it) }.associate { it.name to it.hash }

        return (fromFiles.keys + toFiles.keys).filter { fromFiles[it] != toFiles[it] }
            .map { FileChange(prefix + it, if (it in toFiles) FileChangeType.PUT else FileChangeType.DELETE) } +
            (fromDirectories.keys + toDirectories.keys).flatMap {
                // A directory on one side only gives a change for each file under it: dropping "a"
                // with x.txt gives DELETE "a/x.txt".
                getFileChanges(fromDirectories[it], toDirectories[it], "$prefix$it/")
            }
    }

    suspend fun uploadFile(path: String) {
        val localFile = localPath(path)
        // Attributes are read before the upload, so a change made while uploading will not match
        // the stored state.
        val attributes = PlatformFileManager.getInstance().readFileSummary(localFile)
        tx.commit(mapOf(spacePath(path) to tx.uploadContent(localFile, localFile.fileName.toString())))
        // The state is read back after the commit to store the metadata hash the commit gave the
        // file.
        storeFileState(path, attributes)
        eventHandler(SyncEngineEvent(SyncEngineAction.UPLOADED, path))
    }

    /**
     * Makes the local file match the remote one: downloads it, or deletes it where the remote file
     * is gone.
     */
    suspend fun downloadFile(path: String) {
        val localFile = localPath(path)
        val file = findFileByPathOrNull(path)
        // The remote file is gone, so the local file and its state go too. A missing local file is
        // not an error.
        if (file == null) {
            Files.deleteIfExists(localFile)
            fileStateStore.delete(path)
            eventHandler(SyncEngineEvent(SyncEngineAction.DELETED_LOCAL, path))
            return
        }

        // Writing to a temp file first means the local file is replaced only by a complete
        // download.
        val temp = Files.createTempFile("download", ".part")
        try {
            Files.newOutputStream(temp).use { output -> tx.downloadContent(file).collect { output.write(it) } }
            // Creates any missing parent folders of a nested path.
            Files.createDirectories(localFile.parent)
            Files.move(temp, localFile, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp file is gone and this does nothing. After a failed
            // download it removes the partial file.
            Files.deleteIfExists(temp)
        }
        // Attributes are read after the move, so the stored state matches the file as written.
        fileStateStore.insertOrUpdate(path, file.hash, file.contentHash, PlatformFileManager.getInstance().readFileSummary(localFile))
        eventHandler(SyncEngineEvent(SyncEngineAction.DOWNLOADED, path))
    }

    suspend fun uploadFileDeletion(path: String) {
        // Commits only when there is something remote to delete. The local state and the event
        // follow either way.
        if (findFileByPathOrNull(path) != null) {
            tx.commit(mapOf(spacePath(path) to null))
        }
        fileStateStore.delete(path)
        eventHandler(SyncEngineEvent(SyncEngineAction.DELETED_REMOTE, path))
    }

    /**
     * Moves the remote file at [sourcePath] to [destinationPath], where the local file now is; the
     * caller reports the move. Where the remote file is gone, the local one is uploaded instead.
     */
    suspend fun remoteMoveFile(sourcePath: String, destinationPath: String) {
        val file = findFileByPathOrNull(sourcePath)
        if (file == null) {
            uploadFile(destinationPath)
        } else {
            val attributes = PlatformFileManager.getInstance().readFileSummary(localPath(destinationPath))
            // One commit removes the source and puts the same record at the destination, so no
            // content is uploaded again.
            tx.commit(mapOf(spacePath(sourcePath) to null, spacePath(destinationPath) to file))
            storeFileState(destinationPath, attributes)
        }
        // The source's state is dropped on both branches.
        fileStateStore.delete(sourcePath)
    }

    private suspend fun storeFileState(path: String, attributes: FileAttributes) {
        // The file was just committed at this path; if it is not found, this throws
        // IllegalStateException.
        val file = checkNotNull(findFileByPathOrNull(path))
        fileStateStore.insertOrUpdate(path, file.hash, file.contentHash, attributes)
    }
}

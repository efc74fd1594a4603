package quarivia.sync.filestate

import org.jetbrains.exposed.sql.Table
import quarivia.core.space.frontend.metadata.assembly.FileAttributes

/**
 * The state of a synced file: the hash of its metadata in the space, its content hash and the
 * attributes of the local file, as they were when it was last uploaded or downloaded.
 */
data class FileState(
    val syncConnectionId: Int,
    val directory: String,
    val filename: String,
    val metadata: String,
    val contentHash: String,
    val attributes: FileAttributes,
)

/**
 * The file states of a sync connection, by path relative to its local folder.
 */
interface FileStateStore {
    /**
     * Paths are "/"-separated and relative to the local folder, as LocalWatch builds them.
     */
    fun delete(path: String)
    fun deleteAll()
    fun find(path: String): FileState?
    fun findAllDirectories(): List<String>
    fun findFilesByDirectory(dirPath: String, deep: Boolean): List<FileState>
    /**
     * fileHash is the hash of the file's metadata record in the space, stored as
     * FileState.metadata.
     */
    fun insertOrUpdate(path: String, fileHash: String, contentHash: String, fileAttributes: FileAttributes)
}

/**
 * One row per synced file. FileAttributes is stored flat in the last four columns.
 */
object FileStateTable : Table("file_state") {
    val syncConnectionId = integer("sync_connection_id")
    /**
     * "" for a file directly in the local folder, as LocalWatch reads it back.
     */
    val directory = text("directory")
    val filename = text("filename")
    val metadata = text("metadata")
    val contentHash = text("content_hash")
    val lastModifiedTime = long("last_modified_time")
    val size = long("size")
    val executable = bool("executable")
    val writable = bool("writable")

    init {
        // At most one state per file path within a sync connection.
        uniqueIndex(syncConnectionId, directory, filename)
    }
}

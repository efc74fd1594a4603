/*
 * Keeps per-file sync state in a relational table through Exposed, and every read, write and
 * delete is filtered to the sync connection id given at construction. Paths are split by parsePath
 * into a directory and filename pair, and rows are matched on connection, directory and filename
 * together. insertOrUpdate first tries an ignoring insert and updates the matching row only when
 * that insert reports it was ignored. Reads turn rows back into FileState objects through
 * toFileState, and each public operation runs inside its own db.transaction block.
 */
package quarivia.sync.filestate

import org.jetbrains.exposed.sql.LikePattern
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.like
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insertIgnore
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import quarivia.context.Database
import quarivia.core.space.frontend.metadata.assembly.FileAttributes

/**
 * syncConnectionId is fixed per instance, so one store only ever reads or changes the rows of a
 * single connection.
 */
class RdsFileStateStore(
    val db: Database,
    private val syncConnectionId: Int
) : FileStateStore {
    override fun delete(path: String) {
        val (dir, filename) = parsePath(path)
        db.transaction {
            // Inside deleteWhere the lambda receiver is the table, so an unqualified
            // syncConnectionId would name the column; the this@ label selects the constructor
            // value instead.
            FileStateTable.deleteWhere {
                (FileStateTable.syncConnectionId eq this@RdsFileStateStore.syncConnectionId) and
                        (directory eq dir) and
                        (FileStateTable.filename eq filename)
            }
        }
    }

    /**
     * Only rows of this connection are removed; rows of other connections stay in the table.
     */
    override fun deleteAll() {
        return db.transaction {
            FileStateTable.deleteWhere {
                FileStateTable.syncConnectionId eq this@RdsFileStateStore.syncConnectionId
            }
        }
    }


    /**
     * Returns null when no row matches; if several rows match, firstOrNull keeps just the first
     * one returned.
     */
    override fun find(path: String): FileState? {
        val (dir, filename) = parsePath(path)
        return db.transaction {
            FileStateTable.selectAll().where {
                (FileStateTable.syncConnectionId eq syncConnectionId) and
                        (FileStateTable.directory eq dir) and
                        (FileStateTable.filename eq filename)
            }.firstOrNull()?.let { toFileState(it) }
        }
    }

    /**
     * A directory is listed only while at least one file row sits in it, and withDistinct
     * collapses repeats; files at the root show up as "".
     */
    override fun findAllDirectories(): List<String> {
        return db.transaction {
            FileStateTable
                .select(FileStateTable.directory)
                .where(FileStateTable.syncConnectionId eq syncConnectionId)
                .withDistinct()
                .map { it[FileStateTable.directory] }
        }
    }

    /**
     * With deep set, dirPath "a_b" becomes the pattern "a\_b/%", which matches "a_b/c" but not
     * "axb/c" or "a_bc". The equality test catches "a_b" itself, because the pattern needs the
     * trailing slash.
     */
    override fun findFilesByDirectory(dirPath: String, deep: Boolean): List<FileState> {
        val condition = if (deep) {
            // Include files in the directory and its subdirectories. The directory is matched
            // literally, its wildcards escaped; the root ("") contains every directory.
            val prefix = (if (dirPath.isEmpty()) "" else "$dirPath/")
                .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
            (FileStateTable.directory eq dirPath) or (FileStateTable.directory like LikePattern("$prefix%", '\\'))
        } else {
            // Only include files directly in the directory.
            (FileStateTable.directory eq dirPath)
        }
        return db.transaction {
            FileStateTable.selectAll()
                .where { (FileStateTable.syncConnectionId eq syncConnectionId) and condition }
                .map { toFileState(it) }
        }
    }

    /**
     * fileHash goes into the metadata column. The insert attempt and the fallback update share one
     * transaction.
     */
    override fun insertOrUpdate(path: String, fileHash: String, contentHash: String, fileAttributes: FileAttributes) {
        val (dir, filename) = parsePath(path)
        db.transaction {
            val inserted = insertIgnore(syncConnectionId, path, fileHash, contentHash, fileAttributes)
            // A false result means a matching row was already present, so its hashes and
            // attributes are overwritten in place.
            if (!inserted) {
                FileStateTable.update(where = {
                    (FileStateTable.syncConnectionId eq syncConnectionId) and
                            (FileStateTable.directory eq dir) and
                            (FileStateTable.filename eq filename)
                }) {
                    it[FileStateTable.metadata] = fileHash
                    it[FileStateTable.contentHash] = contentHash
                    it[FileStateTable.executable] = fileAttributes.executable
                    it[FileStateTable.lastModifiedTime] = fileAttributes.lastModifiedTime
                    it[FileStateTable.size] = fileAttributes.size
                    it[FileStateTable.writable] = fileAttributes.writable
                }
            }
        }
    }

    /**
     * Values are passed by position, so the order here must match the FileState constructor.
     */
    private fun toFileState(row: ResultRow): FileState {
        return FileState(
            row[FileStateTable.syncConnectionId],
            row[FileStateTable.directory],
            row[FileStateTable.filename],
            row[FileStateTable.metadata],
            row[FileStateTable.contentHash],
            FileAttributes(
                lastModifiedTime = row[FileStateTable.lastModifiedTime],
                size = row[FileStateTable.size],
                executable = row[FileStateTable.executable],
                writable = row[FileStateTable.writable]
            )
        )
    }


    /**
     * Returns true when a row was written, because isIgnore is set when the database skips the
     * insert. The syncConnectionId parameter shadows the property, and the path is split again
     * here.
     */
    private fun insertIgnore(
        syncConnectionId: Int,
        path: String,
        metadata: String,
        contentHash: String,
        fileAttributes: FileAttributes
    ): Boolean {
        val (dir, filename) = parsePath(path)
        val result = FileStateTable.insertIgnore {
            it[FileStateTable.syncConnectionId] = syncConnectionId
            it[FileStateTable.directory] = dir
            it[FileStateTable.filename] = filename
            it[FileStateTable.metadata] = metadata
            it[FileStateTable.contentHash] = contentHash
            it[FileStateTable.executable] = fileAttributes.executable
            it[FileStateTable.lastModifiedTime] = fileAttributes.lastModifiedTime
            it[FileStateTable.size] = fileAttributes.size
            it[FileStateTable.writable] = fileAttributes.writable
        }
        return !result.isIgnore
    }

    // Split a Unix-style path into (directory, filename).
    // If no slash is found, the directory is assumed to be "" and the whole path is the filename.
    private fun parsePath(path: String): Pair<String, String> {
        // "a/b/c.txt" gives index 3, so dir "a/b" and filename "c.txt"; "/x" gives dir "" and
        // filename "x"; "a/" gives dir "a" and an empty filename.
        val index = path.lastIndexOf("/")
        val dir = if (index != -1) path.substring(0, index) else ""
        val filename = path.substring(index + 1)
        return Pair(dir, filename)
    }

}

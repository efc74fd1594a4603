package quarivia.sync.conflict

import java.nio.file.Files
import quarivia.core.util.millisNowUtc
import quarivia.sync.syncconnection.SyncConnection

/**
 * Resolves every conflict with the same [resolution]. For BACKUP_AND_OVERWRITE_LOCAL it copies the
 * local file to "<name> (conflict copy <millis>)<extension>" beside it first.
 */
class SimpleConflictResolver(private val resolution: ConflictResolution) : ConflictResolver {
    override fun resolveConflict(syncConnection: SyncConnection, path: String, reason: ConflictReason): ConflictResolution {
        // Only this resolution needs a backup. For OVERWRITE_REMOTE the local file is kept as it
        // is.
        if (resolution == ConflictResolution.BACKUP_AND_OVERWRITE_LOCAL) {
            val local = syncConnection.localDir.resolve(path)
            val name = local.fileName.toString()
            // "a.tar.gz" gives stem "a.tar" and extension ".gz". A name with no dot keeps the
            // whole name as stem and gets no extension.
            val stem = name.substringBeforeLast('.')
            val extension = if ('.' in name) "." + name.substringAfterLast('.') else ""
            // The copy is made before returning, so it exists before the download overwrites the
            // file. Without REPLACE_EXISTING, an existing target name makes Files.copy throw
            // FileAlreadyExistsException.
            Files.copy(local, local.resolveSibling("$stem (conflict copy ${millisNowUtc()})$extension"))
        }
        return resolution
    }
}

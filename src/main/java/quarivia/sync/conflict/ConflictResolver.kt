package quarivia.sync.conflict

import quarivia.sync.syncconnection.SyncConnection

enum class ConflictReason {
    /** The remote file changed since the local one was last synced. */
    REMOTE_CHANGE
}

enum class ConflictResolution {
    /** Upload the local file over the remote one. */
    OVERWRITE_REMOTE,

    /** Keep a copy of the local file beside it, then download the remote one over it. */
    BACKUP_AND_OVERWRITE_LOCAL
}

interface ConflictResolver {
    /**
     * path is relative to the connection's local folder. A resolver may act on the local file
     * before it returns the resolution.
     */
    fun resolveConflict(syncConnection: SyncConnection, path: String, reason: ConflictReason): ConflictResolution
}

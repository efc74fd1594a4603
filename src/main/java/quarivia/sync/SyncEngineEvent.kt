package quarivia.sync

enum class SyncEngineAction {
    SYNC_START, SYNC_COMPLETED, ERROR, UPLOADED, DOWNLOADED, DELETED_REMOTE, DELETED_LOCAL, MOVED
}

/**
 * What a sync engine did; [details] are the paths it did it to, or an error's description.
 */
class SyncEngineEvent(val action: SyncEngineAction, vararg val details: String) {
    /**
     * Details are joined with spaces after the action name, e.g. "MOVED a.txt b.txt".
     */
    override fun toString() = listOf(action.name, *details).joinToString(" ")
}

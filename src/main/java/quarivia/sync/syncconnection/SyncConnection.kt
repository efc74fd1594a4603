package quarivia.sync.syncconnection

import java.nio.file.Path
import org.jetbrains.exposed.dao.IntEntity
import org.jetbrains.exposed.dao.IntEntityClass
import org.jetbrains.exposed.dao.id.EntityID
import org.jetbrains.exposed.dao.id.IntIdTable

/**
 * A local folder kept in step with the directory [spaceDir] ("" for the root) of a space.
 */
data class SyncConnection(
    val id: Int,
    val localDir: Path,
    val spaceId: Int,
    val spaceDir: String,
    val selectionRules: List<String> = emptyList(),
)

object SyncConnectionTable : IntIdTable("sync_connection") {
    val localDir = text("local_dir")
    val spaceId = integer("space_id")
    val spaceDir = text("space_dir")
    /**
     * Null while the connection has never completed a sync.
     */
    val syncFrom = text("sync_from").nullable()
    val syncTo = text("sync_to").nullable()
    /**
     * How many changes of the download toward syncTo are done; 0 when it starts afresh.
     */
    val syncIndex = integer("sync_index").default(0)
}

/**
 * The stored state of a sync connection: [syncFrom] is the base directory hash that the local
 * folder was last synced with; [syncTo] and [syncIndex] are the target of a download of changes
 * and how far it got.
 */
class SyncConnectionEntity(id: EntityID<Int>) : IntEntity(id) {
    companion object : IntEntityClass<SyncConnectionEntity>(SyncConnectionTable)

    var localDir by SyncConnectionTable.localDir
    var spaceId by SyncConnectionTable.spaceId
    var spaceDir by SyncConnectionTable.spaceDir
    var syncFrom by SyncConnectionTable.syncFrom
    var syncTo by SyncConnectionTable.syncTo
    var syncIndex by SyncConnectionTable.syncIndex

    /**
     * Marks a finished sync: hash is the new base and no download is in progress.
     */
    fun setSyncPosition(hash: String?) {
        syncFrom = hash
        syncTo = null
        syncIndex = 0
    }

    /**
     * Records the target of a download, so that an interrupted one resumes; the index is kept
     * while the target is unchanged.
     */
    @JvmName("updateSyncTo")
    fun setSyncTo(hash: String) {
        // The same target keeps syncIndex, so a resumed download skips the changes already
        // applied.
        if (syncTo != hash) {
            syncTo = hash
            syncIndex = 0
        }
    }

    /**
     * Selection rules are not stored in the table, so the result has none.
     */
    fun toSyncConnection() = SyncConnection(id.value, Path.of(localDir), spaceId, spaceDir)
}

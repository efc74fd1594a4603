/*
 * Checks three parts of local sync state against one temporary state database and one connection
 * entity per test instance. The first part is the download target and index kept on the entity.
 * The second is deep directory listing in RdsFileStateStore, and the third is the first batch of
 * changes LocalWatch reports after comparing the folder with stored state.
 */
package quarivia.sync

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import quarivia.context.Database
import quarivia.core.space.frontend.metadata.assembly.FileAttributes
import quarivia.sync.filestate.RdsFileStateStore
import quarivia.sync.filter.PathFilterEngine
import quarivia.sync.io.PlatformFileManager
import quarivia.sync.localwatch.FileChange
import quarivia.sync.localwatch.FileChangeType
import quarivia.sync.localwatch.LocalWatch
import quarivia.sync.syncconnection.SyncConnectionEntity

class SyncStateTest {
    private val db = Database.open(createTempDirectory().resolve("state.db"))
    private val entity: SyncConnectionEntity = db.transaction {
        SyncConnectionEntity.new {
            localDir = "/folder"
            spaceId = 0
            spaceDir = ""
        }
    }

    @Test
    fun `a download target keeps its index until the target or the sync position changes`() {
        // Setting the same target again keeps the index, so it stays at 2; the next block's
        // different target resets it to 0.
        db.transaction {
            entity.setSyncTo("to")
            entity.syncIndex += 2
            entity.setSyncTo("to")
        }
        assertEquals(2, entity.syncIndex)
        db.transaction { entity.setSyncTo("other") }
        assertEquals(0, entity.syncIndex)
        db.transaction {
            entity.syncIndex += 1
            // Starting from index 1, setting the position makes "other" the source, clears the
            // target and resets the index to 0.
            entity.setSyncPosition("other")
        }
        assertEquals(listOf("other", null, 0), listOf(entity.syncFrom, entity.syncTo, entity.syncIndex))
    }

    @Test
    fun `a deep listing takes the folder and its subfolders by their literal name, and the root takes all`() {
        val store = RdsFileStateStore(db, entity.id.value)
        listOf("top.txt", "a_b/x.txt", "a_b/c/y.txt", "axb/c/z.txt").forEach {
            store.insertOrUpdate(it, "m", "c", FileAttributes(1, 1, false, true))
        }
        fun deep(dir: String) = store.findFilesByDirectory(dir, true).map { it.filename }.toSet()
        // "axb/c/z.txt" must stay out of the "a_b" listing, so the underscore matches only itself;
        // "a_b/c/y.txt" shows that the listing descends into subfolders.
        assertEquals(setOf("x.txt", "y.txt"), deep("a_b"))
        assertEquals(setOf("top.txt", "x.txt", "y.txt", "z.txt"), deep(""))
    }

    @Test
    fun `the watch first reports the included files that differ from their stored state`() {
        val folder = createTempDirectory("local")
        val store = RdsFileStateStore(db, entity.id.value)
        listOf("same.txt" to "same", "new.txt" to "new", "big.txt" to "far too large", "notes.md" to "md").forEach {
            folder.resolve(it.first).writeText(it.second)
        }
        // same.txt is stored with its current summary, while sub/gone.txt is stored with a summary
        // but has no file on disk.
        store.insertOrUpdate("same.txt", "m", "c", PlatformFileManager.getInstance().readFileSummary(folder.resolve("same.txt")))
        store.insertOrUpdate("sub/gone.txt", "m", "c", PlatformFileManager.getInstance().readFileSummary(folder.resolve("new.txt")))

        val reports = LinkedBlockingQueue<List<FileChange>>()
        // notes.md falls outside the **.txt filter; big.txt passes the filter yet is absent from
        // the expected report.
        val watch = LocalWatch(folder, store, "test", PathFilterEngine(listOf("**.txt")), 5)
        watch.start { reports.put(it) }
        // Waits up to 10 seconds for the first report; on timeout first is null and the assertion
        // fails.
        val first = reports.poll(10, TimeUnit.SECONDS)
        watch.stop()
        // The batch is compared as a set, so the order of changes does not matter, and same.txt is
        // not reported because it matches its stored state.
        assertEquals(setOf(FileChange("new.txt", FileChangeType.PUT), FileChange("sub/gone.txt", FileChangeType.DELETE)), first?.toSet())
    }
}

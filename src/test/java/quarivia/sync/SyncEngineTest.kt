/*
 * Runs two SyncEngine instances, each with its own temporary folder and state database, against
 * one object-store directory reached through separate SpaceFrontendService instances. It checks
 * that creates, edits, deletes, a move and a conflicting edit in one folder reach the other.
 * Syncing is asynchronous, so waitUntil polls the folders and nudges every engine until the
 * expected state appears. All engine events go into one queue, which the waits read and which
 * timeout messages print, and every engine is recorded so the after-test hook can disable it.
 */
package quarivia.sync

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import quarivia.context.Database
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.encryption.backend.EncryptingSpaceContentBackend
import quarivia.core.objectstore.FileSystemObjectStore
import quarivia.core.space.backend.metadata.repository.ObjectStoreMetadataRepository
import quarivia.core.space.backend.metadata.repository.ObjectStoreSpaceRepository
import quarivia.core.space.content.ObjectStoreSpaceContentBackend
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.space.frontend.metadata.cache.InMemoryMetadataCache
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.space.model.SpaceLimits
import quarivia.sync.syncconnection.SyncConnectionEntity

class SyncEngineTest {
    private val storeDir = createTempDirectory("store")
    private val events = ConcurrentLinkedQueue<SyncEngineEvent>()
    private val engines = mutableListOf<SyncEngine>()

    /**
     * Builds a separate frontend with its own cache for each client over the shared store
     * directory; only the client name given to the space repository differs.
     */
    private fun frontend(clientName: String): SpaceFrontendService {
        val store = FileSystemObjectStore(storeDir)
        val keyStore = SpaceKeyStore(store)
        return SpaceFrontendService(
            ObjectStoreSpaceRepository(clientName, store),
            ObjectStoreMetadataRepository(store),
            EncryptingSpaceContentBackend(AesEncryptor(), ObjectStoreSpaceContentBackend(store, store), keyStore),
            InMemoryMetadataCache(),
            keyStore,
        )
    }

    private fun engine(name: String, spaceId: Int): Pair<SyncEngine, Path> {
        val folder = createTempDirectory(name)
        val db = Database.open(createTempDirectory().resolve("state.db"))
        val connection = db.transaction {
            SyncConnectionEntity.new {
                localDir = folder.toString()
                this.spaceId = spaceId
                spaceDir = ""
            }.toSyncConnection()
        }
        // Events from every engine go into the shared queue, and the engine is recorded so that
        // waitUntil and stop reach it.
        val engine = SyncEngine(db, { events += it }, frontend(name), connection, SpaceLimits(1024 * 1024))
        engines += engine
        return engine to folder
    }

    /**
     * While the condition is false, requests a sync from every engine and sleeps 200 ms; after 30
     * seconds it fails with the collected events in the message.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out; events: $events" }
            engines.forEach { it.requestSync() }
            Thread.sleep(200)
        }
    }

    private fun Path.text(path: String) = resolve(path).takeIf { it.exists() }?.readText()

    /**
     * Returns the texts of the files matching the conflict-copy glob for c.txt, in whatever order
     * the listing gives.
     */
    private fun Path.conflictCopies() = listDirectoryEntries("c (conflict copy *).txt").map { it.readText() }

    @AfterTest
    fun stop() = runBlocking {
        engines.forEach { it.setEnabled(false) }
    }

    @Test
    fun `two engines keep two folders in step through one encrypted space`() = runBlocking<Unit> {
        // The space is created through a separate setup frontend, and the engines reach it only by
        // its id.
        val space = frontend("setup").createSpace(1, "shared", encrypted = true, versioned = true)
        val (engineA, a) = engine("a", space.id)
        val (engineB, b) = engine("b", space.id)
        engineA.setEnabled(true)
        engineB.setEnabled(true)

        a.resolve("a.txt").writeText("one")
        a.resolve("sub").createDirectories().resolve("b.txt").writeText("two")
        waitUntil { b.text("a.txt") == "one" && b.text("sub/b.txt") == "two" }

        b.resolve("a.txt").writeText("changed in B")
        waitUntil { a.text("a.txt") == "changed in B" }

        a.resolve("sub/b.txt").deleteExisting()
        waitUntil { !b.resolve("sub/b.txt").exists() }

        a.resolve("a.txt").moveTo(a.resolve("c.txt"))
        waitUntil {
            // Matching content alone is not enough: an event must also report a move from a.txt to
            // c.txt.
            b.text("c.txt") == "changed in B" && !b.resolve("a.txt").exists() &&
                events.any { it.action == SyncEngineAction.MOVED && it.details.toList() == listOf("a.txt", "c.txt") }
        }

        // B edits c.txt while stopped; A's edit reaches the space first and wins.
        engineB.setEnabled(false)
        b.resolve("c.txt").writeText("B's version")
        // The count is taken before A writes, so the wait below ends only after a later upload has
        // happened.
        val uploads = events.count { it.action == SyncEngineAction.UPLOADED }
        a.resolve("c.txt").writeText("A's version")
        waitUntil { events.count { it.action == SyncEngineAction.UPLOADED } > uploads }
        engineB.setEnabled(true)
        waitUntil {
            // Both folders must end with A's text in c.txt and exactly one conflict copy holding
            // B's text.
            listOf(a, b).all { it.text("c.txt") == "A's version" && it.conflictCopies() == listOf("B's version") }
        }
        // Leaving out conflict copies, only c.txt and sub remain, so sub stays even after its only
        // file was deleted.
        assertEquals(listOf("c.txt", "sub"), a.listDirectoryEntries().map { it.fileName.toString() }.filter { !it.startsWith("c (") }.sorted())
    }
}

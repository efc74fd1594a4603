/*
 * Runs the command-line clone command against a store built in a temp folder and checks what it
 * prints. The space is set up through the frontend service first, then main is called with
 * standard output swapped for a buffer.
 */
package quarivia.client

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.io.path.createTempDirectory
import kotlin.io.path.createTempFile
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.encryption.backend.EncryptingSpaceContentBackend
import quarivia.core.objectstore.FileSystemObjectStore
import quarivia.core.space.backend.metadata.repository.ObjectStoreMetadataRepository
import quarivia.core.space.backend.metadata.repository.ObjectStoreSpaceRepository
import quarivia.core.space.content.ObjectStoreSpaceContentBackend
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.space.frontend.metadata.cache.InMemoryMetadataCache
import quarivia.core.space.keystore.SpaceKeyStore

class MainTest {
    @Test
    fun `clone command clones a space by name up to a commit`() {
        val storeDir = createTempDirectory("store")
        val store = FileSystemObjectStore(storeDir)
        val keyStore = SpaceKeyStore(store)
        val frontend = SpaceFrontendService(
            ObjectStoreSpaceRepository("test", store),
            ObjectStoreMetadataRepository(store),
            EncryptingSpaceContentBackend(AesEncryptor(), ObjectStoreSpaceContentBackend(store, store), keyStore),
            InMemoryMetadataCache(),
            keyStore,
        )
        runBlocking {
            // Creates the encrypted, versioned space "notes" for user 1 and commits a.txt twice,
            // with contents v0 and then v1.
            val tx = frontend.startTransaction(frontend.createSpace(1, "notes", encrypted = true, versioned = true).id)
            repeat(2) { tx.commit(mapOf("a.txt" to tx.uploadContent(createTempFile().apply { writeText("v$it") }, "a.txt"))) }
        }

        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out))
        try {
            // The arguments are the store folder, the space name and commit 2.
            main(arrayOf("clone", storeDir.toString(), "notes", "2"))
        } finally {
            // Restored in finally, so later output is not lost when main throws.
            System.setOut(stdout)
        }
        // Expects a clone named as space 1 of original space 0, at commit 1. The second argument
        // prints the captured output on failure.
        assertTrue(out.toString().matches(Regex("Space 1 'Clone of space 0 \\(created .*\\)' at commit 1\\s*")), out.toString())
    }
}

/*
 * Exercises SpaceFrontendService end to end over a file-system object store in a fresh temporary
 * directory: content is uploaded in one transaction, committed under a path and then found through
 * later transactions. The metadata repository and key store are kept in fields so the tests can
 * inspect stored objects directly, next to what the frontend reports. A transaction whose starting
 * root was moved by another commit must fail and leave no metadata behind.
 */
package quarivia.core.space.frontend

import kotlin.io.path.createTempDirectory
import kotlin.io.path.createTempFile
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.encryption.backend.EncryptingSpaceContentBackend
import quarivia.core.objectstore.FileSystemObjectStore
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.backend.metadata.repository.ObjectStoreMetadataRepository
import quarivia.core.space.backend.metadata.repository.ObjectStoreSpaceRepository
import quarivia.core.space.content.ObjectStoreSpaceContentBackend
import quarivia.core.space.content.collectAsString
import quarivia.core.space.frontend.metadata.cache.InMemoryMetadataCache
import quarivia.core.space.keystore.SpaceKeyStore

class SpaceFrontendServiceTest {
    private val store = FileSystemObjectStore(createTempDirectory("store"))
    private val metadata = ObjectStoreMetadataRepository(store)
    private val keyStore = SpaceKeyStore(store)
    /**
     * Content goes through the encrypting backend, which is given the same key store instance as
     * the frontend.
     */
    private val frontend = SpaceFrontendService(
        ObjectStoreSpaceRepository("test", store),
        metadata,
        EncryptingSpaceContentBackend(AesEncryptor(), ObjectStoreSpaceContentBackend(store, store), keyStore),
        InMemoryMetadataCache(),
        keyStore,
    )

    /**
     * Writes the text to a new temporary file and returns its path, which serves as the local
     * source for uploadContent.
     */
    private fun localFile(text: String) = createTempFile().also { it.writeText(text) }

    @Test
    fun `a committed file is read back by path in later transactions and its empty directory is dropped on deletion`() = runBlocking<Unit> {
        val space = frontend.createSpace(1, "docs", encrypted = true, versioned = true)
        val writer = frontend.startTransaction(space.id)
        writer.commit(mapOf("notes/a.txt" to writer.uploadContent(localFile("hello"), "a.txt")))

        val file = frontend.startTransaction(space.id).findFileByPathOrNull("notes/a.txt")!!
        assertEquals(1, file.keyId)
        // Clears the frontend's cache so the next transaction's lookup and download are not served
        // from metadata cached during the write.
        frontend.cleanCache(space.id)
        val reader = frontend.startTransaction(space.id)
        assertEquals("hello", reader.downloadContent(reader.findFileByPathOrNull("notes/a.txt")!!).collectAsString())

        val deleted = reader.commit(mapOf("notes/a.txt" to null))
        // After the delete, the second commit holds no files and no content bytes, and one
        // directory remains; the next line checks that it is not notes.
        assertEquals("2 0 1 0", with(deleted) { "$commitId $filesTotal $directoriesTotal $contentSizeTotal" })
        assertNull(frontend.startTransaction(space.id).findDirectoryByPathOrNull("notes"))
    }

    @Test
    fun `a commit from a moved root fails and leaves none of its metadata`() = runBlocking<Unit> {
        val space = frontend.createSpace(1, "docs", encrypted = false, versioned = true)
        val first = frontend.startTransaction(space.id)
        // Both transactions start before either commits, so they share a root; the first commit
        // then moves it and leaves the second stale.
        val second = frontend.startTransaction(space.id)
        first.commit(mapOf("a.txt" to first.uploadContent(localFile("one"), "a.txt")))

        val lost = second.uploadContent(localFile("two"), "a.txt")
        assertFailsWith<ConcurrentSpaceModificationException> { second.commit(mapOf("dir/a.txt" to lost)) }
        // The content was uploaded before the failed commit, yet no file record may exist under
        // its hash.
        assertNull(metadata.loadFileOrNull(space.id, lost.hash))
        // Two roots and one file, each a record and a marker of its commit.
        assertEquals(6, store.listObjects("${space.id}/metadata/").size)
    }
}

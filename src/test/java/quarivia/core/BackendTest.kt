/*
 * Tests the object-store backends on a temp-folder store made for each instance of the class. It
 * covers the space registry, per-chunk encryption of content, cloning a versioned space up to a
 * commit, and paged lookup of records by commit id. The encrypting and plain backends share the
 * store, so a test can read the raw stored objects beside what the backends return.
 */
package quarivia.core

import java.util.ConcurrentModificationException
import kotlin.io.path.createTempDirectory
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.encryption.backend.EncryptingSpaceContentBackend
import quarivia.core.notary.backend.repository.ObjectStoreAttestationRepository
import quarivia.core.objectstore.FileSystemObjectStore
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.space.backend.api.CloneSpaceRequest
import quarivia.core.space.backend.metadata.repository.MetadataBatchInsert
import quarivia.core.space.backend.metadata.repository.ObjectStoreMetadataRepository
import quarivia.core.space.backend.metadata.repository.ObjectStoreSpaceRepository
import quarivia.core.space.content.ObjectStoreSpaceContentBackend
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.content.collectAsString
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SpaceConfig
import quarivia.core.space.persistence.SpaceCloning
import quarivia.core.util.error.AlreadyExistsException
import quarivia.core.util.error.InvalidArgumentException

class BackendTest {
    private val store = FileSystemObjectStore(createTempDirectory("store"))
    private val spaces = ObjectStoreSpaceRepository("test", store)
    private val keyStore = SpaceKeyStore(store)
    private val plainBackend = ObjectStoreSpaceContentBackend(store, store)
    private val content = EncryptingSpaceContentBackend(AesEncryptor(), plainBackend, keyStore)

    /**
     * A root record has an empty name, no subdirectories and a SpaceConfig that is encrypted and
     * versioned. Its hash covers commitId and files, so two calls with equal arguments give equal
     * hashes; the cloning test relies on this when it rebuilds root(2) for its hash.
     */
    private fun root(commitId: Int, files: List<String> = emptyList(), name: String = "docs") =
        DirectoryMetadata.create("", commitId, emptyList(), files, SpaceConfig(name, true, true, "salt"))

    /**
     * Splits the bytes into chunks of defaultChunkSize, with a shorter last chunk, all under the
     * content hash "hash". For example, defaultChunkSize plus 1000 bytes gives two chunks, the
     * second of 1000 bytes.
     */
    private suspend fun upload(backend: SpaceContentBackend, spaceId: Int, keyId: Int?, bytes: ByteArray) =
        backend.uploadContent(spaceId, keyId, "hash", (bytes.indices step backend.defaultChunkSize).map {
            bytes.copyOfRange(it, minOf(it + backend.defaultChunkSize, bytes.size))
        }.asFlow()) {}

    @Test
    fun `space registry keeps spaces by user and name and moves roots optimistically`() = runBlocking<Unit> {
        val first = spaces.insertSpace(1, root(0), "docs", 0, 1, 0)
        val other = spaces.insertSpace(2, root(0), "docs", 0, 1, 0)
        assertEquals(first.id + 1, other.id)
        // The same user and name is rejected, while the same name for user 2 was accepted above.
        assertFailsWith<AlreadyExistsException> { spaces.insertSpace(1, root(0), "docs", 0, 1, 0) }
        assertEquals(listOf(first), spaces.findSpacesByUserId(1))
        assertEquals(other, spaces.findSpaceByUserIdAndName(2, "docs"))

        val moved = spaces.updateSpace(first.id, first.rootDirectoryHash, root(1, listOf("f"), "renamed"), 1, 0, 5)!!
        assertEquals(Triple(1, "renamed", 5L), Triple(moved.commitId, moved.name, moved.contentSizeTotal))
        // The expected root hash is now stale, so the optimistic update fails.
        assertFailsWith<ConcurrentModificationException> {
            spaces.updateSpace(first.id, first.rootDirectoryHash, root(2), 0, 0, 0)
        }
        spaces.updateLatestAttestedCommitId(first.id, 1)
        assertEquals(moved.copy(latestAttestedCommitId = 1), spaces.loadSpace(first.id))

        spaces.deleteSpace(first.id)
        assertNull(spaces.loadSpaceOrNull(first.id))
        assertEquals(listOf(other), spaces.findAll())
    }

    @Test
    fun `content is encrypted per chunk with the space key and plain without a key id`() = runBlocking<Unit> {
        // No space record is needed for a key. The first key of space 7 gets id 1 because no keys
        // are listed yet.
        val key = keyStore.createKey(7)
        val bytes = Random.nextBytes(content.defaultChunkSize + 1000)
        val file = FileMetadata.create("a", 1, "hash", bytes.size.toLong(), key.id)
        upload(content, 7, key.id, bytes)

        assertContentEquals(bytes, content.downloadContent(7, file).toList().reduce(ByteArray::plus))
        val stored = store.getObjectAsByteArrayOrNull(ObjectLocator().getContentKey(7, file))!!
        // The stored object is the plaintext plus 28 bytes for each of its two chunks.
        assertEquals(bytes.size + 2 * 28, stored.size)
        // Bytes 12 to 1012 of the stored object differ from the first 1000 plain bytes, so the
        // content is not stored as it is.
        assertFalse(stored.copyOfRange(12, 1012).contentEquals(bytes.copyOfRange(0, 1000)))

        upload(content, 7, null, bytes)
        assertContentEquals(bytes, store.getObjectAsByteArrayOrNull(ObjectLocator().getUploadKey(7, null, "hash")))
        // With a null key id, the download is plain and keeps the chunk sizes of the upload.
        val plainChunks = content.downloadContent(7, file.copy(keyId = null)).toList()
        assertEquals(listOf(content.defaultChunkSize, 1000), plainChunks.map { it.size })
        // Feeding one byte per flow element still decodes the two-byte UTF-8 é as a whole
        // character.
        assertEquals("é", "é".encodeToByteArray().map { byteArrayOf(it) }.asFlow().collectAsString())
    }

    @Test
    fun `a versioned space is cloned up to a commit with its content, keys and attestations`() = runBlocking<Unit> {
        val metadata = ObjectStoreMetadataRepository(store)
        val attestations = ObjectStoreAttestationRepository(store)
        val root0 = root(0)
        val space = spaces.insertSpace(1, root0, "docs", 0, 1, 0)
        val key = keyStore.createKey(space.id)
        val file = FileMetadata.create("a.txt", 1, "hash", 3, key.id)
        val root1 = root(1, listOf(file.hash))
        metadata.batchInsert(MetadataBatchInsert(space.id, listOf(root0, root1), listOf(file)))
        upload(content, space.id, key.id, "abc".encodeToByteArray())
        // Moves the root from root0 to root1, which holds the file and has commitId 1. Roots 2 and
        // 3 follow, without the file.
        spaces.updateSpace(space.id, root0.hash, root1, 1, 0, 3)
        metadata.insertDirectory(space.id, root(2))
        spaces.updateSpace(space.id, root1.hash, root(2), -1, 0, -3)
        metadata.insertDirectory(space.id, root(3))
        spaces.updateSpace(space.id, root(2).hash, root(3), 0, 0, 0)
        attestations.insertSpaceAttestation(space.id, "att", 0, 3)
        attestations.insertSpaceAttestation(space.id, "late", 2, 3)

        val cloning = SpaceCloning(attestations, store, metadata, spaces)
        // Cloning up to commit 2 gives a clone whose root is root1 at commit 1. Its content can be
        // read under the clone's id with the same file record and key.
        val clone = cloning.cloneSpace(CloneSpaceRequest(space.id, 2)).space
        assertEquals(root1.hash, clone.rootDirectoryHash)
        assertEquals(1, clone.commitId)
        assertEquals("abc", content.downloadContent(clone.id, file).toList().single().decodeToString())
        // The clone holds exactly one attestation, and it ends at commit 2.
        assertEquals(2, attestations.findSpaceAttestations(clone.id).single().toCommitId)

        // Commit 5 is past the space's last commit, 3, so the request is rejected, as is the clone
        // of the unversioned space below.
        assertFailsWith<InvalidArgumentException> { cloning.cloneSpace(CloneSpaceRequest(space.id, 5)) }
        val unversioned = spaces.insertSpace(1, root0.copy(spaceConfig = root0.spaceConfig!!.copy(versioned = false)), "u", 0, 1, 0)
        assertFailsWith<InvalidArgumentException> { cloning.cloneSpace(CloneSpaceRequest(unversioned.id, 1)) }
    }

    @Test
    fun `records of commits are found from the first commit up to, not including, the last, page by page`() = runBlocking<Unit> {
        val metadata = ObjectStoreMetadataRepository(store)
        val roots = (0..2).map { root(it) }
        // Space 3 has no space record. Its records are the roots of commits 0 to 2 and one file of
        // commit 1.
        metadata.batchInsert(MetadataBatchInsert(3, roots, listOf(FileMetadata.create("a", 1, "hash", 1, null))))

        // Each call returns one page. The sequence asks for the next page with the
        // continuationToken of the current one until the token is null, inside runBlocking because
        // the generator lambda can't suspend.
        val pages = generateSequence(metadata.findByCommitId(3, 0, 2, null, 1)) {
            it.continuationToken?.let { token -> runBlocking { metadata.findByCommitId(3, 0, 2, token, 1) } }
        }.toList()
        // Commit 2 is left out, which leaves root 0, root 1 and the file as three records, one per
        // page.
        assertEquals(listOf(1, 1, 1), pages.map { it.directories.size + it.files.size })
        assertEquals(roots.take(2), pages.flatMap { it.directories })
    }
}

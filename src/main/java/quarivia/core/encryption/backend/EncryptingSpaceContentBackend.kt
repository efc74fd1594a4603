package quarivia.core.encryption.backend

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.logging.PicologLogger
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.space.model.FileMetadata

/**
 * A [SpaceContentBackend] that transparently encrypts and decrypts all content it stores/retrieves
 * by encrypting each chunk separately with the [aesEncryptor] and the space key referenced by the
 * content's key id. Content without a key id is passed through unencrypted.
 *
 * Every chunk except the last one must have exactly [defaultChunkSize] bytes (decrypted) or
 * [encryptedChunkSize] bytes (encrypted).
 *
 * @property delegate The [SpaceContentBackend] that will be used by this backend to actually store
 *      the encrypted file chunks.
 */
class EncryptingSpaceContentBackend(
    private val aesEncryptor: AesEncryptor,
    private val delegate: SpaceContentBackend,
    private val spaceKeyStore: SpaceKeyStore
) : SpaceContentBackend {

    private val log: PicologLogger =
        PicologLogger.create("quarivia.core.encryption.backend.EncryptingSpaceContentBackend")

    /** The length of the encryption metadata added by the [aesEncryptor] to each chunk. */
    private val encryptionOverhead = 28

    /** The size of a chunk of content stored by the [delegate]. */
    private val encryptedChunkSize = defaultChunkSize + encryptionOverhead

    /**
     * Returns a [Flow] of decrypted file chunks downloaded from the [delegate].
     *
     * See [SpaceContentBackend.downloadContentOrNull] for more information on the semantics of
     * this method.
     *
     * @param chunkSize Must be equal to [defaultChunkSize].
     */
    override suspend fun downloadContentOrNull(
        spaceId: Int,
        file: FileMetadata,
        chunkSize: Int
    ): Flow<ByteArray>? {
        check(chunkSize == defaultChunkSize)

        // Content stored without a key id was uploaded unencrypted, so it is returned as the
        // delegate delivers it.
        if (file.keyId == null) {
            return delegate.downloadContentOrNull(spaceId, file, chunkSize)
        }

        // The delegate is asked for chunks of the encrypted size so that each downloaded chunk
        // lines up with exactly one chunk that was encrypted on upload.
        val content = delegate.downloadContentOrNull(spaceId, file, encryptedChunkSize)
            ?: return null

        val spaceKey = spaceKeyStore.loadKey(spaceId, file.keyId)

        return flow {
            var receivedTruncatedChunk = false

            content.collect { encryptedChunk ->
                check(!receivedTruncatedChunk) {
                    "The previous chunk was truncated"
                }
                // A chunk shorter than the full encrypted size may only be the last one; any chunk
                // after it fails the check above, so a stream split at other boundaries is
                // rejected rather than decrypted out of alignment.
                receivedTruncatedChunk = encryptedChunk.size < encryptedChunkSize

                check(encryptedChunk.size <= encryptedChunkSize) {
                    "Chunk has ${encryptedChunk.size} bytes (max allowed chunk size is " +
                        "$encryptedChunkSize bytes)"
                }

                val decryptedChunk = aesEncryptor.decrypt(
                    encryptedChunk,
                    spaceKey.material
                )

                // Each full encrypted chunk must decrypt to exactly defaultChunkSize bytes; only
                // the final short chunk may differ, since its plaintext length depends on the
                // content's total size.
                check(receivedTruncatedChunk || decryptedChunk.size == defaultChunkSize) {
                    "Decrypted chunk has ${decryptedChunk.size} bytes (expected " +
                        "$defaultChunkSize bytes)"
                }

                emit(decryptedChunk)
            }
        }
    }

    /**
     * Uploads the content, encrypting each chunk with the space key identified by [keyId].
     * If [keyId] is null, the content is uploaded unencrypted.
     *
     * See [SpaceContentBackend.uploadContent] for more information on the semantics of
     * this method.
     */
    override suspend fun uploadContent(
        spaceId: Int,
        keyId: Int?,
        contentHash: String,
        content: Flow<ByteArray>,
        progressCallback: ((Double) -> Unit)
    ) {
        if (keyId == null) {
            delegate.uploadContent(spaceId, keyId, contentHash, content, progressCallback)
            return
        }

        // The key is loaded once before the flow is built, not per chunk.
        val spaceKey = spaceKeyStore.loadKey(spaceId, keyId)

        val encryptedContent = flow {
            var receivedTruncatedChunk = false
            content.collect { chunk ->
                check(!receivedTruncatedChunk) {
                    "The previous chunk was truncated"
                }
                // Same rule as on download: only the last chunk may be shorter than
                // defaultChunkSize, so chunk boundaries stay aligned with encryptedChunkSize.
                receivedTruncatedChunk = chunk.size < defaultChunkSize

                check(chunk.size <= defaultChunkSize) {
                    "Chunk has ${chunk.size} bytes (max allowed chunk size is " +
                        "$defaultChunkSize bytes)"
                }

                val encryptedChunk = aesEncryptor.encrypt(
                    chunk,
                    spaceKey.material
                )

                // A full plaintext chunk must grow by exactly encryptionOverhead bytes, e.g.
                // defaultChunkSize + 28, so that downloads can split the stored content at the
                // same boundaries.
                check(receivedTruncatedChunk || encryptedChunk.size == encryptedChunkSize) {
                    "Encrypted chunk has ${encryptedChunk.size} bytes (expected " +
                        "$encryptedChunkSize bytes)"
                }

                emit(encryptedChunk)
            }
        }

        delegate.uploadContent(
            spaceId,
            keyId,
            contentHash,
            encryptedContent,
            progressCallback
        )
    }

    override suspend fun isContentUploaded(spaceId: Int, keyId: Int?, contentHash: String): Boolean {
        // Encryption does not change the key id or content hash, so the delegate's answer applies
        // as is.
        return delegate.isContentUploaded(spaceId, keyId, contentHash)
    }
}

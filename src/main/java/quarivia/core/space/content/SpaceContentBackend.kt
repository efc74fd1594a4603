package quarivia.core.space.content

import kotlinx.coroutines.flow.Flow

import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.NotFoundException

interface SpaceContentBackend {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes per chunk unless a caller passes its own chunkSize.
     */
    val defaultChunkSize: Int get() = 10 * 1024 * 1024 // 10MB

    /**
     * Download content
     *
     * @param spaceId Space ID
     * @param file File to download
     * @param chunkSize Chunk size
     * @return Content, or [null] if not found
     */
    suspend fun downloadContentOrNull(
        spaceId: Int,
        file: FileMetadata,
        chunkSize: Int = defaultChunkSize
    ): Flow<ByteArray>?

    /**
     * Get a stream of the content of a file
     *
     * @param spaceId Space ID
     * @param file File metadata of the file to stream
     * @param chunkSize Chunk size
     * @return Byte stream
     *
     * @throws NotFoundException If the content is not found
     */
    suspend fun downloadContent(
        spaceId: Int,
        file: FileMetadata,
        chunkSize: Int = defaultChunkSize
    ): Flow<ByteArray> = downloadContentOrNull(spaceId, file, chunkSize)
        ?: throw NotFoundException(
            "Content of file ${file.hash} not found in space $spaceId"
        )

    /**
     * Upload content
     *
     * @param spaceId Space ID
     * @param keyId Key ID
     * @param contentHash Content hash
     * @param content Content to upload
     * @param progressCallback Callback to receive upload progress (0 to 1)
     */
    suspend fun uploadContent(
        spaceId: Int,
        keyId: Int?,
        contentHash: String,
        content: Flow<ByteArray>,
        progressCallback: (Double) -> Unit
    )

    /**
     * Check if the specified content hash is uploaded.
     *
     * Returns [true] if the file is uploaded, [false] if the content still needs to be re-uploaded.
     */
    suspend fun isContentUploaded(spaceId: Int, keyId: Int?, contentHash: String): Boolean
}

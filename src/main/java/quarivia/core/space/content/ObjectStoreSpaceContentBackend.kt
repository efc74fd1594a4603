package quarivia.core.space.content

import kotlinx.coroutines.flow.Flow

import quarivia.core.objectstore.ObjectLocator
import quarivia.core.objectstore.ObjectStore
import quarivia.core.space.model.FileMetadata

class ObjectStoreSpaceContentBackend(
    private val blobStore: ObjectStore,
    private val uploadStore: ObjectStore
) : SpaceContentBackend {
    /**
     * Downloads read from blobStore by content key. Uploads and upload checks use uploadStore by
     * upload key. The content key of a file is the upload key of its key id and content hash, so
     * content uploaded here is found by downloads when both stores are the same.
     */
    private val objectLocator = ObjectLocator()

    override suspend fun downloadContentOrNull(
        spaceId: Int,
        file: FileMetadata,
        chunkSize: Int
    ): Flow<ByteArray>? {
        val key = objectLocator.getContentKey(spaceId, file)

        return blobStore.getObjectAsFlowOrNull(key, chunkSize)
    }

    override suspend fun uploadContent(
        spaceId: Int,
        keyId: Int?,
        contentHash: String,
        content: Flow<ByteArray>,
        progressCallback: (Double) -> Unit
    ) {
        val key = objectLocator.getUploadKey(spaceId, keyId, contentHash)

        // For now don't respond for progress

        uploadStore.putObject(key, content)
        // Progress is reported once, as 1.0, only after putObject returns. If putObject throws,
        // the callback is never called.
        progressCallback(1.0)
    }

    override suspend fun isContentUploaded(
        spaceId: Int,
        keyId: Int?,
        contentHash: String
    ): Boolean {
        val key = objectLocator.getUploadKey(spaceId, keyId, contentHash)

        return uploadStore.doesObjectExist(key)
    }
}

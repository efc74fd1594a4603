package quarivia.core.objectstore

import quarivia.core.space.model.FileMetadata

/**
 * Where a space's objects lie in the object store.
 */
class ObjectLocator {
    /**
     * The trailing "/" keeps space 1's prefix from matching space 12's keys.
     */
    fun getSpacePrefix(spaceId: Int) = "$spaceId/"

    /**
     * Content is stored per key id, since the same content encrypted with another key is another
     * object; "plain" stands for content without a key id.
     */
    fun getUploadKey(spaceId: Int, keyId: Int?, contentHash: String) =
        "${getSpacePrefix(spaceId)}content/${keyId ?: "plain"}/$contentHash"

    fun getContentKey(spaceId: Int, file: FileMetadata) = getUploadKey(spaceId, file.keyId, file.contentHash)
}

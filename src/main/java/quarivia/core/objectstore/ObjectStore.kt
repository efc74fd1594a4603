package quarivia.core.objectstore

import kotlinx.coroutines.flow.Flow

/**
 * A store of objects (byte arrays) under string keys such as "12/key/1".
 */
interface ObjectStore {
    /**
     * Returns null when no object has this key.
     */
    suspend fun getObjectAsByteArrayOrNull(key: String): ByteArray?

    /**
     * The object in chunks of exactly [chunkSize] bytes, except the last one, which may be shorter.
     * Null if there is no such object.
     */
    suspend fun getObjectAsFlowOrNull(key: String, chunkSize: Int): Flow<ByteArray>?

    suspend fun putObject(key: String, content: ByteArray)
    /**
     * Writing to an existing key replaces its object.
     */
    suspend fun putObject(key: String, content: Flow<ByteArray>)
    suspend fun deleteObject(key: String)
    suspend fun doesObjectExist(key: String): Boolean

    /**
     * The keys of all objects whose key starts with [prefix], a folder such as "12/key/".
     */
    suspend fun listObjects(prefix: String): List<String>

    /**
     * Copies sourceKey from sourceStore into this store as destKey. Throws NotFoundException when
     * the source is missing.
     */
    suspend fun copyObjectFrom(sourceStore: ObjectStore, sourceKey: String, destKey: String)

    /**
     * Copies every object under [sourcePrefix] to the same relative key under [destPrefix].
     */
    suspend fun copyRecursive(sourcePrefix: String, destPrefix: String) {
        listObjects(sourcePrefix).forEach {
            // The source is this store. For example, "12/" to "13/" copies "12/metadata/file/h" to
            // "13/metadata/file/h".
            copyObjectFrom(this, it, destPrefix + it.removePrefix(sourcePrefix))
        }
    }
}

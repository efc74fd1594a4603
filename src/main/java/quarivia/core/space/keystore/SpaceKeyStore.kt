package quarivia.core.space.keystore

import java.security.SecureRandom
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.objectstore.ObjectStore
import quarivia.core.util.error.NotFoundException

/**
 * A key of a space: [material] is a 256-bit AES key.
 */
class SpaceKey(val id: Int, val material: ByteArray)

/**
 * The keys of the spaces, each stored as an object at "<space prefix>key/<keyId>".
 */
class SpaceKeyStore(private val objectStore: ObjectStore) {
    private val objectLocator = ObjectLocator()
    private val random = SecureRandom()

    /**
     * Ends in "key/", so a key's id is the last path segment of its object name.
     */
    private fun keyPrefix(spaceId: Int) = "${objectLocator.getSpacePrefix(spaceId)}key/"

    /**
     * A missing key object throws NotFoundException rather than returning null.
     */
    suspend fun loadKey(spaceId: Int, keyId: Int): SpaceKey {
        val material = objectStore.getObjectAsByteArrayOrNull(keyPrefix(spaceId) + keyId)
            ?: throw NotFoundException("Key $keyId of space $spaceId not found")
        return SpaceKey(keyId, material)
    }

    /**
     * Makes a new random key for the space, with the next free key id, and stores it.
     */
    suspend fun createKey(spaceId: Int): SpaceKey {
        // The next id is the highest stored id plus one, or 1 when there are none: keys 1, 2 and 5
        // give 6. Every object name under the prefix must parse as an Int, or toInt throws
        // NumberFormatException.
        val keyId = (objectStore.listObjects(keyPrefix(spaceId)).maxOfOrNull { it.substringAfterLast('/').toInt() } ?: 0) + 1
        // 32 random bytes from SecureRandom make the 256-bit key material.
        val key = SpaceKey(keyId, ByteArray(32).also { random.nextBytes(it) })
        objectStore.putObject(keyPrefix(spaceId) + keyId, key.material)
        return key
    }
}

/*
 * Keeps a space's attestations in the object store, one JSON object per attestation id, and reads
 * them back by listing the space's attestation folder.
 */
package quarivia.core.notary.backend.repository

import kotlinx.serialization.json.Json
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.objectstore.ObjectStore

/**
 * Keeps each attestation of a space as JSON at "<space prefix>attestation/<attestationId>".
 */
class ObjectStoreAttestationRepository(private val objectStore: ObjectStore) : AttestationRepository {
    private val objectLocator = ObjectLocator()

    /**
     * Example: space 12 gives the prefix "12/attestation/".
     */
    private fun attestationPrefix(spaceId: Int) = "${objectLocator.getSpacePrefix(spaceId)}attestation/"

    /**
     * A key that is listed but has no object by the time it is read is skipped by mapNotNull.
     */
    override suspend fun findSpaceAttestations(spaceId: Int): List<SpaceAttestation> =
        objectStore.listObjects(attestationPrefix(spaceId)).mapNotNull { key ->
            objectStore.getObjectAsByteArrayOrNull(key)?.let {
                Json.decodeFromString(SpaceAttestation.serializer(), it.decodeToString())
            }
        }

    override suspend fun insertSpaceAttestation(spaceId: Int, attestationId: String, fromCommitId: Int, toCommitId: Int) {
        val json = Json.encodeToString(SpaceAttestation.serializer(), SpaceAttestation(attestationId, fromCommitId, toCommitId))
        // Inserting an attestation id that already exists overwrites the earlier object.
        objectStore.putObject(attestationPrefix(spaceId) + attestationId, json.encodeToByteArray())
    }
}

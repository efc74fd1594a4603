package quarivia.core.notary.backend.repository

import kotlinx.serialization.Serializable

/**
 * An attestation of a space's commits from [fromCommitId] to [toCommitId].
 */
@Serializable
data class SpaceAttestation(val attestationId: String, val fromCommitId: Int, val toCommitId: Int)

interface AttestationRepository {
    /**
     * Returns an empty list when the space has no attestations.
     */
    suspend fun findSpaceAttestations(spaceId: Int): List<SpaceAttestation>
    /**
     * Records the attestation of commits fromCommitId to toCommitId under attestationId.
     */
    suspend fun insertSpaceAttestation(spaceId: Int, attestationId: String, fromCommitId: Int, toCommitId: Int)
}

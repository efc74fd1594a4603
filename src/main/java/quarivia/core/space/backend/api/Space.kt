/*
 * Declares the space API's data: a space's state at one commit with its file, directory and size
 * totals, plus a clone request and its response.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class Space(
    val id: Int,
    val userId: Int,
    val encrypted: Boolean,
    val versioned: Boolean,
    val rootDirectoryHash: String,
    val commitId: Int,
    val latestAttestedCommitId: Int?,
    val name: String?,
    val filesTotal: Int,
    val directoriesTotal: Int,
    val contentSizeTotal: Long,
)

/**
 * Clone the space up to, but not including, [toCommitId].
 */
data class CloneSpaceRequest(val spaceId: Int, val toCommitId: Int)

data class CloneSpaceResponse(val space: Space)

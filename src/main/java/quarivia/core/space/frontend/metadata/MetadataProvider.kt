/*
 * Looks up directory and file metadata of one space by hash. Implementations supply only the two
 * nullable lookups. getDirectory and getFile build on them and turn a missing record into a
 * MissingMetadataException that names the hash and spaceId.
 */
package quarivia.core.space.frontend.metadata

import quarivia.core.space.MissingMetadataException
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

/**
 * Metadata of one space, looked up by hash.
 */
interface MetadataProvider {
    val spaceId: Int

    suspend fun getDirectoryOrNull(hash: String): DirectoryMetadata?
    suspend fun getFileOrNull(hash: String): FileMetadata?

    suspend fun getDirectory(hash: String): DirectoryMetadata =
        getDirectoryOrNull(hash) ?: throw MissingMetadataException("Directory $hash not found (space: $spaceId)")

    suspend fun getFile(hash: String): FileMetadata =
        getFileOrNull(hash) ?: throw MissingMetadataException("File $hash not found (space: $spaceId)")
}

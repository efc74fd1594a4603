package quarivia.core.space.backend.metadata.repository

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

/**
 * One page of [MetadataRepository.findByCommitId]; [continuationToken] is null on the last page.
 */
data class FindByCommitIdResult(
    val directories: List<DirectoryMetadata>,
    val files: List<FileMetadata>,
    val continuationToken: String?,
)

/**
 * Every record carries its own commitId, which chooses the commit its marker goes under.
 */
data class MetadataBatchInsert(
    val spaceId: Int,
    val directories: List<DirectoryMetadata>,
    val files: List<FileMetadata>,
)

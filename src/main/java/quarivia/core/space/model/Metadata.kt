package quarivia.core.space.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import quarivia.core.util.sha256Hex

/**
 * Settings of a space, carried by its root directory. [keyId] names the space key that content
 * uploaded to an encrypted space is encrypted with.
 */
@Serializable
data class SpaceConfig(
    val name: String?,
    val encrypted: Boolean,
    val versioned: Boolean,
    val salt: String,
    val keyId: Int? = null,
)

/**
 * Metadata records are content-addressed: [hash] is the hex SHA-256 of the record's other fields,
 * commitId included.
 */
@Serializable
data class DirectoryMetadata(
    val hash: String,
    val name: String,
    val commitId: Int,
    val directories: List<String>,
    val files: List<String>,
    val spaceConfig: SpaceConfig? = null,
) {
    companion object {
        fun create(
            name: String,
            commitId: Int,
            directories: List<String>,
            files: List<String>,
            spaceConfig: SpaceConfig? = null,
        ): DirectoryMetadata {
            // The hash is taken over the record with hash set to "", so it never feeds into
            // itself. Any change to another field, commitId included, gives a new hash.
            val record = DirectoryMetadata("", name, commitId, directories, files, spaceConfig)
            // kotlinx Json writes fields in declaration order and by default leaves out fields at
            // their default value. Renaming or reordering fields changes every hash. A new field
            // with a default keeps old hashes as long as it holds that default.
            return record.copy(hash = sha256Hex(Json.encodeToString(serializer(), record).encodeToByteArray()))
        }
    }
}

@Serializable
data class FileMetadata(
    val hash: String,
    val name: String,
    val commitId: Int,
    val contentHash: String,
    val size: Long,
    val keyId: Int?,
) {
    companion object {
        fun create(name: String, commitId: Int, contentHash: String, size: Long, keyId: Int?): FileMetadata {
            // keyId has no default, so it is always in the hashed JSON, even when null.
            val record = FileMetadata("", name, commitId, contentHash, size, keyId)
            return record.copy(hash = sha256Hex(Json.encodeToString(serializer(), record).encodeToByteArray()))
        }
    }
}

data class SpaceLimits(val maxFileSize: Long)

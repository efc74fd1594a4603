package quarivia.core.space.frontend.metadata.assembly

/**
 * What a local file looked like when it was last read; [lastModifiedTime] is in epoch millis.
 */
data class FileAttributes(
    val lastModifiedTime: Long,
    val size: Long,
    val executable: Boolean,
    val writable: Boolean,
)

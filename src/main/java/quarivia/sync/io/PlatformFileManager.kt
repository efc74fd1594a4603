/*
 * Reads a local file's modification time in epoch millis, its size and its executable and writable
 * flags into a FileAttributes, through the single instance that getInstance returns.
 */
package quarivia.sync.io

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import quarivia.core.space.frontend.metadata.assembly.FileAttributes

class PlatformFileManager private constructor() {
    /**
     * @throws java.nio.file.NoSuchFileException if the file is gone
     */
    fun readFileSummary(path: Path): FileAttributes {
        // Executable and writable come from separate access checks for the running process, not
        // from the basic attributes.
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java)
        return FileAttributes(
            lastModifiedTime = attributes.lastModifiedTime().toMillis(),
            size = attributes.size(),
            executable = Files.isExecutable(path),
            writable = Files.isWritable(path),
        )
    }

    companion object {
        private val instance = PlatformFileManager()

        fun getInstance() = instance
    }
}

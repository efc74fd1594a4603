/*
 * Computes a file's content hash by streaming it through SHA-256 in 64 KiB reads, so a large file
 * is never held in memory whole.
 */
package quarivia.ocas

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import quarivia.core.util.toHex

object JvmContentHashGenerator {
    /**
     * Hex SHA-256 of the space's [salt] followed by the file's content.
     */
    fun computeFileHash(path: Path, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The salt goes in first, so the same bytes give different hashes in spaces with different
        // salts.
        digest.update(salt.encodeToByteArray())
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex()
    }
}

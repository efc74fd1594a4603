package quarivia.core.util

import java.security.MessageDigest
import kotlinx.datetime.Clock

/**
 * Epoch milliseconds, which do not depend on the local time zone.
 */
fun millisNowUtc(): Long = Clock.System.now().toEpochMilliseconds()

/**
 * Hex SHA-256 of the given chunks, hashed in order.
 */
fun sha256Hex(vararg chunks: ByteArray): String {
    // Hashing chunks in order equals hashing their concatenation: sha256Hex(a, b) == sha256Hex(a +
    // b).
    val digest = MessageDigest.getInstance("SHA-256")
    chunks.forEach { digest.update(it) }
    return digest.digest().toHex()
}

/**
 * Two lowercase hex digits per byte, with negative bytes shown unsigned (-1 gives "ff"). A 32-byte
 * SHA-256 digest therefore gives 64 characters.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

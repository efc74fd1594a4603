package quarivia.client.util

import java.net.InetAddress

/**
 * hostname is resolved once, when HostInfo is first used, and kept for the life of the process.
 */
object HostInfo {
    /**
     * The name of this machine, or "localhost" when it has none that resolves.
     */
    val hostname: String = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("localhost")
}

package quarivia.core.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A named logger of the back end. Messages are handed on to slf4j.
 */
class PicologLogger private constructor(private val logger: Logger) {
    /**
     * The message is logged as given, with no placeholder substitution.
     */
    fun debug(message: String) = logger.debug(message)
    fun info(message: String) = logger.info(message)
    fun warn(message: String) = logger.warn(message)

    companion object {
        // slf4j returns the logger registered under this name, so equal names share output
        // settings.
        fun create(name: String) = PicologLogger(LoggerFactory.getLogger(name))
    }
}

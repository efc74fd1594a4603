package quarivia.core.space.backend.api.error

/**
 * The space was moved to another root by someone else while a change to it was being committed.
 */
class ConcurrentSpaceModificationException(message: String, cause: Throwable? = null) : Exception(message, cause)

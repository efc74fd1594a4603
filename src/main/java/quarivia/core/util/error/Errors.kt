package quarivia.core.util.error

class AlreadyExistsException(message: String) : Exception(message)

class InvalidArgumentException(message: String) : Exception(message)

class NotFoundException(message: String) : Exception(message)

/**
 * A service needed for the operation can't be reached for now; the operation may be retried.
 */
class UnavailableException(message: String, val details: String? = null) : Exception(message)

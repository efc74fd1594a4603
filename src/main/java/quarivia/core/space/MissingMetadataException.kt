/*
 * Declares an Exception subclass that carries only a message, with no cause.
 */
package quarivia.core.space

class MissingMetadataException(message: String) : Exception(message)

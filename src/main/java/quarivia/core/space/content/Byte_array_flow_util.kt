package quarivia.core.space.content

import kotlinx.coroutines.flow.Flow

/**
 * Chunks are decoded and appended in arrival order. An empty flow yields an empty string.
 */
suspend fun Flow<ByteArray>.collectAsString(): String {
    var out = ""

    collect {
        out += it.decodeToString()
    }

    return out
}

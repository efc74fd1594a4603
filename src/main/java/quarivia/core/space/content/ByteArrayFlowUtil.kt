package quarivia.core.space.content

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Chunks are appended in arrival order and decoded as a whole, so a character split between two
 * chunks stays intact. An empty flow yields an empty string.
 */
suspend fun Flow<ByteArray>.collectAsString(): String {
    val out = ByteArrayOutputStream()

    collect {
        out.write(it)
    }

    // Malformed UTF-8 decodes to replacement characters and does not throw.
    return out.toByteArray().decodeToString()
}

/**
 * The file's content in chunks of exactly [chunkSize] bytes, except the last one, which may be
 * shorter. An empty file yields no chunk.
 */
fun Path.readAsFlow(chunkSize: Int): Flow<ByteArray> = flow {
    // The file is opened on each collection and closed when the flow ends, fails or is cancelled.
    Files.newInputStream(this@readAsFlow).use { input ->
        while (true) {
            // readNBytes blocks until chunkSize bytes are read or the file ends, so only the last
            // chunk can be short.
            val chunk = input.readNBytes(chunkSize)
            if (chunk.isEmpty()) break
            emit(chunk)
        }
    }
}.flowOn(Dispatchers.IO)

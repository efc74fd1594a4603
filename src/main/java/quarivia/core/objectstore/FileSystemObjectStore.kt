/*
 * Implements the object store on a local folder, where each key is a file path under the root.
 * Writes stream the content into a uniquely named file under root/.tmp and then move it atomically
 * onto the target. Listing walks the prefix folder, leaves out the temp files and returns keys
 * joined with "/". Most of the blocking file calls run on the IO dispatcher.
 */
package quarivia.core.objectstore

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext
import quarivia.core.space.content.readAsFlow
import quarivia.core.util.error.NotFoundException

/**
 * An [ObjectStore] over a folder: a key is a path relative to [root]. Objects are written to a
 * temporary file first and then moved in place, so a reader never sees half an object.
 */
class FileSystemObjectStore(private val root: Path) : ObjectStore {
    /**
     * The temp folder lies inside root, so the move lands on the same file system, which
     * ATOMIC_MOVE needs.
     */
    private val tempDir = root.resolve(".tmp")

    /**
     * Example: key "12/key/1" maps to root/12/key/1.
     */
    private fun pathOf(key: String): Path = root.resolve(key)

    /**
     * Only a missing file yields null; any other I/O error propagates.
     */
    override suspend fun getObjectAsByteArrayOrNull(key: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            pathOf(key).readBytes()
        } catch (e: java.nio.file.NoSuchFileException) {
            null
        }
    }

    override suspend fun getObjectAsFlowOrNull(key: String, chunkSize: Int): Flow<ByteArray>? {
        val path = pathOf(key)
        // A missing path or a directory gives null.
        if (!path.isRegularFile()) {
            return null
        }
        return path.readAsFlow(chunkSize)
    }

    /**
     * The byte array is sent as a flow of one chunk.
     */
    override suspend fun putObject(key: String, content: ByteArray) = putObject(key, flowOf(content))

    override suspend fun putObject(key: String, content: Flow<ByteArray>): Unit = withContext(Dispatchers.IO) {
        val target = pathOf(key)
        Files.createDirectories(tempDir)
        // Each write gets its own temp name, so writers to the same key never share a partial
        // file.
        val temp = Files.createTempFile(tempDir, "object", ".tmp")
        try {
            Files.newOutputStream(temp).use { output -> content.collect { output.write(it) } }
            Files.createDirectories(target.parent)
            // REPLACE_EXISTING makes the last finished write of a key win.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move there is nothing left to delete; if writing or moving fails,
            // this removes the partial temp file.
            Files.deleteIfExists(temp)
        }
    }

    override suspend fun deleteObject(key: String) {
        withContext(Dispatchers.IO) { Files.deleteIfExists(pathOf(key)) }
    }

    override suspend fun doesObjectExist(key: String) = pathOf(key).isRegularFile()

    override suspend fun listObjects(prefix: String): List<String> = withContext(Dispatchers.IO) {
        // The prefix has to name a folder. A prefix that is not a folder, such as "12/ke", gives
        // an empty list.
        val folder = pathOf(prefix)
        if (!folder.isDirectory()) {
            return@withContext emptyList()
        }
        // Relativizing against root and joining the path parts with "/" gives keys in store form
        // whatever the platform's separator is, sorted in string order.
        Files.walk(folder).use { paths ->
            paths.filter { it.isRegularFile() && !it.startsWith(tempDir) }
                .map { root.relativize(it).joinToString("/") }
                .sorted()
                .toList()
        }
    }

    override suspend fun copyObjectFrom(sourceStore: ObjectStore, sourceKey: String, destKey: String) {
        // The source is read in chunks of 1 MiB (1048576 bytes).
        val content = sourceStore.getObjectAsFlowOrNull(sourceKey, 1024 * 1024)
            ?: throw NotFoundException("Object $sourceKey not found")
        putObject(destKey, content)
    }
}

package quarivia.sync.localwatch

import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import org.slf4j.LoggerFactory
import quarivia.core.space.frontend.metadata.assembly.FileAttributes
import quarivia.sync.filestate.FileStateStore
import quarivia.sync.filter.PathFilterEngine
import quarivia.sync.io.PlatformFileManager

enum class FileChangeType {
    PUT, DELETE
}

/**
 * A file, by path relative to the local folder, that was put (created or changed) or deleted.
 */
data class FileChange(val path: String, val type: FileChangeType)

/**
 * Watches the files of [localDir] that [pathFilter] includes and that are no larger than
 * [maxFileSize]. At start it reports the files that differ from what [fileStateStore] last saw
 * (PUT) and the stored files that are gone (DELETE); then it looks at the folder every [pollMillis] ms and
 * reports what changed since the last look, until [stop].
 */
class LocalWatch(
    private val localDir: Path,
    private val fileStateStore: FileStateStore,
    private val name: String,
    private val pathFilter: PathFilterEngine,
    private val maxFileSize: Long,
    private val pollMillis: Long = 500,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    @Volatile
    private var running = false

    fun start(callback: (List<FileChange>) -> Unit) {
        // Rebuilds relative paths from stored states: a file in directory "" keeps its bare name,
        // others get "dir/name".
        val stored = fileStateStore.findAllDirectories()
            .flatMap { fileStateStore.findFilesByDirectory(it, false) }
            .associate { (if (it.directory == "") it.filename else "${it.directory}/${it.filename}") to it.attributes }
        // Starting from the stored states makes the first look report changes since the last sync,
        // not every file as new.
        var previous = stored
        running = true
        // A daemon thread, so a watch that is never stopped does not keep the JVM alive.
        Thread({
            while (running) {
                try {
                    val current = scan()
                    // PUT for a path that is new or whose timestamp, size, executable or writable
                    // flag differs from the last look.
                    val changes = current.filter { (path, attributes) -> previous[path] != attributes }
                        .map { FileChange(it.key, FileChangeType.PUT) } +
                        (previous.keys - current.keys)
                            .filter { pathFilter.isFileIncluded(it) && !Files.exists(localDir.resolve(it)) }
                            .map { FileChange(it, FileChangeType.DELETE) }
                    // The new baseline is kept even when there is nothing to report.
                    previous = current
                    // running is checked again so that no callback follows a stop made during the
                    // scan.
                    if (changes.isNotEmpty() && running) {
                        callback(changes)
                    }
                } catch (e: IOException) {
                    log.debug("Looking at $localDir failed, will look again ($e)")
                } catch (e: UncheckedIOException) {
                    log.debug("Looking at $localDir failed, will look again ($e)")
                }
                // The watch waits pollMillis after every look, failed ones included, so stop takes
                // effect within about one interval.
                Thread.sleep(pollMillis)
            }
        }, "$name-watch").apply { isDaemon = true }.start()
    }

    fun stop() {
        running = false
    }

    /**
     * The stream is collected inside use, so the walk's directory handles close before files are
     * read.
     */
    private fun scan(): Map<String, FileAttributes> = Files.walk(localDir).use { paths ->
        paths.filter { it.isRegularFile() }
            .toList()
            .map { localDir.relativize(it).joinToString("/") }
            .filter { pathFilter.isFileIncluded(it) }
            .mapNotNull { path ->
                try {
                    // Files larger than maxFileSize are left out, as if they were not there.
                    PlatformFileManager.getInstance().readFileSummary(localDir.resolve(path)).takeIf { it.size <= maxFileSize }
                        ?.let { path to it }
                } catch (e: java.nio.file.NoSuchFileException) {
                    // A file deleted between the walk and this read is skipped.
                    null
                }
            }
            .toMap()
    }
}

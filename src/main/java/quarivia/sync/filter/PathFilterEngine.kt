package quarivia.sync.filter

import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * Selects files by glob patterns over their relative paths: with no rules every file is included,
 * else a file that a rule matches.
 */
class PathFilterEngine(selectionRules: List<String>) {
    private val matchers = selectionRules.map { FileSystems.getDefault().getPathMatcher("glob:$it") }

    fun isFileIncluded(path: String): Boolean =
        matchers.isEmpty() || matchers.any { it.matches(Path.of(path)) }
}

package quarivia.core.space.backend.metadata.repository

import java.util.ConcurrentModificationException
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.until
import kotlinx.serialization.json.Json
import quarivia.core.logging.PicologLogger
import quarivia.core.objectstore.ObjectStore
import quarivia.core.repository.QueryParams
import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.util.error.AlreadyExistsException

class ObjectStoreSpaceRepository(
    private val clientName: String,
    private val objectStore: ObjectStore,
    private val writeLockVerificationPause: Long = 0,
): SpaceRepository {

    private val log = PicologLogger.create("quarivia.core.space.backend.metadata.repository.ObjectStoreSpaceRepository")
    private val attributesFilename = "attributes.json"
    private val spaceIdSequencePath = "space_id_sequence"
    private val spaceListPath = "spaces"
    private val lockFilePath = "lock"

    private var lockFileAccessFailureTime : Long? = null

    override suspend fun insert(entity: Space) {
        withWriteLock {
            // Ensure that a space with a given name does not already exist
            if (entity.name != null) {
                // This name check runs under the lock, so of two concurrent inserts with the same
                // user and name only the first passes it.
                val existingSpace = findAll().find { it.userId == entity.userId && it.name == entity.name }
                if (existingSpace != null) {
                    throw AlreadyExistsException("Space with name '${entity.name}' already exists")
                }
            }

            (objectStore.getObjectAsByteArrayOrNull(spaceListPath)?.decodeToString() ?: "")
                .let {
                    // Each id is stored on its own newline-terminated line; blank lines are
                    // skipped when reading.
                    val newSpaceList = it + entity.id + "\n"
                    objectStore.putObject(spaceListPath, newSpaceList.encodeToByteArray())
                }

            // Serialize space to JSON and write to object store
            putSpaceJson(entity)
        }
    }

    override suspend fun deleteSpace(spaceId: Int) {
        withWriteLock {
            // Remove spaceId from list of spaces and write back to object store
            (objectStore.getObjectAsByteArrayOrNull(spaceListPath)?.decodeToString() ?: "")
                .lines()
                .filter { it != "" }
                .map { it.toInt() }
                .filter { it != spaceId }
                .joinToString("\n")
                .let {
                    // A trailing newline keeps the next appended id on its own line; if the list
                    // becomes empty the file holds just "\n".
                    val newSpaceList = it + "\n"
                    objectStore.putObject(spaceListPath, newSpaceList.encodeToByteArray())
                }
        }
        // Only delete the reference to the space. Do not physically delete it.
        objectStore.deleteObject(getAttributesFilePath(spaceId))
    }

    override suspend fun loadSpaceOrNull(spaceId: Int): Space? {
        // Load serialization format from object store
        val json = objectStore.getObjectAsByteArrayOrNull(getAttributesFilePath(spaceId))
            ?.decodeToString() ?: return null
        // Deserialize from JSON
        return Json.decodeFromString(Space.serializer(), json)
    }

    override suspend fun findSpacesByUserId(userId: Int): List<Space> {
        return findAll().filter { it.userId == userId }
    }

    override suspend fun findSpaceByUserIdAndName(userId: Int, name: String): Space? {
        return findAll().find { it.userId == userId && it.name == name }
    }

    override suspend fun findAll(): List<Space> {
        val spaces = objectStore.getObjectAsByteArrayOrNull(spaceListPath)
            ?.decodeToString() ?: ""

        // Every lookup by user or name reads and parses all spaces, so cost grows with the number
        // of spaces.
        return spaces
            .lines()
            .filter { it != "" }
            .map { it.toInt() }
            .map { loadSpace(it) }
    }

    override suspend fun findWhere(where: QueryParams): List<Space> {
        throw UnsupportedOperationException()
    }

    override suspend fun updateSpace(
        spaceId: Int,
        currentRootDirectoryHash: String,
        newRootDirectory: DirectoryMetadata,
        filesDelta: Int,
        directoriesDelta: Int,
        contentSizeDelta: Long,
    ) = withWriteLock {
        val space = loadSpace(spaceId)

        // Make sure that the space is still at the expected state
        if(space.rootDirectoryHash != currentRootDirectoryHash) {
            throw ConcurrentModificationException("Space $spaceId is not at expected root directory hash $currentRootDirectoryHash")
        }

        val newSpace = space.copy(
            rootDirectoryHash = newRootDirectory.hash,
            commitId = newRootDirectory.commitId,
            name = newRootDirectory.spaceConfig?.name,
            filesTotal = space.filesTotal + filesDelta,
            directoriesTotal = space.directoriesTotal + directoriesDelta,
            contentSizeTotal = space.contentSizeTotal + contentSizeDelta,
        )
        putSpaceJson(newSpace)
        return@withWriteLock newSpace
    }

    override suspend fun updateLatestAttestedCommitId(
        spaceId: Int,
        latestAttestedCommitId: Int
    ) {
        withWriteLock {
            // Load the space
            val space = loadSpace(spaceId)

            // Update and serialize
            val newSpace = space.copy(
                latestAttestedCommitId = latestAttestedCommitId,
            )
            putSpaceJson(newSpace)
        }
    }

    override suspend fun update(entity: Space) {
        withWriteLock {
            putSpaceJson(entity)
        }
    }

    /**
     * Loads the next available space id from the "space_id_sequence" file.
     */
    override suspend fun loadNextId(): Int  = withWriteLock {
        val current = objectStore.getObjectAsByteArrayOrNull(spaceIdSequencePath)
            ?.decodeToString()
            ?.toInt()
            ?: 0


        val next = current + 1
        objectStore.putObject(spaceIdSequencePath, next.toString().encodeToByteArray())
        // Returns the value before incrementing: with no sequence file the first id is 0 and the
        // file then holds 1.
        return@withWriteLock current
    }

    //
    // PRIVATE FUNCTIONS
    // These are not part of the public API of this repository but are used internally.
    //

    /**
     * Acquires a lock, executes the given action, and then releases the lock.
     */
    private suspend fun <T> withWriteLock(action: suspend () -> T): T {
        var lockObtained = false
        while(!lockObtained) {
            createWriteLockFile(60 * 1000)
            // Wait by a random percentage of the pause time to reduce the chance of two processes trying to take the lock at the same time
            delay(((Random.nextDouble() + 0.2) * writeLockVerificationPause * 2).toLong())
            val lockContent = objectStore.getObjectAsByteArrayOrNull(lockFilePath)?.decodeToString()
            // Ownership is decided by reading the lock back after the pause: if another client
            // overwrote the file meanwhile, its name prefix won't match and the whole acquire
            // cycle repeats, with no limit on retries.
            lockObtained = lockContent != null && lockContent.startsWith("$clientName, ")
            if (!lockObtained) {
                log.warn("Write lock was taken away by '${lockContent ?: "unknown"}'. Will try again ...")
            }
        }

        try {
            // The lock file is deleted in finally, so it is released even when action throws, e.g.
            // on ConcurrentModificationException.
            return action()
        } finally {
            // Release the lock
            objectStore.deleteObject(lockFilePath)
        }
    }

    /**
     * Waits for max [timeout] ms to create a lock file.
     * When the function returns the lock file was created.
     */
    private suspend fun createWriteLockFile(timeout: Long) {
        val lockCreationIntervalMs = 5 * 1000L
        // With the 60 000 ms timeout and 5 000 ms interval this makes 12 attempts, about a minute
        // of waiting, before giving up.
        for(i in 0 until (timeout/lockCreationIntervalMs)) {
            val lockContent = objectStore.getObjectAsByteArrayOrNull(lockFilePath)?.decodeToString()
            val lockAge = lockContent?.let { getLockAge(it) }
            when {
                // A lock counts as free when absent or at least 60 s old, so a holder whose action
                // runs longer than that can have its lock taken over by another client.
                lockAge == null || lockAge >= 60 * 1000 -> {
                    objectStore.putObject(lockFilePath, "$clientName, ${Clock.System.now().toEpochMilliseconds()}".encodeToByteArray())
                    return
                }
                else -> {
                    log.debug("Waiting for existing write lock to be released ...")
                    delay(lockCreationIntervalMs)
                }
            }
        }
        // We did not find an empty lock file -> give up
        throw Exception("Failed to acquire write lock after $timeout ms")
    }

    private fun getLockAge(lockContent: String): Long {
        return try {
            // Expects "<clientName>, <epochMillis>"; a client name containing a comma would shift
            // the timestamp field and fall into the failure branch.
            val timestamp = lockContent.split(",")[1].trim()
            val lockAge = Instant.fromEpochMilliseconds(timestamp.toLong()).until(Clock.System.now(), DateTimeUnit.MILLISECOND)
            // Cleared on every successful parse so a later unreadable lock starts its own age from
            // zero.
            lockFileAccessFailureTime = null // Reset the failure time
            lockAge
        } catch (e: Exception) {
            log.warn("Unable to read lock content '$lockContent'")
            // If the content cannot be parsed, the lock age is measured from the first failed read
            if (lockFileAccessFailureTime == null) {
                lockFileAccessFailureTime = Clock.System.now().toEpochMilliseconds()
            }
            // An unparseable lock is treated as aging from the first failed read in this instance,
            // so a corrupt lock file is overwritten once 60 s have passed since then.
            Clock.System.now().toEpochMilliseconds() - (lockFileAccessFailureTime ?: 0)
        }
    }

    /**
     * Converts a Space object to JSON and writes it to the object store.
     */
    private suspend fun putSpaceJson(space: Space) {
        val json = Json.encodeToString(serializer = Space.serializer(), value = space)
        objectStore.putObject(getAttributesFilePath(space.id), json.encodeToByteArray())
    }

    private fun getAttributesFilePath(spaceId: Int): String {
        return "$spaceId/$attributesFilename"
    }
}

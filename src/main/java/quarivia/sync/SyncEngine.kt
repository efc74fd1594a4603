package quarivia.sync

import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.BlockingDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.AccessDeniedException
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import org.slf4j.LoggerFactory
import quarivia.client.util.HostInfo
import quarivia.context.Database
import quarivia.core.space.MissingMetadataException
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.SpaceLimits
import quarivia.core.util.millisNowUtc
import quarivia.core.util.error.UnavailableException
import quarivia.ocas.JvmContentHashGenerator
import quarivia.sync.conflict.ConflictReason
import quarivia.sync.conflict.ConflictResolution
import quarivia.sync.conflict.ConflictResolver
import quarivia.sync.conflict.SimpleConflictResolver
import quarivia.sync.filestate.RdsFileStateStore
import quarivia.sync.filter.PathFilterEngine
import quarivia.sync.io.PlatformFileManager
import quarivia.sync.localwatch.FileChangeType
import quarivia.sync.localwatch.LocalWatch
import quarivia.sync.syncconnection.SyncConnection
import quarivia.sync.syncconnection.SyncConnectionEntity
import quarivia.sync.syncconnection.SyncConnectionOperations

class SyncEngine(
    val db: Database,
    val eventHandler: (SyncEngineEvent) -> Unit = {},
    val spaceFrontendService: SpaceFrontendService,
    private val syncConnection: SyncConnection,
    val limits: SpaceLimits,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    private val clientName = HostInfo.hostname

    private val pathFilter = PathFilterEngine(syncConnection.selectionRules)

    private var localWatch: LocalWatch? = null
    private val localChanges: BlockingDeque<LocalChange> = LinkedBlockingDeque()

    // Repeated sync requests collapse into one pending signal, so send never suspends and a burst
    // of watch events wakes the loop only once.
    internal val requestSyncChannel = Channel<Unit>(Channel.CONFLATED)
    private val syncJob = AtomicReference<Job>()
    private val stateChangeMutex = Mutex()

    private val pendingSync = AtomicBoolean(false)
    private val state = AtomicReference(SyncEngineState.IDLE)
    val fileStateStore = RdsFileStateStore(db, syncConnection.id)
    private val conflictResolver: ConflictResolver =
        SimpleConflictResolver(ConflictResolution.BACKUP_AND_OVERWRITE_LOCAL)

    private val syncConnectionEntity = db.transaction {
        SyncConnectionEntity[syncConnection.id]
    }

    suspend fun setEnabled(desireEnabled: Boolean) {
        // Cheap check before taking the mutex; it is repeated under the lock because another
        // caller may change the state while this one waits.
        if (desireEnabled == isEnabled()) {
            return // No change required
        }

        log.debug("Setting sync con enabled=$desireEnabled")

        // Don't allow multiple setEnabled calls to run at the same time
        withTimeout(10 * 1000) {
            stateChangeMutex.lock()
        }

        try {
            if (desireEnabled == isEnabled()) {
                return // enabled status was changed by another
                // invocation of setEnabled while waiting for the mutex
            }

            if (desireEnabled) {
                start()
            } else {
                stop()
            }
        } finally {
            stateChangeMutex.unlock()
        }
    }

    private fun start() {
        log.info("Starting file synchronization for sync connection ${syncConnection.id} " +
                "(${syncConnection.localDir}  <->  space://${syncConnection.spaceId}/${syncConnection.spaceDir})")

        // start must never run while a sync job exists; setEnabled guarantees this by checking
        // isEnabled under the mutex.
        check(syncJob.get() == null)

        state.set(SyncEngineState.IDLE)
        // Changes queued before a previous stop are dropped; the watch reports the current state
        // afresh.
        localChanges.clear()

        val watch = LocalWatch(
            syncConnection.localDir,
            fileStateStore,
            "sc${syncConnection.id}",
            pathFilter,
            limits.maxFileSize,
        )
        watch.start { changes ->
            for (change in changes) {
                addChange(LocalChange(change.path, change.type))
            }
            // Every batch of watch events also wakes the sync loop.
            requestSync()
        }
        localWatch = watch

        syncJob.set(GlobalScope.launch(Dispatchers.Default + CoroutineName("sc${syncConnection.id}-sync")) {
            syncLoop()
            log.debug("Sync loop terminated")
        })
    }

    private suspend fun syncLoop() {
        val recentErrorsLimit = 10
        val recentErrors = ConcurrentLinkedQueue<Error>()

        while (true) {
            try {
                state.set(SyncEngineState.WORKING)

                // Cleared before performSync so any requestSync arriving during the sync sets it
                // again and the loop runs another pass at once instead of waiting 60 s.
                pendingSync.set(false)
                performSync()

                if (pendingSync.get()) {
                    continue
                }

                state.set(SyncEngineState.IDLE)
                // Sleeps up to one minute, but a requestSync wakes it early through the conflated
                // channel.
                delayOrUntilSyncRequested(60000)
            } catch (e: ConcurrentSpaceModificationException) {
                log.warn("Concurrent update to storage detected - running another sync")
            } catch (e: InterruptedException) {
                log.debug("Interrupted")
                return
            } catch (e: CancellationException) {
                log.debug("Cancelled")
                return
            } catch (e: NoSuchFileException) {
                log.warn("Restarting sync due to $e")
                delay(500)
            } catch (e: UnavailableException) {
                log.warn("Failed to perform sync due to unavailable error, will retry", e)

                val details = e.details ?: e.toString()
                eventHandler(SyncEngineEvent(SyncEngineAction.ERROR, details))

                state.set(SyncEngineState.ERROR_BACKOFF)
                delayOrUntilSyncRequested(30000)
            } catch (e: Exception) {
                log.error("Failed to perform sync", e)

                storeError(recentErrors, recentErrorsLimit, e)
                eventHandler(SyncEngineEvent(SyncEngineAction.ERROR, e.toString()))

                // Missing metadata clears the cached space data so the next pass fetches it again;
                // performSync has already reset the sync position for a full download.
                if (e is MissingMetadataException) {
                    spaceFrontendService.cleanCache(syncConnection.spaceId)
                }

                state.set(SyncEngineState.ERROR_BACKOFF)

                // Errors are matched by their toString, so only repeats of the same message within
                // the last 30 minutes raise the backoff.
                val errorCount = recentErrors.count { it.exception.toString() == e.toString() }

                // Example: the third identical error gives 3² = 9, so 9 × 30 000 = 270 000 ms;
                // from the eighth repeat the factor is capped at 50, i.e. 25 minutes.
                val delayMillis = getBackoffMillis(30000, errorCount)
                delayOrUntilSyncRequested(delayMillis)
            }
        }
    }

    private suspend fun delayOrUntilSyncRequested(millis: Long) {
        withTimeoutOrNull(millis) {
            requestSyncChannel.receive()
        }
    }

    private suspend fun stop() {
        log.info("Stopping file synchronization for sync connection ${syncConnection.id}")

        // The watch is stopped first so no new changes or sync requests arrive while the job is
        // being cancelled.
        localWatch?.stop()

        // Waits for the loop to finish; syncJob is cleared only afterwards, so isEnabled stays
        // true until the loop has really ended.
        syncJob.get()?.cancelAndJoin()
        syncJob.set(null)

        log.debug("Sync job has stopped")
    }

    fun isIdle(): Boolean {
        return state.get() == SyncEngineState.IDLE
    }

    private fun isEnabled(): Boolean {
        return syncJob.get() != null
    }

    fun requestSync() {
        log.debug("Sync requested of sc${syncConnection.id}")

        // Set synchronously so the running loop sees it even before the channel send below is
        // delivered.
        pendingSync.set(true)

        // Sent from a separate coroutine so callers, including the watch callback, never suspend.
        GlobalScope.launch(Dispatchers.Default) {
            requestSyncChannel.send(Unit)
        }
    }

    internal fun addChange(localChange: LocalChange) {
        log.debug("Change: $localChange")
        localChanges.put(localChange)
    }

    private suspend fun performSync() {
        log.info("Performing sync")
        eventHandler(SyncEngineEvent(SyncEngineAction.SYNC_START))

        val tx = spaceFrontendService.startTransaction(syncConnection.spaceId)
        val scOps = SyncConnectionOperations(
            clientName,
            eventHandler,
            fileStateStore,
            syncConnection,
            tx,
            ::performSync
        )

        // With no sync position the whole remote tree is downloaded; otherwise only the difference
        // since syncFrom.
        if (syncConnectionEntity.syncFrom == null) {
            // Nothing has been downloaded yet
            downloadRemoteCompletely(scOps)
        } else {
            try {
                downloadRemoteChanges(scOps)
            } catch (e: MissingMetadataException) {
                log.info("Downloading changes failed, falling back to full download ($e)")
                db.transaction {
                    // Clearing the position makes the next pass take the full-download branch; the
                    // exception is rethrown so the loop's error handling still applies.
                    syncConnectionEntity.setSyncPosition(null) // to download full directory next time
                }

                throw e
            }
        }

        // Local changes are processed only after remote changes have been downloaded, so uploads
        // are checked against the current remote state.
        while (localChanges.any()) {
            val nextChangePath = determineNextLocalChangePath()

            // Use most recent event for that file
            val change = localChanges
                .filter { it.path == nextChangePath }
                .maxBy { it.time }

            // Delay processing until 500 ms have passed since the most recent event for that path
            val changeAge = millisNowUtc() - change.time
            // Recently touched paths are left alone for 500 ms so a file still being written is
            // not uploaded half done; the loop re-evaluates after the wait.
            if (changeAge < 500) {
                delay(500 - changeAge)
            } else {
                processLocalChanges(scOps, nextChangePath)
            }
        }

        // Uploads inside this transaction move the base directory hash, so recording it keeps the
        // next sync from downloading our own changes.
        val baseDirHash = scOps.getBaseDirectory().hash
        if (syncConnectionEntity.syncFrom != baseDirHash) {
            // We uploaded local changes so the new syncFrom should reflect that so that we don't download those changes
            // in the next sync.
            log.debug("Updating sync position to uploaded local changes")

            db.transaction {
                syncConnectionEntity.setSyncPosition(baseDirHash)
            }
        }

        log.info("Sync completed")
        eventHandler(SyncEngineEvent(SyncEngineAction.SYNC_COMPLETED))
    }

    private suspend fun downloadRemoteCompletely(scOps: SyncConnectionOperations) {
        log.info("Downloading all changes from remote")
        val baseDir = scOps.getBaseDirectory()
        downloadRemoteDir(scOps, baseDir, "")

        db.transaction {
            syncConnectionEntity.setSyncPosition(baseDir.hash)
        }

        log.info("Downloading all changes done")
    }

    private suspend fun downloadRemoteChanges(scOps: SyncConnectionOperations) {
        val syncFrom = checkNotNull(syncConnectionEntity.syncFrom)
        // A stored syncTo from an interrupted run is reused, so the resumed download targets the
        // same remote state.
        val syncTo = syncConnectionEntity.syncTo ?: scOps.getBaseDirectory().hash

        if (syncFrom == syncTo) {
            // There seem to have been no changes since last sync
            log.debug("Nothing changed on the remote")
            return
        }

        log.debug("Downloading changes from $syncFrom to $syncTo")

        db.transaction {
            // Store target block in case of interruptions
            syncConnectionEntity.setSyncTo(syncTo)
        }

        val fileChanges = scOps.getFileChanges(syncFrom, syncTo)

        for ((i, change) in fileChanges.withIndex()) {
            // syncIndex lets an interrupted download skip the changes it had already applied for
            // this syncFrom/syncTo pair.
            if (i >= syncConnectionEntity.syncIndex && pathFilter.isFileIncluded(change.path)) {
                if (isDownloadNeeded(scOps, change.path)) {
                    scOps.downloadFile(change.path)

                    db.transaction {
                        syncConnectionEntity.syncIndex = i + 1
                    }
                }
            }
        }

        db.transaction {
            // Setting the position completes the range; the next sync starts from syncTo.
            syncConnectionEntity.setSyncPosition(syncTo)
        }

        log.debug("Downloading changes completed")
    }

    /**
     * Returns true when a change to the specified path should be downloaded.
     * Returns false when the download should be ignored because the local path
     * has a more recent version of the file.
     */
    private suspend fun isDownloadNeeded(
        scOps: SyncConnectionOperations,
        path: String,
    ): Boolean {
        val localPath = syncConnection.localDir.resolve(path)
        val localFileExists = Files.exists(localPath)
        val entity = fileStateStore.find(path)
        val fileMetadata = scOps.findFileByPathOrNull(path)

        if (entity != null) {
            // Equal metadata hash means this exact remote version was already written locally.
            if (entity.metadata == fileMetadata?.hash) {
                // File from the remote has already been stored
                log.debug("Ignoring remote change of '$path' as local file is already up to date")
                return false
            }

            if (!localFileExists) {
                // Local file has been deleted by user
                log.info("Ignoring remote change of '$path' as local file has been deleted by user")
                return false
            }

            val actualHash = JvmContentHashGenerator.computeFileHash(localPath, scOps.spaceConfig.salt)
            // The local file counts as unmodified if it still matches either the last synced
            // content or the new remote content; otherwise the user's edit wins and nothing is
            // downloaded.
            if (actualHash != entity.contentHash
                && actualHash != fileMetadata?.contentHash)
            {
                // Local file has changed by user
                log.info("Ignoring remote change of '$path' as local file has been modified by user")
                return false
            }
        } else if (localFileExists) {
            val actualHash = JvmContentHashGenerator.computeFileHash(localPath, scOps.spaceConfig.salt)
            // A local file not yet tracked blocks the download unless its content already equals
            // the remote one.
            if (actualHash != fileMetadata?.contentHash) {
                // Local has a different file version
                log.info("Ignoring remote change of '$path' as local file has been newly created by user")
                return false
            }
        }
        return true
    }

    private suspend fun processLocalChanges(scOps: SyncConnectionOperations, nextPath: String) {
        log.info("Processing local changes to '$nextPath'")

        val pathChanges = localChanges
            .filter { it.path == nextPath }

        // Only the newest event for the path decides what happens; all older events are removed
        // with it.
        val change = pathChanges.last()
        if (!isRelevantChange(change)) {
            log.info("Not a relevant change")
        } else {
            try {
                processChange(scOps, change)
            } catch (e: AccessDeniedException) {
                log.warn("Ignoring change to '${change.path}'. Access denied. Check file permissions.")
            }
        }
        // Removal happens even when the change was irrelevant or access was denied, so such a path
        // is not retried in this pass.
        localChanges.removeAll(pathChanges.toSet())
        log.info("Processing local changes done. ${localChanges.size} changes remaining")
    }

    private suspend fun processChange(
        scOps: SyncConnectionOperations,
        change: LocalChange,
    ) {
        // FIXME handle source of a move being filtered out while destination is included and vice versa
        if (change.type == FileChangeType.DELETE) {
            scOps.uploadFileDeletion(change.path)
            return
        }

        // A PUT whose content matches a pending DELETE elsewhere is sent as a remote move instead
        // of a fresh upload plus deletion.
        if (detectAndAttemptMove(scOps, change)) {
            return // return if local move could be detected and synced as remote move
        }

        // Check for conflict
        val conflictReason = checkForUploadConflict(scOps, change.path)
        val resolution = if (conflictReason != null) {
            conflictResolver.resolveConflict(syncConnection, change.path, conflictReason)
        } else {
            null // upload without conflict
        }

        // With no conflict or OVERWRITE_REMOTE the local file is uploaded; with
        // BACKUP_AND_OVERWRITE_LOCAL the remote version is downloaded over it.
        when (resolution) {
            null,
            ConflictResolution.OVERWRITE_REMOTE -> {
                scOps.uploadFile(change.path)
            }

            ConflictResolution.BACKUP_AND_OVERWRITE_LOCAL -> {
                scOps.downloadFile(change.path)
            }
        }
    }

    private suspend fun detectAndAttemptMove(
        scOps: SyncConnectionOperations,
        destinationChange: LocalChange,
    ): Boolean {
        // Compute content hash of the destination file to match it against deleted files
        val destinationContentHash = run {
            val path = syncConnection.localDir.resolve(destinationChange.path)
            JvmContentHashGenerator.computeFileHash(path, scOps.spaceConfig.salt)
        }

        // Search for delete change that corresponds to the destination file
        val sourceChange = localChanges
            // search all but the current change
            .filter { it.path != destinationChange.path }
            .filter { it.type == FileChangeType.DELETE }
            .filter {
                // A move is detected when the deleted file had the same content hash
                // as the destination file
                destinationContentHash == fileStateStore.find(it.path)?.contentHash
            }
            // take the last matching change
            .lastOrNull()

        if (sourceChange == null) {
            // no corresponding delete change has been found, not a move
            log.debug("No corresponding delete change found - not a move")

            return false
        }

        log.info("Applying local move of '${sourceChange.path}' to " +
                "'${destinationChange.path}' to remote")

        scOps.remoteMoveFile(sourceChange.path, destinationChange.path)

        // Remove source change
        val sourceChanges = localChanges.filter { it.path == sourceChange.path }
        // The source changes are in queue order; removal stops at the matched delete, so later
        // events for the source path stay queued.
        for (change in sourceChanges) {
            localChanges.remove(change)

            if (change == sourceChange) {
                break // also remove older changes
            }
        }

        // Remove destination change
        localChanges.remove(destinationChange)

        eventHandler(SyncEngineEvent(SyncEngineAction.MOVED, sourceChange.path, destinationChange.path))
        return true
    }

    private fun isRelevantChange(
        change: LocalChange,
    ): Boolean {
        val fileState = fileStateStore.find(change.path)

        if (change.type == FileChangeType.DELETE) {
            // If the file is in the database, we know that we can delete it
            return fileState != null
        }

        val localPath = syncConnection.localDir.resolve(change.path)
        val fileSummary = try {
            PlatformFileManager.getInstance().readFileSummary(localPath)
        } catch (e: IOException) {
            // Remove previous upload changes
            localChanges.removeAll {
                it.path == change.path && it.type == FileChangeType.PUT
            }

            // We will retry processing the change later as it might be modified
            throw e
        }

        // A tracked file whose attributes match the stored summary is treated as unchanged and
        // skipped.
        return fileState == null || fileState.attributes != fileSummary
    }

    private suspend fun checkForUploadConflict(
        scOps: SyncConnectionOperations,
        path: String,
    ): ConflictReason? {
        val existingFile = scOps.findFileByPathOrNull(path)
            ?: return null // file does not exist remotely - no conflict

        val fileState = fileStateStore.find(path)
            ?: return ConflictReason.REMOTE_CHANGE // We should have already downloaded this file

        // Same metadata hash as last download means the remote is untouched since then.
        if (existingFile.hash == fileState.metadata) {
            // Remote file has not changed since it was last downloaded - no conflict
            return null
        }

        // Check if the remote content differs from the last downloaded content
        return if (existingFile.contentHash != fileState.contentHash) {
            // Remote file has changed since last download - conflict
            ConflictReason.REMOTE_CHANGE
        } else {
            // Server has the same file - no conflict
            null
        }
    }

    private fun determineNextLocalChangePath(): String {
        // First pick puts which don't get overwritten later
        for (putChange in localChanges.filter { it.type == FileChangeType.PUT }) {
            val deletionsForPath = localChanges
                // Are there later delete events for that file?
                .filter { x -> x.path == putChange.path && x.type == FileChangeType.DELETE }

            if (!deletionsForPath.any()) {
                return putChange.path
            }
        }

        // Then pick puts even if they somehow get deleted later
        localChanges
            .firstOrNull { it.type == FileChangeType.PUT }
            ?.let { return it.path }

        // Otherwise just pick the oldest (first) file change
        return localChanges.first().path
    }

    private fun getBackoffMillis(
        baseDelay: Int,
        errorCounter: Int,
        maxBackoffFactor: Int = 50
    ): Long {
        // The factor is the square of the error count: 1, 4, 9, 16, … up to maxBackoffFactor.
        val backoffFactor = errorCounter.toDouble().pow(2).toInt()
        val time = min(backoffFactor, maxBackoffFactor) * baseDelay
        return time.toLong()
    }

    private fun storeError(
        recentErrors: ConcurrentLinkedQueue<Error>,
        recentErrorsLimit: Int,
        exception: Exception,
    ) {
        // Remove old events
        recentErrors.removeIf { errorEvent ->
            errorEvent.date.until(
                Instant.now(),
                ChronoUnit.MINUTES
            ) > 30 // Remove events older than 30 minutes
        }

        // Keeps at most recentErrorsLimit entries by dropping the oldest before adding.
        if (recentErrors.size >= recentErrorsLimit) {
            recentErrors.poll()
        }

        recentErrors.offer(Error(exception, Instant.now()))
    }

    private suspend fun downloadRemoteDir(
        scOps: SyncConnectionOperations,
        dir: DirectoryMetadata,
        pathPrefix: String,
    ) {
        for (fileHash in dir.files) {
            val file = scOps.tx.getFile(fileHash)
            // Paths are relative to the space directory and use "/" as separator; the root prefix
            // is "".
            val filePath = pathPrefix + file.name

            if (pathFilter.isFileIncluded(filePath)) {
                if (isDownloadNeeded(scOps, filePath)) {
                    scOps.downloadFile(filePath)
                }
            }
        }

        for (subdirHash in dir.directories) {
            val subDir = scOps.tx.getDirectory(subdirHash)
            downloadRemoteDir(scOps, subDir, pathPrefix + subDir.name + "/")
        }
    }

    enum class SyncEngineState {
        IDLE, WORKING, ERROR_BACKOFF
    }

    class Error(
        val exception: Exception,
        val date: Instant,
    )

    data class LocalChange(
        val path: String,
        val type: FileChangeType,
        val time: Long = millisNowUtc(),
    )
}

/*
 * Runs one of two commands from the command line. The sync command keeps a local folder in step
 * with a named space in a store folder, and runs until the process is stopped. The clone command
 * clones a named space up to a commit. Each command builds a Backend over the store folder and
 * looks the space up by the fixed local user id and its name. Sync also records its folder and
 * space pairing in an SQLite state file before it starts SyncEngine. Unknown argument shapes exit
 * with status 2. NotFoundException and InvalidArgumentException print their message and exit with
 * status 1.
 */
package quarivia.client

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.system.exitProcess
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.sql.and
import quarivia.client.util.HostInfo
import quarivia.context.Database
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.encryption.backend.EncryptingSpaceContentBackend
import quarivia.core.notary.backend.repository.ObjectStoreAttestationRepository
import quarivia.core.objectstore.FileSystemObjectStore
import quarivia.core.space.backend.api.CloneSpaceRequest
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.metadata.repository.ObjectStoreMetadataRepository
import quarivia.core.space.backend.metadata.repository.ObjectStoreSpaceRepository
import quarivia.core.space.content.ObjectStoreSpaceContentBackend
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.space.frontend.metadata.cache.InMemoryMetadataCache
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.space.model.SpaceLimits
import quarivia.core.space.persistence.SpaceCloning
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.NotFoundException
import quarivia.sync.SyncEngine
import quarivia.sync.syncconnection.SyncConnectionEntity
import quarivia.sync.syncconnection.SyncConnectionTable

/** The one local user, who owns the spaces. */
private const val LOCAL_USER_ID = 1

/**
 * main counts the command word among the arguments, so sync needs five arguments in all and clone
 * needs four, the last of them a whole number.
 */
private const val USAGE = """Usage:
  sync <local folder> <store folder> <state file> <space name>
  clone <store folder> <space name> <to commit id>"""

/**
 * The back end in one store folder, as the commands use it.
 */
private class Backend(storeDir: Path) {
    /**
     * The store is the one object under the space repository, the metadata repository, the key
     * store and both content layers, so all of them read and write the same folder.
     */
    val store = FileSystemObjectStore(storeDir)
    // Processes share the store: the lock is read back after a pause, so that two of them writing
    // it at once do not both take it.
    val spaceRepository = ObjectStoreSpaceRepository("${HostInfo.hostname}-${UUID.randomUUID()}", store, 100)
    val metadataRepository = ObjectStoreMetadataRepository(store)
    /**
     * The frontend and the encrypting content backend share this key store, so a key that
     * createSpace creates is the key that content uploads use.
     */
    private val keyStore = SpaceKeyStore(store)
    val frontend = SpaceFrontendService(
        spaceRepository,
        metadataRepository,
        EncryptingSpaceContentBackend(AesEncryptor(), ObjectStoreSpaceContentBackend(store, store), keyStore),
        InMemoryMetadataCache(),
        keyStore,
    )
}

private fun printSpace(space: Space) = println("Space ${space.id} '${space.name}' at commit ${space.commitId}")

/**
 * runBlocking lets main call the suspending commands, and exitProcess ends the JVM from inside it
 * with the chosen status.
 */
fun main(args: Array<String>) = runBlocking {
    try {
        when {
            // Example: "sync docs store state.db notes" syncs folder docs with space notes, using
            // folder store and state file state.db.
            args.size == 5 && args[0] == "sync" -> sync(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]), args[4])
            // The toIntOrNull check makes the later toInt unable to throw, so a non-numeric commit
            // id falls through to the usage text.
            args.size == 4 && args[0] == "clone" && args[3].toIntOrNull() != null -> clone(Path.of(args[1]), args[2], args[3].toInt())
            else -> {
                System.err.println(USAGE)
                exitProcess(2)
            }
        }
    } catch (e: NotFoundException) {
        // Exceptions of any other type are not caught here and leave main as they are.
        System.err.println(e.message)
        exitProcess(1)
    } catch (e: InvalidArgumentException) {
        System.err.println(e.message)
        exitProcess(1)
    }
}

/**
 * Syncs [localFolder] with the space [spaceName], created encrypted and versioned where missing,
 * until the process is stopped.
 */
private suspend fun sync(localFolder: Path, storeDir: Path, stateFile: Path, spaceName: String) {
    val backend = Backend(storeDir)
    // An existing space of that name is reused as it stands, so the encrypted and versioned flags
    // only apply when the space is first created.
    val space = backend.spaceRepository.findSpaceByUserIdAndName(LOCAL_USER_ID, spaceName)
        ?: backend.frontend.createSpace(LOCAL_USER_ID, spaceName, encrypted = true, versioned = true)
    // Making the path absolute and normal means that "docs" and "docs/../docs" map to the same
    // stored localDir string and so to the same connection row.
    val localDir = Files.createDirectories(localFolder).toAbsolutePath().normalize()
    val db = Database.open(stateFile)
    // The lookup and the insert run in one transaction and match on both folder and space, so
    // syncing the same folder with another space creates a second row.
    val syncConnection = db.transaction {
        val existing = SyncConnectionEntity.find {
            (SyncConnectionTable.localDir eq localDir.toString()) and (SyncConnectionTable.spaceId eq space.id)
        }.firstOrNull()
        (existing ?: SyncConnectionEntity.new {
            this.localDir = localDir.toString()
            spaceId = space.id
            spaceDir = ""
        }).toSyncConnection()
    }
    printSpace(space)

    // Engine messages go to standard output, and the largest Long is passed to SpaceLimits.
    val engine = SyncEngine(db, { println(it) }, backend.frontend, syncConnection, SpaceLimits(Long.MAX_VALUE))
    // The hook thread is not a coroutine, so it needs runBlocking to call the suspending
    // setEnabled(false) when the process is stopped.
    Runtime.getRuntime().addShutdownHook(Thread { runBlocking { engine.setEnabled(false) } })
    engine.setEnabled(true)
    // This suspends forever, so runBlocking in main never returns, and the engine keeps working
    // until the process is stopped.
    awaitCancellation()
}

/**
 * Clones the space [spaceName] up to, not including, [toCommitId].
 */
private suspend fun clone(storeDir: Path, spaceName: String, toCommitId: Int) {
    val backend = Backend(storeDir)
    val cloning = SpaceCloning(
        ObjectStoreAttestationRepository(backend.store),
        backend.store,
        backend.metadataRepository,
        backend.spaceRepository,
    )
    // A missing space throws NotFoundException, which main turns into its message and exit status
    // 1.
    val space = backend.spaceRepository.findSpaceByUserIdAndName(LOCAL_USER_ID, spaceName)
        ?: throw NotFoundException("No space named '$spaceName'")
    // Per CloneSpaceRequest, the commit given as toCommitId is left out of the clone.
    printSpace(cloning.cloneSpace(CloneSpaceRequest(space.id, toCommitId)).space)
}

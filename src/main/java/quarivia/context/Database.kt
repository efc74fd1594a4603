/*
 * Wraps an Exposed connection to the client's SQLite state file. open connects to the file,
 * creates the file-state and sync-connection tables when they are missing, and returns the
 * wrapper. Callers then run their queries through transaction.
 */
package quarivia.context

import java.nio.file.Path
import java.sql.Connection
import org.jetbrains.exposed.sql.DatabaseConfig
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.transaction
import quarivia.sync.filestate.FileStateTable
import quarivia.sync.syncconnection.SyncConnectionTable

/**
 * The sync client's state database.
 */
class Database(private val database: org.jetbrains.exposed.sql.Database) {
    /**
     * Passing the wrapped database binds each transaction to this file rather than to Exposed's
     * default connection.
     */
    fun <T> transaction(statement: Transaction.() -> T): T = transaction(database, statement)

    companion object {
        /**
         * Opens the SQLite database in [file], creating it and its schema where missing.
         */
        fun open(file: Path): Database {
            val db = Database(org.jetbrains.exposed.sql.Database.connect(
                "jdbc:sqlite:$file",
                "org.sqlite.JDBC",
                databaseConfig = DatabaseConfig { defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE },
            ))
            // SchemaUtils.create only creates tables that are missing, so reopening an existing
            // state file keeps its rows.
            db.transaction { SchemaUtils.create(FileStateTable, SyncConnectionTable) }
            return db
        }
    }
}

// Stand-in for the app's SQLite module (com.altatix.sqlite), which is not in this repository:
// one SQLite file through Exposed JDBC and org.xerial:sqlite-jdbc.
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class SqliteDatabase(file: Path) {
    private val database: Database

    init {
        file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        database = Database.connect("jdbc:sqlite:${file.toAbsolutePath()}", driver = "org.sqlite.JDBC")
    }

    private val writing = Any()

    /** Runs [block] in a transaction, one writer at a time, and returns its value. */
    fun <T> write(block: JdbcTransaction.() -> T): T = synchronized(writing) { transaction(database) { block() } }

    /** Runs [block] in a transaction and returns its value. */
    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }
}

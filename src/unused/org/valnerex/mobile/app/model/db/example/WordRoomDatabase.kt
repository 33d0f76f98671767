/*
 * Room database of Word rows, shared as one process-wide instance that getDatabase builds under a
 * lock on the companion. The build registers an open callback and an empty migration from version
 * 1 to 2. Each time the database opens and the instance is already set, the callback launches a
 * coroutine on the caller's scope. That coroutine clears the table and inserts three fixed words,
 * so the stored rows are reset on every open.
 */
package org.valnerex.mobile.app.model.db.example

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import shared.app.base.core.model.db.word.Word
import shared.app.base.core.model.db.word.WordDao

@Database(entities = [Word::class], version = 2)
abstract class WordRoomDatabase : RoomDatabase() {

    abstract fun wordDao(): WordDao

    companion object {

        // to create a RoomDatabase instance to only have one instance
        @Volatile
        private var INSTANCE: WordRoomDatabase? = null

        private val migrationLazy : Lazy<MigrationOneToTwo> = lazy { MigrationOneToTwo(1, 2) }
        private val migration get()= migrationLazy.value

        fun getDatabase(
            context: Context,
            scope: CoroutineScope
        ): WordRoomDatabase {
            // if INSTANCE is not null, then return it,
            // if it is null, then create the database
            return INSTANCE ?: synchronized(this) {
                // another thread may have built it while this one waited for the lock
                INSTANCE?.let { return it }
                // applicationContext keeps the shared instance from holding a shorter-lived
                // context.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    WordRoomDatabase::class.java,
                    "word_database"
                )
                    .addCallback(
                        Callback(
                            scope
                        )
                    )
                    .addMigrations(migration)
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }

    private class Callback(private val scope: CoroutineScope) : RoomDatabase.Callback() {

        override fun onCreate(db: SupportSQLiteDatabase) {
            super.onCreate(db)
        }

        override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
            super.onDestructiveMigration(db)
        }

        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            // Seeding is skipped if the instance is not yet assigned, and the DAO calls run on the
            // given scope rather than on the thread that opened the database.
            INSTANCE?.let {
                scope.launch {
                    val wordDao = it.wordDao()
                    wordDao.deleteAll()
                    wordDao.insert(Word(0, "Hello"))
                    wordDao.insert(Word(0, "World!"))
                    wordDao.insert(Word(0, "TODO!"))
                }
            }
        }
    }

    // migration from version 1 to 2 without schema changes
    private class MigrationOneToTwo(startVersion: Int, endVersion: Int) : Migration(startVersion, endVersion) {

        override fun migrate(database: SupportSQLiteDatabase) {}
    }
}

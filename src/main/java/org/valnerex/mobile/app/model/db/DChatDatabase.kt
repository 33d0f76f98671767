/*
 * Gives access to one encrypted Room database per account, stored in the file "nkn_<account>.db"
 * and opened through SQLCipher's SupportFactory with the given password bytes. getDatabase reuses
 * the current instance when its file name matches the account without taking a lock. Otherwise,
 * under the lock, it builds a new database, closes the one it replaces and publishes the new one
 * in INSTANCE. The DAO getters are reached through the returned instance.
 */
package org.valnerex.mobile.app.model.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import org.valnerex.mobile.app.model.db.dao.BlacklistDao
import org.valnerex.mobile.app.model.db.dao.ContactDao
import org.valnerex.mobile.app.model.db.dao.MessageDao
import org.valnerex.mobile.app.model.db.dao.MessageDao2
import org.valnerex.mobile.app.model.db.dao.SubscriberDao
import kotlinx.coroutines.CoroutineScope
import net.sqlcipher.database.SupportFactory

abstract class DChatDatabase : RoomDatabase() {
    abstract fun permissionDao(): BlacklistDao

    abstract fun contactDao(): ContactDao

    abstract fun messageDao(): MessageDao

    abstract fun topicDao(): MessageDao2

    abstract fun subscriberDao(): SubscriberDao

    companion object {
        /**
         * Volatile so the unlocked read in getDatabase sees the instance most recently published
         * by another thread.
         */
        @Volatile
        var INSTANCE: DChatDatabase? = null
        @Volatile
        private var currentAccount: String? = null

        private val migration13 by lazy {
            object : Migration(1, 3) {
                override fun migrate(database: SupportSQLiteDatabase) {
                }
            }
        }

        private val migration23 by lazy {
            object : Migration(2, 3) {
                override fun migrate(database: SupportSQLiteDatabase) {
                }
            }
        }

        fun getDatabase(context: Context, account: String, password: ByteArray, scope: CoroutineScope): DChatDatabase {
            val tempInstance = INSTANCE
            // The check without the lock only reuses the instance built for the same account.
            // Its own file name tells, as currentAccount may already name the next account.
            if (tempInstance != null && tempInstance.openHelper.databaseName == "nkn_$account.db") {
                return tempInstance
            }
            synchronized(this) {
                var instance = INSTANCE
                // A repeat call for the same account inside the lock returns the instance built by
                // the thread that got there first.
                if (instance == null || account != currentAccount) {
                    // The password bytes become the SQLCipher passphrase used to open the database
                    // file.
                    val factory = SupportFactory(password)
                    val builder = Room.databaseBuilder(
                            context.applicationContext,
                            DChatDatabase::class.java,
                            "nkn_$account.db"
                    )
                    builder.addCallback(DatabaseCallback(scope))
                    builder.openHelperFactory(factory)
                    // With no migration path to the schema version, Room drops and recreates the
                    // tables, so stored data is lost instead of the open failing.
                    builder.fallbackToDestructiveMigration()
                    instance = builder.build()
                    currentAccount = account
                    // The previous account's database is closed as it is replaced.
                    INSTANCE?.close()
                    INSTANCE = instance
                }
                return instance
            }
        }
    }

    internal class DatabaseCallback(val scope: CoroutineScope) : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) {
            super.onCreate(db)
        }
    }
}

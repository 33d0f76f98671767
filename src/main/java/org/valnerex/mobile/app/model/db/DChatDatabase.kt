package org.valnerex.mobile.app.model.db

import android.content.Context
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import dchat.client.android.core.storage.dao.BlacklistDao
import dchat.client.android.core.storage.dao.ContactDao
import dchat.client.android.core.storage.dao.MessageDao
import dchat.client.android.core.storage.dao.MessageDao2
import dchat.client.android.core.storage.dao.SubscriberDao
import i.a.a0
import net.sqlcipher.database.SupportFactory
import o.h.b.d

abstract class DChatDatabase : RoomDatabase() {
    abstract fun blacklistDao(): BlacklistDao

    abstract fun contactDao(): ContactDao

    abstract fun messageDao(): MessageDao

    abstract fun messageDao2(): MessageDao2

    abstract fun subscriberDao(): SubscriberDao

    companion object {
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

        /**
         * Each account gets its own "nkn_<account>.db" file, and only one instance is kept at a
         * time.
         */
        fun getDatabase(context: Context, account: String, password: ByteArray, scope: a0): DChatDatabase {
            val tempInstance = INSTANCE
            // The check without the lock only reuses the instance built for the same account.
            if (tempInstance != null && account == currentAccount) {
                return tempInstance
            }
            // Checks again under the lock because another thread may have built the instance after
            // the first check.
            synchronized(this) {
                var instance = INSTANCE
                if (instance == null || account != currentAccount) {
                    // The password bytes are the key for the SQLCipher-encrypted file.
                    val factory = SupportFactory(password)
                    val builder = d.a(
                            context.applicationContext,
                            DChatDatabase::class.java,
                            "nkn_$account.db"
                    )
                    val callback = DatabaseCallback(scope)
                    // The list may start null, so it is created before the callback is added.
                    if (builder.d == null) {
                        builder.d = ArrayList()
                    }
                    builder.d.add(callback)
                    builder.g = factory
                    builder.i = false
                    builder.j_2 = true
                    instance = builder.a() as DChatDatabase
                    // Both fields are written under the lock and are @Volatile, so the check
                    // without the lock sees the new values.
                    currentAccount = account
                    INSTANCE = instance
                }
                return instance
            }
        }
    }

    internal class DatabaseCallback(val scope: a0) : RoomDatabase.Callback() {
        override fun a(db: SupportSQLiteDatabase) {
            super.a(db)
        }
    }
}

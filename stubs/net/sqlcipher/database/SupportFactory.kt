// Stands in for SQLCipher's SupportFactory: SQLCipher's native library cannot load in the JVM
// host, so this hands on to androidx.sqlite's framework open helper and the file is not encrypted.
package net.sqlcipher.database

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

/**
 * The password is never read; SQLCipher's factory by default zeroes the passphrase array after
 * opening.
 */
class SupportFactory(password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}

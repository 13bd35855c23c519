// Stands in for SQLCipher for Android's SupportOpenHelperFactory (net.zetetic:sqlcipher-android),
// whose native library runs on Android only. It hands on to androidx.sqlite's framework open
// helper: plain SQLite, no encryption; the passphrase is kept but not applied.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(private val password: ByteArray) : SupportSQLiteOpenHelper.Factory {

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val plain = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(KeepFileCallback(configuration.callback))
            .noBackupDirectory(configuration.useNoBackupDirectory)
            .allowDataLossOnRecovery(configuration.allowDataLossOnRecovery)
            .build()
        return Helper(FrameworkSQLiteOpenHelperFactory().create(plain))
    }

    /** Hands out the databases as [SQLiteDatabase], as SQLCipher's helper does. */
    private class Helper(private val inner: SupportSQLiteOpenHelper) : SupportSQLiteOpenHelper by inner {
        override val writableDatabase: SupportSQLiteDatabase get() = SQLiteDatabase(inner.writableDatabase)
        override val readableDatabase: SupportSQLiteDatabase get() = SQLiteDatabase(inner.readableDatabase)
    }

    /**
     * A file that cannot be read with the key is not deleted and made anew (the framework's
     * default on "corruption"): it stays, and the open fails.
     */
    private class KeepFileCallback(private val inner: SupportSQLiteOpenHelper.Callback) :
        SupportSQLiteOpenHelper.Callback(inner.version) {
        override fun onConfigure(db: SupportSQLiteDatabase) = inner.onConfigure(db)
        override fun onCreate(db: SupportSQLiteDatabase) = inner.onCreate(db)
        override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
            inner.onUpgrade(db, oldVersion, newVersion)
        override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
            inner.onDowngrade(db, oldVersion, newVersion)
        override fun onOpen(db: SupportSQLiteDatabase) = inner.onOpen(db)
        override fun onCorruption(db: SupportSQLiteDatabase) {}
    }
}

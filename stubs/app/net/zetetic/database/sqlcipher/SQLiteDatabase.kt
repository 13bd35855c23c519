// Stands in for SQLCipher for Android's SQLiteDatabase (net.zetetic:sqlcipher-android), whose
// native library runs on Android only. It wraps androidx.sqlite's framework database (plain
// SQLite, no encryption) and does on it what the called SQLCipher-only statements do:
// "ATTACH ... KEY ?" attaches without a key, "SELECT sqlcipher_export('x')" copies every table,
// index, view and trigger of the live database into the attached one, and changePassword has no
// key to change.
package net.zetetic.database.sqlcipher

import android.database.Cursor
import androidx.sqlite.db.SupportSQLiteDatabase
import android.database.sqlite.SQLiteDatabase as PlatformDatabase

class SQLiteDatabase internal constructor(private val db: SupportSQLiteDatabase) : SupportSQLiteDatabase by db {

    override fun execSQL(sql: String) {
        db.execSQL(sql.replace(KEY_CLAUSE, ""))
    }

    override fun execSQL(sql: String, bindArgs: Array<out Any?>) {
        val key = KEY_CLAUSE.find(sql) ?: return db.execSQL(sql, bindArgs)
        // A bound key is the last argument; a literal key binds nothing.
        val args = if (key.groupValues[1] == "?") bindArgs.copyOf(bindArgs.size - 1) else bindArgs
        db.execSQL(sql.removeRange(key.range), args)
    }

    override fun query(query: String): Cursor {
        val schema = EXPORT.find(query)?.groupValues?.get(1) ?: return db.query(query)
        export(schema)
        return db.query("SELECT NULL")
    }

    /** The file carries no key, so there is nothing to re-key. */
    fun changePassword(password: ByteArray) {}

    private fun export(schema: String) {
        val objects = mutableListOf<Triple<String, String, Boolean>>()
        // Virtual tables first (they make their own shadow tables), then tables, indices, the rest.
        db.query(
            "SELECT name, sql, rootpage FROM main.sqlite_master WHERE sql IS NOT NULL " +
                "AND name NOT LIKE 'sqlite_%' ORDER BY rootpage <> 0, " +
                "CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 ELSE 2 END",
        ).use { c ->
            while (c.moveToNext()) objects.add(Triple(c.getString(0), c.getString(1), c.getLong(2) != 0L))
        }
        db.beginTransaction()
        try {
            for ((name, sql, _) in objects) {
                val present = db.query("SELECT 1 FROM $schema.sqlite_master WHERE name = ?", arrayOf(name))
                    .use { it.moveToFirst() }
                if (!present) db.execSQL(sql.replaceFirst(CREATE_NAME, "$1$schema."))
            }
            for ((name, sql, stored) in objects) {
                if (stored && sql.startsWith("CREATE TABLE", ignoreCase = true)) {
                    val table = "`" + name.replace("`", "``") + "`"
                    db.execSQL("INSERT INTO $schema.$table SELECT * FROM main.$table")
                }
            }
            val sequences = db.query("SELECT 1 FROM main.sqlite_master WHERE name = 'sqlite_sequence'")
                .use { it.moveToFirst() }
            if (sequences) {
                db.execSQL("DELETE FROM $schema.sqlite_sequence")
                db.execSQL("INSERT INTO $schema.sqlite_sequence SELECT * FROM main.sqlite_sequence")
            }
            db.execSQL("PRAGMA $schema.user_version = ${db.version}")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        const val OPEN_READWRITE: Int = PlatformDatabase.OPEN_READWRITE

        private val KEY_CLAUSE = Regex("""\s+KEY\s+(\?|'(?:[^']|'')*')\s*$""", RegexOption.IGNORE_CASE)
        private val EXPORT = Regex("""sqlcipher_export\(\s*'([A-Za-z_][A-Za-z0-9_]*)'\s*\)""")
        private val CREATE_NAME = Regex(
            """^(CREATE\s+(?:UNIQUE\s+|VIRTUAL\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\s+)""",
            RegexOption.IGNORE_CASE,
        )

        /** Opens the file at [path] as plain SQLite; [password] and [hook] have nothing to do. */
        @JvmStatic
        fun openDatabase(
            path: String,
            password: ByteArray,
            factory: PlatformDatabase.CursorFactory?,
            flags: Int,
            hook: Any?,
        ): SQLiteDatabase = SQLiteDatabase(framework(PlatformDatabase.openDatabase(path, factory, flags)))

        // androidx.sqlite's wrapper of a platform database is internal to Kotlin callers.
        private fun framework(db: PlatformDatabase): SupportSQLiteDatabase =
            Class.forName("androidx.sqlite.db.framework.FrameworkSQLiteDatabase")
                .getConstructor(PlatformDatabase::class.java).newInstance(db) as SupportSQLiteDatabase
    }
}

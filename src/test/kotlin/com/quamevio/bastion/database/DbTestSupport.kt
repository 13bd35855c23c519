package com.quamevio.bastion.database

import android.content.Context
import com.quamevio.bastion.core.security.DbKeyProvider
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/** Opens the database exactly as BastionApplication does at start. */
internal fun openAtStart(context: Context): BastionDatabase {
    System.loadLibrary("sqlcipher")
    val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    val passphrase = DbKeyProvider(prefs).getOrCreatePassphrase()
    return BastionDatabase.getInstance(context, SupportOpenHelperFactory(passphrase))
}

/** Closes the database and forgets the cached instance, as the end of the process does. */
internal fun endProcess() {
    val field = BastionDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as BastionDatabase?)?.close()
    field.set(null, null)
}

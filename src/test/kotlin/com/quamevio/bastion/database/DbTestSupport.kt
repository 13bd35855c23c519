package com.quamevio.bastion.database

import android.content.Context
import com.quamevio.bastion.core.security.DbBootState
import com.quamevio.bastion.core.security.DbKeyProvider
import com.quamevio.bastion.library.mobi.MobiReindex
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

/**
 * Waits for the one-off passes that BastionApplication launched at the start (category clean-up,
 * MOBI re-index) to finish over the new install, then forgets that they ran, as on an install from
 * before them.
 */
internal fun beforeOneOffPasses(context: Context) {
    awaitOneOffPasses(context)
    context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE).edit()
        .apply { listOf(CategoryCleanup.DONE_FLAG, MobiReindex.DONE_FLAG).forEach(::remove) }.commit()
}

/** Waits for the one-off passes that BastionApplication launched when it opened the database. */
internal fun awaitOneOffPasses(context: Context) {
    if (DbBootState.failed.value) return
    if (BastionDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) == null) return
    val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    val flags = listOf(CategoryCleanup.DONE_FLAG, MobiReindex.DONE_FLAG)
    val until = System.currentTimeMillis() + 10_000
    while (!flags.all { prefs.getBoolean(it, false) }) {
        check(System.currentTimeMillis() < until) { "the start's one-off passes did not finish" }
        Thread.sleep(10)
    }
}

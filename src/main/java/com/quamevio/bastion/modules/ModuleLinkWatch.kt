package com.quamevio.bastion.modules

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import com.quamevio.bastion.core.security.DbBootState
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.sync.provisioning.RevocationStore
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Watches key recalls and app uninstall/update of linked hosts. When a recall covers
 * one of the linked hosts ([ModuleEvents.recalled]), its recorded link is dropped and
 * its recipients are told to remove it.
 */
class ModuleLinkWatch(
    private val app: Context,
    private val db: BastionDatabase,
    private val prefs: SharedPreferences,
    private val scanner: ModuleScanner,
    private val access: ModuleAccessStore,
    private val send: (deviceId: String, content: Map<String, String>) -> Unit,
) {
    private val recalls = RevocationStore(prefs)
    private var recallListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var packageReceiver: BroadcastReceiver? = null
    /**
     * Only read or changed inside look() or isWatching(), both under the mutex, so register and
     * unregister never interleave.
     */
    private var watching = false
    // Failures are logged; the SupervisorJob keeps the scope alive for the next run.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoroutineExceptionHandler { _, t ->
                Log.w(TAG, "link watch stopped: ${t.javaClass.simpleName}")
            },
    )
    // The preference/package listeners and start() can each trigger a look();
    // the sweep deletes+notifies and must not run overlapping.
    private val mutex = Mutex()

    fun start() {
        // Erase the old link preferences file.
        runCatching { app.deleteSharedPreferences(OLD_MEMORY_FILE) }
        scope.launch { runCatching { look() } } // check once at start
    }

    /** Evaluate recall triggers now; remove + notify for affected links. Returns the
     * recalled refs. Mutex-guarded. */
    suspend fun look(): Set<ModuleHostCore.Ref> = mutex.withLock {
        // The current watchers are left as they are until a later look() can read the database.
        if (DbBootState.failed.value) return emptySet() // the database failed to open: leave it alone
        val dao = db.moduleLinkDao()
        val links = dao.all()
        // Several link rows can share one host, so the set counts each host once for the
        // comparison passed to watch().
        val all = links.map { ModuleHostCore.Ref(it.kind, it.hostId) }.toSet()
        val recalledAll = ModuleEvents.recalled(
            all, ModuleEvents.Recalls(recalls.blockedMd5s(), recalls.recalledApps()), ::installedVersion,
        )
        if (recalledAll.isNotEmpty()) {
            // Recipients are worked out from the links loaded before the deletes below, so the
            // rows being removed still count.
            val recipients = ModuleEvents.linkRemovedRecipients(links, recalledAll, scanner.scan(), access)
            recalledAll.forEach { dao.deleteTo(it.kind, it.id) }
            recipients.forEach { (deviceId, refs) ->
                refs.forEach { send(deviceId, ModuleEvents.linkRemoved(it, "recalled")) }
            }
        }
        // Keep watching while some links are still not recalled.
        watch(withheld = all.size > recalledAll.size)
        recalledAll
    }

    /** Installed version code of [packageName], or null when it isn't installed. */
    internal fun installedVersion(packageName: String): Long? = try {
        @Suppress("DEPRECATION")
        app.packageManager.getPackageInfo(packageName, 0).longVersionCode
    } catch (_: PackageManager.NameNotFoundException) { null }

    private fun watch(withheld: Boolean) {
        if (withheld && !watching) {
            val pl = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key == null || key == "revocation_blocked_md5s") scope.launch { runCatching { look() } }
            }
            prefs.registerOnSharedPreferenceChangeListener(pl); recallListener = pl
            val br = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // An app update also sends ACTION_PACKAGE_REPLACED, which triggers the sweep,
                    // so the REMOVED half of an update is skipped to avoid an extra sweep
                    // mid-update.
                    if (intent.action == Intent.ACTION_PACKAGE_REMOVED &&
                        intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
                    scope.launch { runCatching { look() } }
                }
            }
            val f = IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_REMOVED); addAction(Intent.ACTION_PACKAGE_REPLACED)
                addDataScheme("package")
            }
            // RECEIVER_NOT_EXPORTED: OS broadcasts only — a forged local
            // ACTION_PACKAGE_REMOVED would trigger a link sweep+notify.
            ContextCompat.registerReceiver(app, br, f, ContextCompat.RECEIVER_NOT_EXPORTED)
            packageReceiver = br
            watching = true
        } else if (!withheld && watching) {
            recallListener?.let { prefs.unregisterOnSharedPreferenceChangeListener(it) }; recallListener = null
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and that must not stop the cleanup.
            packageReceiver?.let { runCatching { app.unregisterReceiver(it) } }; packageReceiver = null
            watching = false
        }
    }

    private companion object {
        const val TAG = "ModuleLinkWatch"
        @Suppress("DEPRECATION") const val OLD_MEMORY_FILE = "bastion_module_links"
    }

    /**
     * Takes the mutex so the result reflects any look() that is already running.
     */
    @VisibleForTesting suspend fun isWatching(): Boolean = mutex.withLock { watching }
}

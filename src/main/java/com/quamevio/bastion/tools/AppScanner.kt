package com.quamevio.bastion.tools

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Build
import com.quamevio.bastion.tools.model.AppInfo
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the launchable apps on the device and their display info.
 *
 * [scan] enumerates every activity declaring a `MAIN`/`LAUNCHER` intent filter, then dedupes
 * by package (one entry per app even if it has several launcher activities) and resolves a
 * label plus a cached icon. [icon] returns the cached `Drawable` for a package on demand.
 */
class AppScanner(private val context: Context) {

    /**
     * Concurrent map because scan() fills it on an IO thread while icon() may read it from
     * another. Entries are never evicted, so an icon stays as first loaded for this scanner's
     * lifetime.
     */
    private val iconCache = ConcurrentHashMap<String, Drawable>()

    /** All launchable apps, sorted by label. `Dispatchers.IO` because it loads many icons. */
    suspend fun scan(): List<AppInfo> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // From API 33 the overload takes ResolveInfoFlags; older releases only have the int-flags
        // form.
        val activities: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(launcherIntent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(launcherIntent, 0)
        }

        val seen = HashSet<String>()
        // Dedupe runs before the self-filter, and only the first launcher activity returned for
        // each package is kept. Its label and icon represent the app.
        activities
            .filter { seen.add(it.activityInfo.packageName) } // one entry per package
            .filter { it.activityInfo.packageName != context.packageName } // not this app itself
            .map { ri ->
                val pkg = ri.activityInfo.packageName
                AppInfo(
                    packageName = pkg,
                    label = ri.loadLabel(pm).toString(),
                    icon = iconCache.getOrPut(pkg) { ri.loadIcon(pm) },
                )
            }
            .sortedBy { it.label.lowercase() }
    }

    /** Current label for a package, or null if it's gone. */
    fun label(packageName: String): String? =
        try {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }

    /** The app's icon, or null if it's uninstalled/unknown. Cached after first lookup. */
    fun icon(packageName: String): Drawable? =
        iconCache[packageName]
            ?: try {
                // Only successful lookups are cached, so an unknown package is looked up again on
                // every call.
                context.packageManager.getApplicationIcon(packageName).also { iconCache[packageName] = it }
            } catch (_: PackageManager.NameNotFoundException) {
                null
            }
}

/**
 * Launches [packageName] via its launcher intent. If the app has no launcher intent
 * (uninstalled / not launchable), calls [onNotFound] so callers can show a
 * "can't be opened" hint.
 */
fun launchApp(context: Context, packageName: String, onNotFound: () -> Unit) {
    val intent = context.packageManager.getLaunchIntentForPackage(packageName)
    if (intent != null) {
        context.startActivity(intent)
    } else {
        onNotFound()
    }
}

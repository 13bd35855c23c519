package com.quamevio.bastion.sync

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import com.quamevio.bastion.library.StorageLocation
import com.quamevio.bastion.sync.provisioning.RevocationStore
import org.xmlpull.v1.XmlPullParser
import java.io.File

/**
 * Builds the list of APKs cached locally, annotated with what is currently
 * installed.
 */
object AppSyncRepository {

    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

    /**
     * Delete one cached installer and remember it in [RemovedInstallers].
     */
    fun removeInstaller(context: Context, apk: SyncedApk) {
        // Every entry point opens this same preferences file. The stores only share state if the
        // name matches.
        val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        RemovedInstallers(prefs).add(
            name = apk.file.name,
            size = apk.file.length(),
            md5 = SyncIndex.fileMd5(apk.file),
            packageName = apk.packageName,
        )
        // The size and MD5 are read from the file before it is deleted, so this record must come
        // first. After deletion, `length()` would return 0 and the MD5 could not be computed.
        apk.file.delete()
    }

    /**
     * Apps provisioned by this server (what the server still serves): staged apps
     * plus removed installers, filtered by the server's installer manifest.
     * Unknown manifest (`null` [onServer]) falls back to the staged package names.
     *
     * Pure.
     */
    internal fun publishedPackages(
        onServer: Set<String>?,
        staged: List<Triple<String, Long, String>>, // name, size, packageName
        removed: List<RemovedInstallers.Removed>,
    ): Set<String> {
        // With no manifest, removed installers are never counted, only the staged ones.
        onServer ?: return staged.map { it.third }.toSet()
        // Installers are matched against the manifest by file name and byte length, as a key like
        // "app.apk|1048576". A renamed or resized file no longer matches. Removed installers
        // without a package name are dropped.
        return (
            staged.filter { "${it.first}|${it.second}" in onServer }.map { it.third } +
                removed.filter { "${it.name}|${it.size}" in onServer }.mapNotNull { it.packageName }
            ).toSet()
    }

    /** [publishedPackages] for the live store: the server's installer manifest. */
    fun publishedPackages(context: Context, staged: List<SyncedApk>): Set<String> {
        val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        return publishedPackages(
            onServer = ServerInstallers(prefs).get(),
            staged = staged.map { Triple(it.file.name, it.file.length(), it.packageName) },
            removed = RemovedInstallers(prefs).all(),
        )
    }

    /**
     * Apps Bastion installed that are still on the device without a staged
     * installer of the installed version. Installed versions at or below a
     * recall are left out.
     */
    fun installedWithoutInstaller(context: Context, staged: List<SyncedApk>): List<InstalledApp> {
        val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        val viaBastion = InstalledViaBastion(prefs)
        val recalled = RevocationStore(prefs).recalledApps()
        val packages = context.packageManager
        return viaBastion.all().mapNotNull { (pkg, entry) ->
            val (installedLv, hidden) = installedVersion(packages, viaBastion, pkg)
            // Not installed any more
            installedLv ?: return@mapNotNull null
            // An installer for exactly this version is still staged
            if (staged.any { it.packageName == pkg && it.versionCode == installedLv }) return@mapNotNull null
            val recalledUpTo = recalled[pkg]
            if (recalledUpTo != null && installedLv <= recalledUpTo) return@mapNotNull null
            InstalledApp(
                pkg,
                entry.label,
                installedLv,
                entry.versionName.takeIf { entry.versionCode == installedLv },
                hidden,
            )
        }.sortedBy { it.label.lowercase() }
    }

    /**
     * Installed apps whose version is at or below their recall in
     * [RevocationStore], each with the newest staged installer of that package.
     */
    fun recalledInstalledApps(context: Context): List<RecalledApp> {
        val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        val recalled = RevocationStore(prefs).recalledApps()
        val viaBastion = InstalledViaBastion(prefs)
        val packages = context.packageManager
        // Lazy, so the archive scan (and its revocation deletes) runs only when at least one
        // recalled app is installed at or below its recall.
        val syncedApks by lazy { listSyncedApks(context) }
        return recalled.mapNotNull { (pkg, recalledUpTo) ->
            val entry = viaBastion.entry(pkg)
            val (installedLv, hidden) = installedVersion(packages, viaBastion, pkg)
            // The recall is inclusive. With a recall up to 12, installed version 12 is listed and
            // 13 is not.
            if (installedLv == null || installedLv > recalledUpTo) return@mapNotNull null
            // When hidden, the package manager is not asked for the label. The recorded label,
            // then the package name, is used instead.
            val info = if (hidden) null else runCatching { packages.getPackageInfo(pkg, 0) }.getOrNull()
            val label = info?.applicationInfo?.let { packages.getApplicationLabel(it).toString() }
                ?: entry?.label
                ?: pkg
            RecalledApp(
                pkg,
                label,
                syncedApks.filter { it.packageName == pkg }.maxByOrNull { it.versionCode },
                hidden,
            )
        }.sortedBy { it.label.lowercase() }
    }

    private fun installedVersion(
        pm: PackageManager,
        record: InstalledViaBastion,
        pkg: String,
    ): Pair<Long?, Boolean> {
        // `getPackageInfo` throws when the package is not installed, and that becomes a null
        // version here.
        val lv = runCatching {
            PackageInfoCompat.getLongVersionCode(pm.getPackageInfo(pkg, 0))
        }.getOrNull()
        val entry = record.entry(pkg)
        if (entry != null) {
            // Installed version differs from the recorded one: re-record it without the old versionName.
            if (lv != null && lv != entry.versionCode) {
                // Reading has a side effect: the store is updated to the installed version. The
                // old versionName belonged to the previous versionCode, so it is not carried over.
                record.record(pkg, lv, entry.label, null, entry.hasLauncher)
                return InstalledViaBastion.resolve(lv, entry)
            }
            // A launcher app that is no longer installed loses its record.
            if (lv == null && entry.hasLauncher == true) record.forget(pkg)
        }
        return InstalledViaBastion.resolve(lv, entry)
    }

    /** Where a sync leaves the server's installers (the content root's `apps`, as [SyncRunner] pulls them). */
    private fun appsDir(context: Context) = File(StorageLocation.contentRoot(context), "apps")

    fun onInstallResult(
        context: Context,
        packageName: String,
        versionCode: Long,
        label: String,
        success: Boolean,
        versionName: String? = null,
        hasLauncher: Boolean? = null,
    ) {
        // Failed installs leave the tracking store untouched.
        if (!success) return
        val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        InstalledViaBastion(prefs).record(packageName, versionCode, label, versionName, hasLauncher)
    }

    /** Drop tracking once a package leaves the device. */
    fun onUninstalled(context: Context, packageName: String) {
        val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        InstalledViaBastion(prefs).forget(packageName)
    }

    /**
     * Whether the archive's manifest declares a launcher category. Null when
     * [appInfo] is missing, the manifest can't be read, or it names another
     * package.
     */
    private fun archiveHasLauncher(pm: PackageManager, appInfo: ApplicationInfo?): Boolean? {
        if (appInfo == null) return null
        return runCatching {
            pm.getResourcesForApplication(appInfo).assets
                .openXmlResourceParser("AndroidManifest.xml").use { parser ->
                    var hasLauncher = false
                    var manifestPackage: String? = null
                    while (true) {
                        val event = parser.next()
                        if (event == XmlPullParser.END_DOCUMENT) break
                        if (event == XmlPullParser.START_TAG) {
                            if (parser.name == "manifest") {
                                // `package` is a plain manifest attribute, so it is read without
                                // the Android namespace. Category names use [ANDROID_NS].
                                manifestPackage = parser.getAttributeValue(null, "package")
                            }
                            if (parser.name == "category" &&
                                parser.getAttributeValue(ANDROID_NS, "name") == "android.intent.category.LAUNCHER"
                            ) hasLauncher = true
                        }
                    }
                    // A manifest naming a different package than the archive info gives null
                    // rather than a launcher answer.
                    if (manifestPackage == appInfo.packageName) hasLauncher else null
                }
        }.getOrNull()
    }

    /**
     * Cached APKs with their install state. APKs at or below a remote
     * revocation ([RevocationStore]) are skipped and their files deleted.
     */
    fun listSyncedApks(context: Context): List<SyncedApk> {
        val packages = context.packageManager
        val appsDir = appsDir(context)
        val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        val revocations = RevocationStore(prefs)
        val viaBastion = InstalledViaBastion(prefs)
        val files = appsDir.listFiles { f ->
            f.isFile && f.name.endsWith(".apk", ignoreCase = true)
        } ?: return emptyList()
        return files.mapNotNull { file ->
            val info = packages.getPackageArchiveInfo(file.absolutePath, 0) ?: return@mapNotNull null
            val blockedUpTo = revocations.appBlockedUpTo(info.packageName)
            // The limit is inclusive. With a block up to 5, versions 1 to 5 are deleted from disk
            // during listing and version 6 is kept. Listing therefore has a side effect on the
            // cache.
            if (blockedUpTo != null && PackageInfoCompat.getLongVersionCode(info) <= blockedUpTo) {
                file.delete()
                null
            } else {
                // Point the archive's application info at the cached file so label and resources resolve.
                val appInfo = info.applicationInfo?.also {
                    it.sourceDir = file.absolutePath
                    it.publicSourceDir = file.absolutePath
                }
                val label = appInfo?.let { packages.getApplicationLabel(it).toString() } ?: info.packageName
                val (installedLv, hidden) = installedVersion(packages, viaBastion, info.packageName)
                SyncedApk(
                    file,
                    info.packageName,
                    label,
                    info.versionName,
                    PackageInfoCompat.getLongVersionCode(info),
                    installedLv,
                    hidden,
                    archiveHasLauncher(packages, appInfo),
                )
            }
        }.sortedWith(compareBy({ it.label.lowercase() }, { it.packageName }, { it.versionCode }))
    }
}

/** Drops an app that BASTION installed and Android hides from it off the recalled list (its Forget). */
internal fun forgetRecalledApp(context: Context, app: RecalledApp) {
    InstalledViaBastion(context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)).forget(app.packageName)
}

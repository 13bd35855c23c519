package com.quamevio.bastion.sync

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.sync.provisioning.RevocationStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** Installers pulled into `filesDir/apps`: listed for install, installed, recalled, uninstalled. */
@RunWith(RobolectricTestRunner::class)
class SyncedAppsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    private val pm = shadowOf(app.packageManager)

    private fun info(pkg: String, version: Long) = PackageInfo().apply {
        packageName = pkg
        longVersionCode = version
        versionName = "1.$version"
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Radio" }
    }

    /** An installer as a pull leaves it; the package manager reads its archive as [info]. */
    private fun staged(pkg: String, version: Long): File =
        File(app.filesDir, "apps/radio-$version.apk").apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(64) { it.toByte() })
            pm.setPackageArchiveInfo(path, info(pkg, version))
        }

    @Test
    fun aPulledInstallerIsListedInstalledThroughTheSystemThenRecalledAndUninstalled() {
        staged("org.example.radio", 3)
        val listed = AppSyncRepository.listSyncedApks(app).single()
        assertEquals("Radio" to SyncedApk.Status.INSTALL, listed.label to listed.status)

        // The platform installer takes the file, then answers the session's status receiver.
        val session = ApkInstaller.install(app, listed).getOrThrow()
        val opened = app.packageManager.packageInstaller.openSession(session)
        val shadow = Shadow.extract<Any>(opened)
        val receiver = shadow.javaClass.getDeclaredField("statusReceiver").apply { isAccessible = true }.get(shadow) as IntentSender
        pm.installPackage(info("org.example.radio", 3))
        receiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3L, InstalledViaBastion(prefs).entry("org.example.radio")?.versionCode)
        assertEquals(SyncedApk.Status.INSTALLED, AppSyncRepository.listSyncedApks(app).single().status)

        // Recalled up to version 3: the installer goes, the installed app is listed under Recalled.
        RevocationStore(prefs).blockApp("org.example.radio", 3)
        assertTrue(AppSyncRepository.listSyncedApks(app).isEmpty())
        assertEquals(listOf("org.example.radio"), AppSyncRepository.recalledInstalledApps(app).map { it.packageName })

        val uninstall = ApkInstaller.uninstallIntent("org.example.radio")
        assertEquals(Intent.ACTION_DELETE to "package:org.example.radio", uninstall.action to uninstall.dataString)
        pm.deletePackage("org.example.radio")
        // What the uninstall screen's result does (RecalledAppRescanAction).
        AppSyncRepository.onUninstalled(app, "org.example.radio")
        assertTrue(AppSyncRepository.recalledInstalledApps(app).isEmpty())
    }
}

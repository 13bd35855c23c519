/*
 * Runs one end-to-end story for installers delivered by sync, against a local SFTP server from
 * SftpServerStandIn that serves a temporary folder. The shadow package manager is told ahead of
 * time what the pulled copy in filesDir parses as, so the Sync tab can list it with a label and
 * version. After Sync Now, the test installs from the tab and finishes the PackageInstaller
 * session by firing its status receiver itself. It then recalls the package through
 * RevocationStore and answers the platform uninstall's activity result. show polls the main
 * looper, because the sync's results reach the list there at no fixed time.
 */
package com.quamevio.bastion.sync

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.openDock
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.standin.SftpServerStandIn
import com.quamevio.bastion.startApp
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import com.quamevio.bastion.sync.provisioning.RevocationStore
import com.quamevio.bastion.textsOnScreen
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/** Synced apps from the Sync tab: an installer on the server is pulled, listed, installed, recalled, uninstalled. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SyncedAppsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same preferences file the app reads, so a profile saved here is the one the app starts
     * with.
     */
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    private val pm = shadowOf(app.packageManager)

    @After fun end() = NetworkGate.disarm()

    /**
     * The version set here is the one InstalledViaBastion records and the recall compares against.
     */
    private fun info(pkg: String, version: Long) = PackageInfo().apply {
        packageName = pkg
        longVersionCode = version
        versionName = "1.$version"
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Radio" }
    }

    /** Runs the main looper (where the sync's steps come back) until the Sync list holds [text], and scrolls to it. */
    private fun show(text: String) {
        val end = System.currentTimeMillis() + 30_000
        // performScrollToNode throws while no node matches, so runCatching turns each miss into
        // another looper pass; after 30 s the failure lists the texts on screen.
        while (runCatching { compose.onNodeWithTag("sync_list").performScrollToNode(hasText(text, substring = true)) }.isFailure) {
            check(System.currentTimeMillis() < end) { "no \"$text\" in ${compose.textsOnScreen()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun anInstallerOnTheServerIsListedInstalledThenRecalledAndUninstalled() {
        val root = tmp.newFolder("server")
        File(root, "apps").mkdirs()
        // Sixty-four plain bytes: the file only has to be pulled, since the package manager's
        // answer for its path is set up below.
        File(root, "apps/radio-3.apk").writeBytes(ByteArray(64) { it.toByte() })
        // The package manager reads the pulled archive as the Radio app, version 3.
        pm.setPackageArchiveInfo(File(app.filesDir, "apps/radio-3.apk").path, info("org.example.radio", 3))
        // Lets the app request package installs.
        pm.setCanRequestPackageInstalls(true)
        SftpServerStandIn(root).use { server ->
            SyncServerProfileRepository(prefs, KeystoreCredentialStore(prefs)).save(
                SyncServerProfile(id = "hq", name = "HQ", host = "127.0.0.1", port = server.port, username = server.user,
                    transport = Transport.SFTP, hostKeyFingerprint = server.fingerprint),
                server.password, null,
            )
            skipTour()
            val scenario = compose.startApp()
            compose.openDock("Sync")
            // The gate is armed from the tab, as a user would do it, before Sync Now.
            compose.onNodeWithText("Arm network gate").performClick()
            compose.onNodeWithText("Sync Now").performClick()
            // "1 down" is the run summary once the single installer has been pulled.
            show("1 down")
            // Back on the Sync tab later: the pulled installer is listed.
            compose.openDock("Library")
            compose.openDock("Sync")
            show("Radio")
            // The install button's tag is built from the package name.
            compose.onNodeWithTag("install_org.example.radio").performClick()
            compose.waitForIdle()

            // The platform installer took the file; it answers the session's status receiver.
            val session = app.packageManager.packageInstaller.allSessions.single()
            val shadow = Shadow.extract<Any>(app.packageManager.packageInstaller.openSession(session.sessionId))
            // The receiver is read by reflection from the session's shadow; it is the IntentSender
            // the install reports its status to.
            val receiver = shadow.javaClass.getDeclaredField("statusReceiver").apply { isAccessible = true }.get(shadow) as IntentSender
            // The package is installed on the shadow manager before success is sent, so the app
            // finds version 3 present when it handles the status.
            pm.installPackage(info("org.example.radio", 3))
            receiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
            shadowOf(Looper.getMainLooper()).idle()
            // Success is recorded as installed through Bastion at version 3.
            assertEquals(3L, InstalledViaBastion(prefs).entry("org.example.radio")?.versionCode)

            // Recalled up to version 3 (a provisioning bundle does this): listed under Recalled, with Uninstall.
            RevocationStore(prefs).blockApp("org.example.radio", 3)
            // Recreating the activity builds the tab afresh, with the block now in place.
            scenario.recreate()
            show("RECALLED")
            show("Uninstall")
            compose.onNodeWithText("Uninstall").performClick()
            // The platform's uninstall, answered: the app is gone, the list is read again.
            scenario.onActivity { a ->
                val uninstall = shadowOf(a).nextStartedActivityForResult.intent
                // The app must ask the platform to uninstall, with ACTION_DELETE on the package
                // URI.
                assertEquals(Intent.ACTION_DELETE to "package:org.example.radio", uninstall.action to uninstall.dataString)
                // The package is removed before the result arrives, so the list read afterwards no
                // longer finds it.
                pm.deletePackage("org.example.radio")
                shadowOf(a).receiveResult(uninstall, Activity.RESULT_OK, null)
            }
            compose.waitForIdle()
            // No recalled app remains installed.
            assertEquals(emptyList<RecalledApp>(), AppSyncRepository.recalledInstalledApps(app))
        }
    }
}

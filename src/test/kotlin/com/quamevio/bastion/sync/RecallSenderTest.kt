package com.quamevio.bastion.sync

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.openDock
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.standin.SftpServerStandIn
import com.quamevio.bastion.startApp
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import com.quamevio.bastion.sync.provisioning.ProvisioningBundle
import com.quamevio.bastion.sync.provisioning.RevocationStore
import com.quamevio.bastion.textsOnScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Without an enterprise licence the Sync tab offers no curation, roster or publish, and a recall stays waiting. */
@RunWith(RobolectricTestRunner::class)
class RecallSenderTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    /**
     * Disarms the global network gate that the test arms through the UI, so it does not stay armed
     * for later tests.
     */
    @After fun end() = NetworkGate.disarm()

    @Test
    fun withoutAnEnterpriseLicenceTheGateStaysShutAndARecallWaitsUnsent() {
        val root = tmp.newFolder("gold")
        SftpServerStandIn(root).use { server ->
            val creds = KeystoreCredentialStore(prefs)
            creds.putProvisioningPassphrase("unit passphrase")
            // Because the host key fingerprint is pinned in the profile, any connection would
            // proceed without a trust prompt. An empty server afterwards shows that the recall was
            // held back, not stopped by the prompt.
            SyncServerProfileRepository(prefs, creds).save(
                SyncServerProfile(id = "hq", name = "HQ", host = "127.0.0.1", port = server.port, username = server.user,
                    transport = Transport.SFTP, hostKeyFingerprint = server.fingerprint),
                server.password, null,
            )
            // Records a recall of document "m1" with its reason and title, so that a recall has
            // something to send.
            RevocationStore(prefs).addIssue(ProvisioningBundle.Revocation("DOCUMENT", "m1", "superseded"), "Old Manual")
            skipTour()
            compose.startApp()
            // The request is made after start-up so that the running app sees it.
            RecallSender.request()
            compose.openDock("Sync")
            compose.onNodeWithText("Arm network gate").performClick()
            // About half a second of idling the main looper with short sleeps, 50 rounds of 10 ms,
            // gives background work a chance to run, and so a chance to send if the gate let it.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            compose.onNodeWithTag("sync_list").performScrollToNode(hasText("1 recall waiting to send", substring = true))
            // The notice follows the servers; no enterprise section stands between: no shares, reviews, publishing or roster.
            val shown = compose.textsOnScreen()
            assertTrue(shown.toString(), "+ Add Server" in shown)
            // None of the enterprise section's headings or controls are present.
            assertTrue(shown.none { it.startsWith("Sync pulls only gold") || it == "Unit roster" || it == "Share to my team" })
            // The recall is still marked as pending.
            assertTrue(prefs.getBoolean("recall_send_pending", false))
            // The server root has no files at all, so nothing was uploaded.
            assertEquals(emptyList<String>(), root.walkTopDown().filter { it.isFile }.map { it.name }.toList())
        }
    }
}

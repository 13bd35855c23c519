/*
 * Checks Settings → Backup & Restore against the app's real database and preferences. The first
 * test stores rows and a setting and exports an encrypted backup through the file picker. It then
 * wipes the database files and preferences and restores through BackupViewModel. A wrong
 * passphrase fails, while the right one only stages the restore, which
 * BackupManager.applyPendingRestore puts in place on the next start before the database opens. The
 * second test exports straight to the default SFTP profile; the helpers share scenario and picked,
 * so openBackup must run before answerPicker, and until polls the main looper, where view-model
 * work resumes.
 */
package com.quamevio.bastion.sync.backup

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.quamevio.bastion.MainActivity
import com.quamevio.bastion.openSettings
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.database.endProcess
import com.quamevio.bastion.database.openAtStart
import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.standin.SftpServerStandIn
import com.quamevio.bastion.sync.KeystoreCredentialStore
import com.quamevio.bastion.sync.SyncServerProfileRepository
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.model.Transport
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    private val pass = "correct horse battery"

    /**
     * After every test the gate is disarmed and endProcess is called, as the first test also does
     * between its phases.
     */
    @After fun end() {
        NetworkGate.disarm()
        endProcess()
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Settings → Backup & Restore from the start; the file picker answers with [picked]. */
    private fun openBackup(picked: File) {
        skipTour()
        prefs.edit().putBoolean("fab_suppressed", true).commit() // the emergency button would cover the buttons
        scenario = compose.startApp()
        compose.openSettings()
        compose.onNodeWithTag("settings_backup").performScrollTo().performClick()
        compose.waitForIdle()
        // Kept for answerPicker, which hands it back as the chosen file.
        this.picked = picked
    }

    private var picked: File? = null

    /** Answers the file picker the screen just opened. */
    private fun answerPicker() = scenario!!.onActivity { activity ->
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
    }

    /**
     * A substring match, so a message inside longer text counts.
     */
    private fun waitFor(text: String) =
        until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Runs the main looper (where the view model's work resumes) until [done]. */
    private fun until(done: () -> Boolean) {
        // Sixty seconds, since encrypting and decrypting run off the main thread before the state
        // changes.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun typePassphrase(text: String) {
        compose.onNodeWithTag("backup_passphrase").performTextInput(text)
        compose.onNodeWithTag("backup_passphrase_confirm").performTextInput(text)
    }

    @Test
    fun exportedBackupIsStagedThenAppliedAtTheNextStart() {
        val db = openAtStart(app)
        runBlocking {
            db.documentDao().insert(DocumentEntity("d1", "Field Manual", "/d1.pdf", DocumentFormat.PDF, null, null, 1L, null, null, "m1"))
            db.waypointDao().upsert(WaypointEntity("w1", "Well", 1.0, 2.0, "31N AA 1 2", "", null, 2L, false))
        }
        prefs.edit().putString("map_coordinate_format", "MGRS").commit()
        val file = File(tmp.root, "unit.bastionbak")
        openBackup(file)

        // "short" has 5 characters, under the 12 the hint asks for, so export stays disabled.
        typePassphrase("short")
        waitFor("Use at least 12 characters")
        compose.onNodeWithTag("backup_export_file").assertIsNotEnabled()
        // Both fields now read "short but longer now", 20 characters and equal, which is the
        // passphrase used for the restore below.
        compose.onNodeWithTag("backup_passphrase").performTextInput(" but longer now")
        compose.onNodeWithTag("backup_passphrase_confirm").performTextInput(" but longer now")
        compose.onNodeWithTag("backup_export_file").performScrollTo().performClick()
        answerPicker()
        waitFor("Backup written.")
        assertTrue(file.length() > 0)

        // A fresh app: no rows, no settings.
        endProcess()
        // Every file in the database folder is deleted, so the restore starts from an empty store.
        app.getDatabasePath("bastion.db").parentFile!!.listFiles()!!.forEach { it.delete() }
        prefs.edit().clear().commit()
        val fresh = openAtStart(app)
        val vm = BackupViewModel(app)
        vm.restoreFromFile("not the passphrase", Uri.fromFile(file))
        until { vm.state.value is BackupUiState.Error }
        // A wrong passphrase and a damaged file give one and the same message.
        assertEquals("Wrong passphrase, or the backup file is corrupt or tampered.", (vm.state.value as BackupUiState.Error).message)
        vm.restoreFromFile("short but longer now", Uri.fromFile(file))
        // The restore only stages the backup: the state becomes RestartToApply and the open
        // database still has no d1.
        until { vm.state.value !is BackupUiState.Working }
        assertEquals(BackupUiState.RestartToApply, vm.state.value)
        runBlocking { assertNull(fresh.documentDao().getById("d1")) }

        // The next start applies the staged restore before the database opens.
        endProcess()
        // Applied while no database is open; once done, the marker under backup_staging is gone,
        // as the last assertion checks.
        BackupManager.applyPendingRestore(app)
        val restored = openAtStart(app)
        runBlocking {
            assertEquals("Field Manual", restored.documentDao().getById("d1")?.title)
            assertEquals("Well", restored.waypointDao().getById("w1")?.title)
        }
        // The preferences come back along with the rows.
        assertEquals("MGRS", prefs.getString("map_coordinate_format", null))
        assertFalse(File(app.filesDir, "backup_staging/restore.marker").exists())
    }

    @Test
    fun exportGoesToTheDefaultSftpServer() {
        val root = tmp.newFolder("sftp")
        SftpServerStandIn(root).use { server ->
            val creds = KeystoreCredentialStore(prefs)
            SyncServerProfileRepository(prefs, creds).save(
                SyncServerProfile(id = "hq", name = "HQ", host = "127.0.0.1", port = server.port, username = server.user,
                    transport = Transport.SFTP, hostKeyFingerprint = server.fingerprint),
                server.password, null,
            )
            // The export to SFTP runs with the gate armed.
            NetworkGate.arm()
            // No picker is answered in this test, so the file is never used.
            openBackup(File(tmp.root, "unused"))
            typePassphrase(pass)
            compose.onNodeWithText("Export to SFTP").performScrollTo().performClick()
            waitFor("Backup uploaded to HQ.")
            // Exactly one .bastionbak file lands under the server's backups folder.
            assertEquals(1, File(root, "backups").listFiles()!!.count { it.name.endsWith(".bastionbak") })
        }
    }
}

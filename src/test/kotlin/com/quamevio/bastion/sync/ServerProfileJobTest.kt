/*
 * Covers server profiles from the Sync tab. One path types a profile in by hand, edits it and
 * deletes it. The other fills the form from a QR setup code in a picked picture and opens the help
 * on the expected server layout. addServer starts the app on the Sync tab, keeps the SyncViewModel
 * and opens the empty form; the checks then read the saved profile and its secret back from that
 * view model. The picture is an image file written to the cache directory, and it is delivered as
 * the result of the picker the app starts.
 */
package com.quamevio.bastion.sync

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.quamevio.bastion.sync.model.Transport
import com.quamevio.bastion.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Server profiles from the Sync tab: typed in, read from a setup code's picture, edited, deleted; the setup help. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ServerProfileJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set in addServer; the assertions read saved profiles and stored passwords through it.
     */
    private lateinit var vm: SyncViewModel

    private fun addServer(): ActivityScenario<MainActivity> {
        val (scenario, model) = compose.startToSync()
        vm = model
        compose.onNodeWithText("+ Add Server").performClick()
        compose.waitForIdle()
        return scenario
    }

    /**
     * Labels can also appear as plain text, so only nodes that accept text input are matched, and
     * the first such field with the label is used.
     */
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()

    @Test fun aProfileIsTypedInEditedAndDeleted() {
        addServer()
        field("Name").performTextInput("Depot")
        field("Host / IP").performTextInput("127.0.0.1")
        field("Username").performTextInput("field")
        field("Password").performTextInput("secret")
        compose.onNodeWithText("Save Server Profile").performScrollTo().performClick()
        val saved = vm.servers.value.single()
        assertEquals(listOf("Depot", "127.0.0.1", "field"), listOf(saved.name, saved.host, saved.username))
        // The password is not kept in the profile; it is read back from the credential store under
        // the profile's id.
        assertEquals("secret", vm.credentials.getPassword(saved.id))

        compose.onNodeWithTag("server_${saved.id}").assertExists()
        compose.onNodeWithText("Edit").performClick()
        // Replacing the text, rather than typing into it, avoids appending to the name already
        // filled in.
        field("Name").performTextReplacement("Depot 2")
        compose.onNodeWithText("Save Server Profile").performScrollTo().performClick()
        assertEquals("Depot 2", vm.servers.value.single().name)
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Delete Server Profile").performScrollTo().performClick()
        // Deleting asks for confirmation, and the profile is only removed after "Delete" is
        // pressed.
        compose.onNodeWithText("Delete").performClick()
        assertTrue(vm.servers.value.isEmpty())
        compose.onNodeWithTag("server_${saved.id}").assertDoesNotExist()
    }

    @Test fun aSetupCodePictureFillsTheFormAndTheSetupHelpOpens() {
        // The setup code is JSON carrying a kind, host, user, token, transport, port and name; the
        // test expects the form to take all of these.
        val code = """{"v":1,"kind":"bastion-server","host":"127.0.0.1","user":"field","token":"tok-9","transport":"HTTPS","port":8443,"name":"Hosted"}"""
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300)
        // Index it maps to column it % 300 and row it / 300, so index 301 is pixel (1, 1). Set
        // modules become opaque black and the rest become -1, which is opaque white in ARGB.
        val pixels = IntArray(300 * 300) { if (matrix[it % 300, it / 300]) 0xFF000000.toInt() else -1 }
        val file = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "setup-qr.png")
        file.outputStream().use { Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val scenario = addServer()
        compose.onNodeWithTag("server_scan_picture").performClick()
        // Under Robolectric no picker runs, so the test takes the activity-for-result the app
        // started and replies to it with the file's URI.
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // Decoding the picture happens off the main thread; the form showing the code's name
        // "Hosted" means it was read.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Hosted")).fetchSemanticsNodes().isNotEmpty() }
        // After a scan, the form also shows a reminder tied to the picture.
        compose.onNodeWithTag("server_scan_picture_reminder").assertExists()

        compose.onNodeWithText("Don't see the files you expect?").performScrollTo().performClick()
        // The help expands, and its toggle then offers to hide it again.
        compose.onNodeWithText("Hide expected server layout").assertExists()
        compose.onNodeWithText("Save Server Profile").performScrollTo().performClick()
        val saved = vm.servers.value.single()
        assertEquals(listOf("Hosted", "127.0.0.1", "8443"), listOf(saved.name, saved.host, saved.port.toString()))
        assertEquals(Transport.HTTPS, saved.transport)
        // The code's token is saved as the profile's password.
        assertEquals("tok-9", vm.credentials.getPassword(saved.id))
    }
}

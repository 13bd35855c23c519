package com.quamevio.bastion.sync

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.quamevio.bastion.sync.model.Transport
import com.quamevio.bastion.ui.theme.BastionTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Server profiles: typed in, read from a setup code's picture, edited, deleted; the setup help. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ServerProfileJobTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var vm: SyncViewModel
    private var done = 0

    @Before fun setUp() = startForSync(compose.activity.application, openDb = false)

    /** The server-profile destination as the nav host builds it: "new" or a saved profile's id. */
    private fun host(id: String) = compose.setContent {
        vm = viewModel()
        val servers by vm.servers.collectAsState()
        BastionTheme {
            ServerProfileScreen(
                profile = if (id == "new") null else servers.firstOrNull { it.id == id },
                onSave = { profile, user, pass -> vm.saveServer(profile, user, pass) },
                onDelete = { pid -> vm.deleteServer(pid) },
                onBack = { done++ },
            )
        }
    }

    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()

    @Test fun aProfileIsTypedInEditedAndDeleted() {
        host("new")
        field("Name").performTextInput("Depot")
        field("Host / IP").performTextInput("127.0.0.1")
        field("Username").performTextInput("field")
        field("Password").performTextInput("secret")
        compose.onNodeWithText("Save Server Profile").performScrollTo().performClick()
        val saved = vm.servers.value.single()
        assertEquals(listOf("Depot", "127.0.0.1", "field"), listOf(saved.name, saved.host, saved.username))
        assertEquals("secret", vm.credentials.getPassword(saved.id))

        compose.activity.recreate()
        host(saved.id)
        field("Name").performTextReplacement("Depot 2")
        compose.onNodeWithText("Save Server Profile").performScrollTo().performClick()
        assertEquals("Depot 2", vm.servers.value.single().name)
        compose.onNodeWithText("Delete Server Profile").performScrollTo().performClick()
        compose.onNodeWithText("Delete").performClick()
        assertTrue(vm.servers.value.isEmpty())
    }

    @Test fun aSetupCodePictureFillsTheFormAndTheSetupHelpOpens() {
        val code = """{"v":1,"kind":"bastion-server","host":"127.0.0.1","user":"field","token":"tok-9","transport":"HTTPS","port":8443,"name":"Hosted"}"""
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300)
        val pixels = IntArray(300 * 300) { if (matrix[it % 300, it / 300]) 0xFF000000.toInt() else -1 }
        val file = File(compose.activity.cacheDir, "setup-qr.png")
        file.outputStream().use { Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        host("new")
        compose.onNodeWithTag("server_scan_picture").performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Hosted")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("server_scan_picture_reminder").assertExists()

        compose.onNodeWithText("Don't see the files you expect?").performScrollTo().performClick()
        compose.onNodeWithText("Hide expected server layout").assertExists()
        compose.onNodeWithText("Save Server Profile").performScrollTo().performClick()
        val saved = vm.servers.value.single()
        assertEquals(listOf("Hosted", "127.0.0.1", "8443"), listOf(saved.name, saved.host, saved.port.toString()))
        assertEquals(Transport.HTTPS, saved.transport)
        assertEquals("tok-9", vm.credentials.getPassword(saved.id))
    }
}

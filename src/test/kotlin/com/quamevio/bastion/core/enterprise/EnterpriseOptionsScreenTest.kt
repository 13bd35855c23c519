/*
 * Opens Enterprise Options the way a user does, through the top bar's gear and then Settings, and
 * checks the licence entry paths and identity editing. License codes are refused whether typed,
 * picked as a QR picture or scanned, and each refusal leaves the licence status and LicenseManager
 * locked. Intents that the activity starts for a result are caught through its Robolectric shadow
 * and answered with receiveResult. The callsign and team grants are edited on screen and read back
 * from EnterpriseIdentityStore.
 */
package com.quamevio.bastion.core.enterprise

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.app.Application
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import com.quamevio.bastion.MainActivity
import com.quamevio.bastion.openSettings
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import com.google.zxing.qrcode.QRCodeWriter
import com.quamevio.bastion.core.license.LicenseManager
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Enterprise options from the start: the top bar's gear, then Settings' Enterprise Options row. */
@RunWith(RobolectricTestRunner::class)
class EnterpriseOptionsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    /**
     * Set by hostOptions from the launched scenario; every test that reads started intents must
     * call hostOptions first.
     */
    private lateinit var activity: MainActivity

    /**
     * Skips the tour so it does not cover the screen, captures the activity, and scrolls to the
     * Enterprise Options row before opening it.
     */
    private fun hostOptions() {
        skipTour()
        compose.startApp().onActivity { activity = it }
        compose.openSettings()
        compose.onNodeWithTag("settings_enterprise").performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Refusal may show only after some work, so this waits up to 5 s for the message. It then
     * checks that the status still reports no licence and that nothing was unlocked.
     */
    private fun assertRefused(message: String) {
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(message)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("enterprise_license_status").assert(hasText("No enterprise license on this device."))
        assertFalse(LicenseManager(prefs).isEnterpriseUnlocked())
    }

    @Test
    fun aTypedCodeWithoutAValidSignatureIsRefused() {
        hostOptions()
        // The code is shaped as url-safe base64 payload, a dot, then base64 signature. The 384
        // made-up bytes make it well-formed, so parsing passes and only the signature check can
        // refuse it.
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val payload = "v=1\nunitId=UNIT-7\nlicenseId=L-1\nissuedAt=0\ntier=ENTERPRISE\nexpiresAt=0"
        val forged = b64.encodeToString(payload.toByteArray()) + "." + b64.encodeToString(ByteArray(384) { 7 })
        // The type option reveals the code field.
        compose.onNodeWithTag("enterprise_license_type").performClick()
        compose.onNodeWithTag("enterprise_license_code").performTextInput(forged)
        compose.onNodeWithTag("enterprise_license_ok").performClick()
        assertRefused("License signature invalid — check the code or contact the vendor.")
    }

    @Test
    fun aQrPictureOfAMalformedCodeAndAScannedCodeOfAnotherKindAreRefused() {
        // A well-formed bastion-license QR whose code field is not a license, so parsing the
        // picture succeeds but the code itself is refused.
        val matrix = QRCodeWriter().encode("""{"kind":"bastion-license","code":"not-a-license"}""", BarcodeFormat.QR_CODE, 240, 240)
        // Index i maps to column i % 240 and row i / 240, e.g. 241 is (1, 1); set modules become
        // opaque black and the rest -1, which is opaque white in ARGB.
        val pixels = IntArray(240 * 240) { if (matrix[it % 240, it / 240]) 0xFF000000.toInt() else -1 }
        val file = File(app.cacheDir, "license-qr.png")
        // Saved as a PNG in the cache so its file Uri can stand in as the picked picture.
        file.outputStream().use { Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        hostOptions()
        compose.onNodeWithTag("enterprise_license_picture").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Delivers the file Uri to the picker request as if the user had chosen it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertRefused("That doesn't look like a valid license code.")

        compose.onNodeWithTag("enterprise_license_scan").performClick()
        val scanner = shadowOf(activity).nextStartedActivityForResult
        // The scan button must start the barcode library's CaptureActivity.
        assertEquals(CaptureActivity::class.java.name, scanner.intent.component?.className)
        // The scanner's result text comes back in Intents.Scan.RESULT; a code of a different kind
        // is refused with a message that names that kind.
        val scanned = Intent().putExtra(Intents.Scan.RESULT, """{"kind":"bastion-server","host":"127.0.0.1"}""")
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, scanned)
        assertRefused("That is a bastion-server code, not a license code.")
    }

    @Test
    fun theCallsignIsSaved() {
        hostOptions()
        // The fields sit below the fold, so each is scrolled into view before use.
        compose.onNodeWithTag("enterprise_callsign").performScrollTo().performTextInput("Raven 2")
        compose.onNodeWithTag("enterprise_callsign_save").performScrollTo().performClick()
        assertEquals("Raven 2", EnterpriseIdentityStore(prefs).load().callsign)
    }

    @Test
    fun aTeamGrantIsAddedAndRemoved() {
        hostOptions()
        compose.onNodeWithTag("enterprise_grant_add").performScrollTo().performClick()
        compose.onNodeWithTag("enterprise_grant_team").performTextInput("Alpha")
        compose.onNodeWithTag("enterprise_grant_role_TEAM_ADMIN").performClick()
        compose.onNodeWithTag("enterprise_grant_confirm").performClick()
        compose.onNodeWithTag("enterprise_grant_Alpha").performScrollTo()
        compose.onNodeWithText("Team Admin").assertExists()
        val identity = EnterpriseIdentityStore(prefs).load()
        assertEquals(listOf(TeamGrant("Alpha", EnterpriseRole.TEAM_ADMIN)), identity.grants)
        // The only grant also becomes the active team and role.
        assertEquals("Alpha" to EnterpriseRole.TEAM_ADMIN, identity.teamName to identity.role)

        compose.onNodeWithTag("enterprise_grant_remove_Alpha").performClick()
        compose.onNodeWithTag("enterprise_grant_Alpha").assertDoesNotExist()
        assertTrue(EnterpriseIdentityStore(prefs).load().grants.isEmpty())
    }
}

package com.quamevio.bastion.settings

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.diagnostics.Diagnostics
import com.quamevio.bastion.ui.theme.BastionTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticsAndLicensesTest {
    @get:Rule val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Items as SettingsScreen places them: Diagnostics, and Licenses under About. */
    private fun hostItems() = compose.setContent {
        BastionTheme { Column { DiagnosticsSettingsItem(); LicensesSettingsItem() } }
    }

    @Test
    fun theLogSizeShowsSharingOffersTheExportAndClearingEmptiesIt() {
        Diagnostics.init(app)
        Diagnostics.event("sync", "GET /api/v1/sync/index 200 812 bytes")
        hostItems()
        compose.onNodeWithTag("settings_diagnostics_size").assert(hasText(DiagnosticsShare.sizeLabel(Diagnostics.sizeBytes())))
        compose.onNodeWithTag("settings_diagnostics_share").performClick()

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        val shared = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        assertTrue(shared.contains("sync GET /api/v1/sync/index 200 812 bytes"))
        assertTrue(File(app.cacheDir, "exports/${DiagnosticsShare.FILE_NAME}").isFile)

        compose.onNodeWithTag("settings_diagnostics_clear").performClick()
        compose.onNodeWithTag("settings_diagnostics_clear_confirm").performClick()
        assertEquals(0L, Diagnostics.sizeBytes())
        compose.onNodeWithTag("settings_diagnostics_size").assert(hasText("Empty"))
    }

    @Test
    fun theLicenseListOpensANoticesFullText() {
        hostItems()
        compose.onNodeWithTag("settings_licenses").performClick()
        compose.onNodeWithText("AndroidX & Jetpack Compose").performClick()
        compose.onNodeWithText("Licence: Apache License, Version 2.0", substring = true).assertExists()
    }

    @Test
    fun everyNoticeHasItsTextInTheAssets() {
        Licenses.NOTICES.forEach { notice ->
            assertFalse(notice.name, Licenses.fullText(app.assets, notice).contains("could not be read"))
        }
    }
}

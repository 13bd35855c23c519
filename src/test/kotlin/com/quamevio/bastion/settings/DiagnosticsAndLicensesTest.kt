/*
 * Checks the Diagnostics and Licenses items in Settings, reached from the main activity. One test
 * logs an event and checks the shown size. It then shares the log through a chooser whose stream
 * URI comes from the app's file provider, and reads the exported text back. Clearing with
 * confirmation drops the size to zero and the label to "Empty". The others open a license's full
 * text in the UI and check that every notice's asset can be read.
 */
package com.quamevio.bastion.settings

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.diagnostics.Diagnostics
import androidx.test.core.app.ActivityScenario
import com.quamevio.bastion.MainActivity
import com.quamevio.bastion.openSettings
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Fixes the screen at 411 by 891 dp so scroll and layout positions stay the same from run to run.
 */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class DiagnosticsAndLicensesTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Settings from the top bar's gear: Diagnostics, and Licenses under About. */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Keeps the scenario from startApp so a test can reach the activity later through onActivity.
     */
    private fun hostItems() {
        skipTour()
        scenario = compose.startApp()
        compose.openSettings()
    }

    @Test
    fun theLogSizeShowsSharingOffersTheExportAndClearingEmptiesIt() {
        // Logged before the app starts so the log is not empty when its size is shown.
        Diagnostics.event("sync", "GET /api/v1/sync/index 200 812 bytes")
        hostItems()
        // Scrolled to the end, so the Emergency button floats clear of the diagnostics row.
        compose.onNodeWithTag("settings_licenses").performScrollTo()
        // The expected label comes from the same sizeLabel formatter applied to the current byte
        // count.
        compose.onNodeWithTag("settings_diagnostics_size").assert(hasText(DiagnosticsShare.sizeLabel(Diagnostics.sizeBytes())))
        compose.onNodeWithTag("settings_diagnostics_share").performClick()

        lateinit var chooser: Intent
        // The chooser intent is taken from the activity's shadow, not from the application's.
        scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared URI must belong to the app's own file provider authority.
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        val shared = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        // The export writes the category and message separated by a space.
        assertTrue(shared.contains("sync GET /api/v1/sync/index 200 812 bytes"))
        // The export file also stays in the cache under exports.
        assertTrue(File(app.cacheDir, "exports/${DiagnosticsShare.FILE_NAME}").isFile)

        compose.onNodeWithTag("settings_diagnostics_clear").performClick()
        compose.onNodeWithTag("settings_diagnostics_clear_confirm").performClick()
        // Clearing needs the confirm tap; only after it does the size read 0 and the label
        // "Empty".
        assertEquals(0L, Diagnostics.sizeBytes())
        compose.onNodeWithTag("settings_diagnostics_size").assert(hasText("Empty"))
    }

    @Test
    fun theLicenseListOpensANoticesFullText() {
        hostItems()
        compose.onNodeWithTag("settings_licenses").performScrollTo().performClick()
        compose.onNodeWithText("AndroidX & Jetpack Compose").performClick()
        // substring is used because the licence line is part of a longer text.
        compose.onNodeWithText("Licence: Apache License, Version 2.0", substring = true).assertExists()
    }

    @Test
    fun everyNoticeHasItsTextInTheAssets() {
        // Each notice's full text is read from the assets, with the notice name as the failure
        // message.
        Licenses.NOTICES.forEach { notice ->
            assertFalse(notice.name, Licenses.fullText(app.assets, notice).contains("could not be read"))
        }
    }
}

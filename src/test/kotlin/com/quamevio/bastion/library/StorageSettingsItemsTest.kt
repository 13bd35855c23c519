package com.quamevio.bastion.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.endProcess
import com.quamevio.bastion.database.openAtStart
import com.quamevio.bastion.library.model.FtsSource
import com.quamevio.bastion.ui.theme.BastionTheme
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorageSettingsItemsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = openAtStart(context)

    @After
    fun tearDown() = endProcess()

    /** The STORAGE section of the settings screen, as SettingsScreen lays it out (in its scrolling column). */
    private fun host() = compose.setContent {
        BastionTheme {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                StorageSettingsItems()
                CompanionLibrarySettingsItems()
                LibraryRecoverySettingsItem()
            }
        }
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun importModeCompanionTextRescanAndRecoveryScan() {
        val pdfFile = File(context.cacheDir, "manual.pdf").apply { writeText("%PDF-1.4") }
        val pdf = runBlocking {
            (ImportHandler(context, db.documentDao()).import(Uri.fromFile(pdfFile), OperationalProfile.general()) as ImportResult.Success).document
        }
        val companion = pickedTree(context, "Companion", mapOf("${pdf.md5}.md" to "Purify water with tablets"))
        File(StorageLocation.libraryDir(context), "lost.txt").writeText("Lost notes")
        host()

        compose.onNodeWithText("Default import mode").performClick()
        assertTrue(StorageLocation.isLinkDefault(context))

        compose.onNodeWithText("Companion Library").performScrollTo().performClick()
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(companion))
        compose.onNodeWithText("Rescan Companion Library").performScrollTo().performClick()
        waitForText("Matched 1 document(s) from 1 companion file(s)")
        assertEquals(listOf(pdf.id), runBlocking { db.documentDao().searchFts("tablets*") })
        assertEquals(FtsSource.COMPANION, runBlocking { db.documentDao().getById(pdf.id)!!.ftsSource })

        compose.onNodeWithText("Scan for Recovered Books").performScrollTo().performClick()
        waitForText("Re-added 1")
    }
}

package com.quamevio.bastion.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.library.model.FtsSource
import com.quamevio.bastion.openSettings
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The Library's items in Settings → STORAGE, from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StorageSettingsItemsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db get() = BastionDatabase.getInstance(context)

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun import(file: File) = runBlocking {
        (ImportHandler(context, db.documentDao()).import(Uri.fromFile(file), OperationalProfile.general()) as ImportResult.Success).document
    }

    @Test
    fun importModeCompanionTextRescanAndRecoveryScan() {
        val pdf = import(File(context.cacheDir, "manual.pdf").apply { writeText("%PDF-1.4") })
        val companion = pickedTree(context, "Companion", mapOf("${pdf.md5}.md" to "Purify water with tablets"))
        skipTour()
        val scenario = compose.startApp()
        File(StorageLocation.libraryDir(context), "lost.txt").writeText("Lost notes")
        compose.openSettings()

        compose.onNodeWithText("Default import mode").performScrollTo().performClick()
        assertTrue(StorageLocation.isLinkDefault(context))

        compose.onNodeWithText("Companion Library").performScrollTo().performClick()
        scenario.onActivity {
            val activity = shadowOf(it)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(companion))
        }
        compose.onNodeWithText("Rescan Companion Library").performScrollTo().performClick()
        waitForText("Matched 1 document(s) from 1 companion file(s)")
        assertEquals(listOf(pdf.id), runBlocking { db.documentDao().searchFts("tablets*") })
        assertEquals(FtsSource.COMPANION, runBlocking { db.documentDao().getById(pdf.id)!!.ftsSource })

        compose.onNodeWithText("Scan for Recovered Books").performScrollTo().performClick()
        waitForText("Re-added 1")
    }

    @Test
    fun usageFiguresTheLeftoverSweepAndConvertingACopyToALink() {
        val book = import(File(context.cacheDir, "kit.txt").apply { writeText("Bandage and splint") })
        // The same book in a folder linked earlier (its read access kept across restarts).
        val tree = pickedTree(context, "Field", mapOf("kit.txt" to "Bandage and splint"))
        context.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val leftover = File(StorageLocation.libraryDir(context), "half.tmp").apply { writeText("partial copy") }
        skipTour()
        compose.startApp()
        compose.openSettings()
        compose.onNodeWithText("Storage usage").performScrollTo().performClick()
        waitForText("Copied books (1)")
        waitForText("Leftover temp files (1)")
        compose.onNodeWithText("Clean up").performClick()
        waitForText("Leftover temp files (0)")
        assertFalse(leftover.exists())

        compose.onNodeWithText("Scan for convertible copies").performScrollTo().performClick()
        waitForText("1 book(s) can be converted", substring = true)
        compose.onNodeWithText("Convert 1", substring = true).performScrollTo().performClick()
        waitForText("✓ Converted 1 book(s)", substring = true)
        val linked = runBlocking { db.documentDao().getById(book.id)!! }
        assertEquals("REFERENCED", linked.storageMode)
        waitForText("Linked books (1)")
    }
}

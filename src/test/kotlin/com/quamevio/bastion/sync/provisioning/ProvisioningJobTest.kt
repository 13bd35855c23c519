/*
 * Walks the same provisioning round trip through the UI. It exports a bundle from the Sync tab and
 * reads the sealed bytes back through the shared content Uri. It then restarts on wiped storage
 * with those bytes in the sync config folder. On that start the Sync tab offers the bundle by its
 * source label, and a wrong passphrase shows an error. The right passphrase applies the bundle and
 * removes the offer. awaitText pumps the main looper because the view model resumes its work
 * there.
 */
package com.quamevio.bastion.sync.provisioning

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.openDock
import com.quamevio.bastion.restartApp
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import com.quamevio.bastion.sync.SyncRunner
import com.quamevio.bastion.textsOnScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A provisioning bundle exported from the Sync tab, then applied on another device's start. (No size
 * qualifier: with one, Robolectric freezes a dialog that holds a text field, robolectric#8460.)
 */
@RunWith(RobolectricTestRunner::class)
class ProvisioningJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * These are the same preferences the app uses, so the profile saved here is exported and the
     * wipe clears it.
     */
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    /** Runs the main looper (where the view model's work resumes) until [text] shows. */
    private fun awaitText(text: String) {
        val end = System.currentTimeMillis() + 20_000
        while (compose.textsOnScreen().none { it.contains(text) }) {
            check(System.currentTimeMillis() < end) { "no \"$text\" in ${compose.textsOnScreen()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Scrolling the sync list first brings the item on screen before it is clicked.
     */
    private fun tap(text: String) {
        compose.onNodeWithTag("sync_list").performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    private fun applyWith(passphrase: String) {
        compose.onNodeWithText("Apply").performClick()
        awaitText("Provisioning Passphrase")
        compose.onNodeWithTag("settings_passphrase").performTextInput(passphrase)
        // Two nodes read "Apply", the card's button and the dialog's, so the match is limited to
        // the one inside the dialog.
        compose.onNode(hasText("Apply") and androidx.compose.ui.test.hasAnyAncestor(androidx.compose.ui.test.isDialog()))
            .performClick()
    }

    @Test
    fun anExportedBundleAppliesOnAnotherStartWithItsPassphraseOnly() {
        skipTour()
        // The profile is saved before start so it is already present when the bundle is exported.
        ProfileRepository(prefs).save(OperationalProfile(id = "north", name = "North"))
        val scenario = compose.startApp()
        runBlocking { BastionDatabase.getInstance(app).categoryDao().insert(CategoryEntity("c1", "LIBRARY", "Drills", "red", false, 5)) }
        compose.openDock("Sync")
        tap("Export provisioning bundle…")
        compose.onNodeWithText("Source label (provenance)").performTextInput("Unit HQ")
        compose.onNodeWithTag("export_passphrase").performTextInput("unit passphrase")
        compose.onNodeWithText("Export").performClick()
        lateinit var shared: Intent
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Export starts a share chooser. The test polls for that started activity, and the
            // chooser's wrapped EXTRA_INTENT holds the file Uri in EXTRA_STREAM.
            shadowOf(app).nextStartedActivity?.let { shared = it; break }
            check(System.currentTimeMillis() < end) { "nothing shared" }
            Thread.sleep(10)
        }
        // The untyped getParcelableExtra overload is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val uri = shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val sealed = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The first app is closed before restartApp wipes its storage.
        scenario.close()

        // Another device: nothing in it but the bundle, as a sync leaves it.
        restartApp {
            // The wipe runs inside restartApp, between the two starts.
            app.getDatabasePath("bastion.db").parentFile!!.listFiles()!!.forEach { it.delete() }
            prefs.edit().clear().commit()
            skipTour()
            // The bundle is written to SyncRunner's config folder, where a sync leaves pulled
            // files.
            File(SyncRunner.configDir(app.filesDir).apply { mkdirs() }, ProvisioningBundle.GOLD_BUNDLE_NAME).writeBytes(sealed)
        }
        compose.startApp()
        compose.openDock("Sync")
        awaitText("New settings from Unit HQ")
        applyWith("not the passphrase")
        awaitText("Wrong passphrase")
        // The wrong-passphrase dialog has to be dismissed before Apply can be tapped again.
        compose.onNodeWithText("OK").performClick()
        applyWith("unit passphrase")
        awaitText("Settings from Unit HQ applied")
        runBlocking {
            assertEquals(listOf("Drills"), BastionDatabase.getInstance(app).categoryDao().getByModule("LIBRARY").filter { !it.isBuiltIn }.map { it.name })
        }
        assertEquals("North", ProfileRepository(prefs).loadAll().single { it.id == "north" }.name)
        compose.onNodeWithText("OK").performClick()
        // Once applied, the bundle is no longer offered.
        compose.onNodeWithText("New settings from Unit HQ").assertDoesNotExist()
    }
}

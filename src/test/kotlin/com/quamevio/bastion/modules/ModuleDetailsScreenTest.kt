/*
 * Drives the module details screen end to end in Compose under Robolectric, reaching it the way a
 * user does, from the module's card in Tools. The first test lets the Field notes module in, seeds
 * one link row and one remembered share, then checks the signer line, the shown key, the per-grant
 * switches and the share text. It then forgets the module and checks that the access store no
 * longer holds a decision for it. The second reinstalls the module under another key and removes
 * the changed key. It checks that the accepted certs are gone and that exactly one key-removed
 * activity was logged.
 */
package com.quamevio.bastion.modules

import android.app.Application
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.fieldnotes.FieldNotesModule
import com.quamevio.bastion.database.ModuleLinkEntity
import com.quamevio.bastion.tools.startTools
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleDetailsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use asks ModuleHost.get(app) afresh rather than holding one instance from
     * construction.
     */
    private val modules get() = ModuleHost.get(app)
    private val pkg = FieldNotesModule.PACKAGE
    private val id = FieldNotesModule.MODULE_ID

    /** From the start: the module's card in Tools, its menu, Details. */
    private fun show() {
        // Both tests install and set up the module before calling this, so the details screen
        // opens on that prepared state.
        compose.startTools(pkg)
        compose.onNodeWithContentDescription("Actions for ${FieldNotesModule.LABEL}").performClick()
        compose.onNodeWithText("Details").performClick()
    }

    /**
     * runCatching turns a failed assertExists into false, so waitUntil keeps polling for up to 10
     * seconds instead of failing on the first miss.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess }

    @Test
    fun detailsShowKeysAbilitiesHandOffsAndLinksAndForgetTakesEffect() {
        FieldNotesModule.install(app)
        letIn(modules, pkg, setOf("identity", "links"))
        runBlocking {
            // One link row from record "note-1" to waypoint "w1"; that single record is what the
            // "1 of its records" line below counts.
            modules.db.moduleLinkDao().replace(id, "note-1", listOf(ModuleLinkEntity(id, "note-1", "waypoint", "w1", 1L)))
            modules.core.rememberShare(id, "share", "org.chat", "Meeting point")
        }
        show()
        waitForText("1 of its records is linked to items in BASTION.")
        compose.onNodeWithText("Outside module — not signed by PTG").assertExists()
        // The expected key text is derived from the scanned certs, and single() also asserts that
        // exactly one key is shown.
        compose.onNodeWithText(ModuleKeys.shown(modules.scanner.find(pkg)!!.facts.certs).single()).assertExists()
        // "links" was granted and "share" was not, so the share switch stays off even though a
        // share was remembered above.
        compose.onNodeWithTag("module_details_switch_links").assertIsOn()
        compose.onNodeWithTag("module_details_switch_share").assertIsOff()
        compose.onNodeWithText("Meeting point", substring = true).assertExists()

        // Scrolled into view first, since the forget control sits further down the screen.
        compose.onNodeWithTag("module_details_forget").performScrollTo().performClick()
        compose.onNodeWithTag("module_details_forget_confirm").performClick()
        waitForText("Not let in yet. It asks for access the next time it is opened.")
        assertFalse(modules.access.decided(modules.scanner.find(pkg)!!))
    }

    @Test
    fun aChangedKeyIsShownAndItsRemovalIsRecordedBeforeTheKeyGoes() {
        FieldNotesModule.install(app)
        letIn(modules, pkg, setOf("links"))
        // Reinstalling with a different key changes the module's certs, so they no longer match
        // those accepted by letIn above.
        FieldNotesModule.install(app, key = "rotated".toByteArray())
        show()
        waitForText(ModuleDetails.KEY_CHANGED_WARNING)
        compose.onNodeWithTag("module_details_remove_key").performScrollTo().performClick()
        compose.onNodeWithTag("module_details_remove_key_confirm").performClick()
        waitForText("Outside module — not signed by PTG")
        assertNull(modules.access.acceptedCerts(pkg))
        // The log must hold only the removal entry; no other activity is recorded for this module
        // along the way.
        assertEquals(listOf(ModuleKeys.ACTION_KEY_REMOVED), runBlocking { modules.db.moduleActivityDao().allOnce(id) }.map { it.action })
    }
}

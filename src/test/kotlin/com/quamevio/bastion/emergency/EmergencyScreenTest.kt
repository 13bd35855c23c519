/*
 * Drives the emergency screen inside MainActivity at a phone-sized window; each test skips the
 * tour, starts the app and opens the emergency screen for the active profile. The first test seeds
 * pins straight into the database, follows each pin to its screen, then switches profile to check
 * which pins stay. The second checks that the blood chit takes its text from the profile's AOR and
 * saves edited personal fields to preferences. The third saves, lists, reopens and deletes an
 * assistance report. All seeding happens before toEmergency, so the app starts with it.
 */
package com.quamevio.bastion.emergency

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.bloodchit.africomTranslations
import com.quamevio.bastion.bloodchit.americanBloodChitSourceText
import com.quamevio.bastion.bloodchit.eucomTranslations
import com.quamevio.bastion.core.profile.AOR
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.MainActivity
import com.quamevio.bastion.openEmergency
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import com.quamevio.bastion.database.openAtStart
import com.quamevio.bastion.library.model.DocumentFormat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.DateFormat
import java.util.Date

/** The emergency jobs from the start: the emergency button opens the screen for the active profile. */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class EmergencyScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    /**
     * Set by toEmergency, and back() relies on it, so toEmergency must run first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun toEmergency() {
        skipTour()
        scenario = compose.startApp()
        compose.openEmergency()
    }

    private fun back() {
        // Goes through the activity's back dispatcher, as the system back key would, then waits
        // for the screen to settle.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * Polls for up to 5 s until the text is present (shown true) or gone (shown false), for
     * content that loads after composition.
     */
    private fun SemanticsNodeInteractionsProvider.waitFor(text: String, shown: Boolean = true) =
        compose.waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }

    /**
     * Matches only clickable nodes with this text, so a plain label with the same words does not
     * match.
     */
    private fun title(text: String) = compose.onNode(hasText(text) and hasClickAction())

    @Test
    fun pinsMadeElsewhereShowUnderTheirProfileAndOpenWhereTheyShould() {
        ProfileRepository(prefs).run { save(OperationalProfile(id = "north", name = "North")); setActive("north") }
        val db = openAtStart(app)
        runBlocking {
            db.documentDao().insert(DocumentEntity("d1", "Field Manual", "/d1.pdf", DocumentFormat.PDF, null, null, 1L, null, null, "m1"))
            db.waypointDao().upsert(WaypointEntity("w1", "Well", 1.0, 2.0, "31N AA 1 2", "", null, 2L, false))
            val pins = EmergencyPinRepository(db.emergencyPinDao())
            // Three kinds of pin are made under north: a profile-only document, a global waypoint
            // and a profile-only app.
            pins.pin(EmergencyPinKind.DOCUMENT, "d1", global = false, activeProfileId = "north")
            pins.pin(EmergencyPinKind.LOCATION, "w1", global = true, activeProfileId = "north")
            pins.pin(EmergencyPinKind.APP, "org.example.radio", global = false, activeProfileId = "north")
        }
        toEmergency()
        compose.waitFor("Field Manual")
        compose.onNodeWithText("Field Manual").performScrollTo().performClick()
        compose.onNodeWithTag("reader_screen").assertExists()
        back()
        compose.onNodeWithText("Well").performScrollTo().performClick()
        compose.waitForIdle()
        title("MAP VIEWER").assertExists()
        // The map viewer opened from a pin offers to unpin it.
        compose.onNodeWithText("Unpin", substring = true).assertExists()
        back()
        compose.onNodeWithTag("emergency_app_org.example.radio").performScrollTo().performClick()
        compose.waitForIdle()
        title("MODULE DETAILS").assertExists()
        back()

        // The pin for all profiles stays under another profile; the profile's own pins do not.
        compose.onNode(hasText("North") and hasClickAction()).performClick()
        // Switching to the default profile keeps the EMERGENCY screen open but changes which pins
        // it lists.
        compose.onNodeWithTag("profile_switch_default").performClick()
        title("EMERGENCY").assertExists()
        // Waits for the profile-only document to leave before checking what remains; the global
        // waypoint must still show.
        compose.waitFor("Field Manual", shown = false)
        compose.waitFor("Well")
        compose.onNodeWithText("Field Manual").assertDoesNotExist()
        compose.onNodeWithTag("emergency_app_org.example.radio").assertDoesNotExist()
    }

    @Test
    fun bloodChitFollowsNationalityAndAorAndKeepsThePersonalFields() {
        ProfileRepository(prefs).run {
            save(OperationalProfile(id = "south", name = "South", aor = AOR.AFRICOM)); setActive("south")
        }
        // Allergies saved before start must survive an edit that adds a name and a blood type.
        prefs.saveBloodChit(BloodChitData(allergies = "Penicillin"))
        toEmergency()
        // The first africomTranslations entry must show and the first eucomTranslations text must
        // not, because the active profile's AOR picks the set.
        val africa = africomTranslations.first()
        compose.onNodeWithText(americanBloodChitSourceText).assertExists()
        compose.onNodeWithText("${africa.languageName} · ${africa.nativeName}").assertExists()
        compose.onNodeWithText(eucomTranslations.first().text).assertDoesNotExist()
        compose.onNodeWithText("Penicillin").assertExists()

        compose.onNodeWithTag("chit_edit").performScrollTo().performClick()
        compose.onNodeWithTag("chit_field_Full Name").performScrollTo().performTextInput("Jane Roe")
        compose.onNodeWithTag("chit_blood_O+").performScrollTo().performClick()
        compose.onNodeWithTag("chit_save").performScrollTo().performClick()
        // Saving writes the whole record, so the typed name and the chosen blood type join the
        // earlier allergies.
        assertEquals(BloodChitData(fullName = "Jane Roe", bloodType = "O+", allergies = "Penicillin"), prefs.loadBloodChit())
        compose.onNodeWithText("Jane Roe").assertExists()
        compose.onNodeWithText("O+").assertExists()
    }

    @Test
    fun assistanceReportIsSavedListedReopenedAndDeleted() {
        toEmergency()
        // Matches the editable Full Name field, not its label.
        val name = hasText("Full Name") and hasSetTextAction()
        // An unsaved change asks before the sheet closes; discarding keeps nothing.
        compose.onNodeWithTag("report_new").performScrollTo().performClick()
        compose.onNode(name).performTextInput("Draft")
        // Cancel with a typed change must raise the discard dialog instead of closing the sheet.
        compose.onNodeWithText("Cancel").performScrollTo().performClick()
        compose.onNodeWithTag("discard_changes").assertExists()
        compose.onNodeWithTag("discard_changes_discard").performClick()
        // After discarding, the sheet is gone and nothing was stored.
        compose.onNodeWithText("Save Report").assertDoesNotExist()
        assertTrue(prefs.loadAssistanceReports().isEmpty())

        compose.onNodeWithTag("report_new").performScrollTo().performClick()
        compose.onNode(name).performTextInput("Amani")
        compose.onNode(hasText("Phone Number") and hasSetTextAction()).performScrollTo().performTextInput("0700 111")
        compose.onNodeWithText("Save Report").performScrollTo().performClick()
        val saved = prefs.loadAssistanceReports().single()
        assertEquals("0700 111", saved.phone)
        // The list shows the saved time in the default medium-date, short-time format, so the
        // expected text is built from the stored timestamp in the same way.
        val time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(saved.timestampMs))
        compose.onNodeWithText(time).assertExists()

        // Each report row's tag carries the report id.
        compose.onNodeWithTag("report_${saved.id}").performScrollTo().performClick()
        compose.onNodeWithText("0700 111").assertExists()
        // Deleting from the reopened report removes both the list entry and the stored record.
        compose.onNodeWithTag("report_delete").performClick()
        compose.onNodeWithText("Amani").assertDoesNotExist()
        assertTrue(prefs.loadAssistanceReports().isEmpty())
    }
}

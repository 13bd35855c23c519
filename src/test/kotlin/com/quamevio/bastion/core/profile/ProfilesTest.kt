/*
 * Checks profiles through ProfileViewModel, both alone and joined to the top bar's switch sheet.
 * Profiles saved through ProfileRepository before the view model is built show up in its lists,
 * and the view model's saves, switches and deletions are read back from the repository. The sheet
 * is wired as the main screen wires it: the selected id goes to setActiveProfile, and Create is
 * left to the caller.
 */
package com.quamevio.bastion.core.profile

import android.app.Application
import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.ui.ProfileSwitchSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    @get:Rule val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same file that the view model and the repository read, so profiles saved here are seen
     * by a view model built later.
     */
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    /** The top bar's profile sheet, joined to the view model as the main screen joins it. */
    private fun hostSwitchSheet(vm: ProfileViewModel, onCreate: () -> Unit = {}) = compose.setContent {
        // Collecting both flows recomposes the sheet when the view model changes the list or the
        // active profile.
        val profiles by vm.profiles.collectAsState()
        val active by vm.activeProfile.collectAsState()
        ProfileSwitchSheet(
            profiles = profiles,
            activeProfileId = active.id,
            onSelectProfile = { id -> vm.setActiveProfile(id) },
            onCreateProfile = onCreate,
            onDismiss = {},
        )
    }

    @Test
    fun theSheetListsProfilesAndActivatesOne() {
        // The AOR is stored as an enum and shown with its label, as the assertion below checks.
        ProfileRepository(prefs).save(OperationalProfile(id = "north", name = "Team North", aor = AOR.EUCOM))
        val vm = ProfileViewModel(app)
        var createAsked = false
        hostSwitchSheet(vm) { createAsked = true }
        // The default profile "General" is listed next to the saved one.
        compose.onNodeWithText("General").assertExists()
        compose.onNodeWithText("EUCOM — Europe").assertExists()
        compose.onNodeWithTag("profile_switch_north").performClick()
        compose.waitForIdle()
        assertEquals("north", vm.activeProfile.value.id)
        // Switching is written through to the repository, not only held in the view model.
        assertEquals("north", ProfileRepository(prefs).activeProfile().id)
        compose.onNodeWithTag("profile_switch_new").performClick()
        // Create only calls back; the sheet does not make a profile itself.
        assertTrue(createAsked)
    }

    @Test
    fun aNewProfileIsCreatedEditedAndStored() {
        val vm = ProfileViewModel(app)
        val created = OperationalProfile(name = "Convoy", locationContext = "Route 6")
        vm.saveProfile(created)
        // The second save has the same id, so it replaces the first: the list keeps one Convoy,
        // after General.
        vm.saveProfile(created.copy(name = "Convoy 2", aor = AOR.AFRICOM))
        assertEquals(listOf("General", "Convoy 2"), vm.profiles.value.map { it.name })
        val stored = ProfileRepository(prefs).loadAll().single { it.id == created.id }
        // Fields the edit did not touch, such as the location context, are stored unchanged.
        assertEquals(created.copy(name = "Convoy 2", aor = AOR.AFRICOM), stored)
    }

    @Test
    fun theDefaultProfileCannotBeDeletedAnotherCan() {
        val vm = ProfileViewModel(app)
        val other = OperationalProfile(name = "Night")
        vm.saveProfile(other)
        vm.setActiveProfile(other.id)
        // Deleting the default is ignored, even while another profile is active.
        vm.deleteProfile("default")
        assertTrue(vm.profiles.value.any { it.id == "default" })
        vm.deleteProfile(other.id)
        assertEquals(listOf("default"), vm.profiles.value.map { it.id })
        // Deleting the active profile makes the default active again.
        assertEquals("default", vm.activeProfile.value.id)
    }
}

package com.quamevio.bastion.tools

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.tools.ToolsRepository.Companion.DEFAULT_LOADOUT_ID
import com.quamevio.bastion.ui.theme.BastionTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolsGridActionsTest {
    @get:Rule(order = 0) val start = AppStart()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var vm: ToolsViewModel
    private val profile = OperationalProfile.general()

    /** The Tools route as BastionNavHost.kt calls it. */
    private fun host(vararg inLoadout: String) {
        compose.setContent {
            BastionTheme {
                val toolsViewModel: ToolsViewModel = viewModel()
                vm = toolsViewModel
                LaunchedEffect(Unit) { toolsViewModel.setActiveProfile(profile) }
                ToolsScreen(vm = toolsViewModel, onCuratePicker = {}, onEditLoadout = {}, onModuleIntel = {})
            }
        }
        compose.waitForIdle()
        runBlocking {
            vm.repository.ensureSeeded()
            inLoadout.forEach { vm.repository.addApp(DEFAULT_LOADOUT_ID, it) }
        }
        inLoadout.forEach { compose.waitForText(vm.labelFor(it)) }
    }

    private fun menu(label: String, action: String) {
        compose.onNodeWithContentDescription("Actions for $label").performClick()
        compose.onNodeWithText(action).performClick()
    }

    @Test
    fun aFavouriteShowsUnderPinnedAndAnAppPinsToEmergency() {
        val alpha = installApp("Alpha")
        val bravo = installApp("Bravo")
        host(alpha, bravo)
        menu("Alpha", "Add to favourites")
        compose.onNodeWithText("Pinned").performClick()
        compose.waitForText("Bravo", present = false)
        compose.onNodeWithText("Alpha").assertExists()

        compose.onNodeWithText("All").performClick()
        compose.waitForText("Bravo")
        menu("Bravo", "Pin to Emergency (this profile)")
        compose.await { vm.pinnedPackages.value == setOf(bravo) }
        compose.onNodeWithContentDescription("Pinned to Emergency").assertExists()
        val dao = BastionDatabase.getInstance(ApplicationProvider.getApplicationContext<Application>()).emergencyPinDao()
        assertEquals(listOf(bravo), runBlocking { dao.observeForProfile(profile.id).first() }.map { it.refId })
    }

    @Test
    fun twoSelectedAppsGetACategoryAndAreRemoved() {
        val alpha = installApp("Alpha")
        val bravo = installApp("Bravo")
        host(alpha, bravo)
        val comms = runBlocking { vm.createCategoryReturningId("Comms") }

        compose.onNodeWithText("Alpha").performTouchInput { longClick() }
        compose.onNodeWithText("Bravo").performClick()
        compose.waitForText("2 selected")
        compose.onNodeWithContentDescription("Set primary category").performClick()
        compose.onNode(hasText("Comms") and hasAnyAncestor(isDialog())).performClick()
        compose.await { vm.activeLoadout.value!!.appEntries.all { it.primary?.id == comms } }

        compose.onNodeWithText("Alpha").performTouchInput { longClick() }
        compose.onNodeWithText("Bravo").performClick()
        compose.waitForText("2 selected")
        compose.onNodeWithContentDescription("Remove selected").performClick()
        compose.waitForText("No tools in this loadout yet")
        assertEquals(emptyList<String>(), vm.activeLoadout.value!!.appEntries)
    }
}

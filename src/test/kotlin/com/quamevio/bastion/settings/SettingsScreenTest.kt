package com.quamevio.bastion.settings

import android.app.Application
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.forgetViewModelFactory
import com.quamevio.bastion.core.navigation.BastionDestinations
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.core.profile.ProfileViewModel
import com.quamevio.bastion.core.tutorial.TutorialController
import com.quamevio.bastion.core.ui.EmergencyButtonStyle
import com.quamevio.bastion.core.ui.EmergencyFab
import com.quamevio.bastion.ui.theme.BastionTheme
import com.quamevio.bastion.ui.theme.ThemeController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A phone-sized screen, so the Emergency button floats clear of the switches. */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    private lateinit var profiles: ProfileViewModel

    @Before
    fun start() {
        forgetViewModelFactory()
        ThemeController.init(app)
        EmergencyButtonStyle.init(app)
        ProfileRepository(prefs).save(OperationalProfile(id = "north", name = "Team North"))
    }

    /** Leaves no factory holding this test's Application for the next test class. */
    @After
    fun dropFactory() = forgetViewModelFactory()

    /** The settings and profile routes as BastionNavHost joins them, with the FAB flag MainActivity keeps. */
    private fun hostSettings() = compose.setContent {
        BastionTheme {
            profiles = viewModel()
            val all by profiles.profiles.collectAsState()
            val active by profiles.activeProfile.collectAsState()
            var fabSuppressed by remember { mutableStateOf(prefs.getBoolean("fab_suppressed", false)) }
            val nav = rememberNavController()
            Box {
                NavHost(nav, startDestination = BastionDestinations.Settings.route) {
                    composable(BastionDestinations.Settings.route) {
                        SettingsScreen(
                            profiles = all,
                            activeProfileId = active.id,
                            fabSuppressed = fabSuppressed,
                            onFabSuppressedChange = { fabSuppressed = it },
                            onEditProfile = { id -> nav.navigate(BastionDestinations.ProfileDetail.route(id)) },
                            onAddProfile = { nav.navigate(BastionDestinations.ProfileDetail.route("new")) },
                            onSelectProfile = { id -> profiles.setActiveProfile(id) },
                            onBackupRestore = {},
                            onEnterpriseOptions = {},
                            onServerSetupHelp = {},
                            onFieldSop = {},
                        )
                    }
                    composable(
                        BastionDestinations.ProfileDetail.route,
                        arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
                    ) { entry ->
                        val id = entry.arguments?.getString("profileId")
                        ProfileDetailScreen(
                            initial = if (id == "new") null else all.firstOrNull { it.id == id },
                            onSave = { profiles.saveProfile(it) },
                            onDelete = { pid -> profiles.deleteProfile(pid) },
                            onDone = { nav.popBackStack() },
                        )
                    }
                }
                EmergencyFab(currentRoute = "settings", suppressed = fabSuppressed, onEmergencyClick = {})
            }
        }
    }

    @Test
    fun hidingTheEmergencyButtonRemovesIt() {
        hostSettings()
        compose.onNodeWithTag("emergency_fab").assertExists()
        compose.onNodeWithTag("settings_hide_emergency").performScrollTo().performClick()
        compose.onNodeWithTag("emergency_fab").assertDoesNotExist()
    }

    @Test
    fun themeAndAccentAreSetAndKept() {
        hostSettings()
        compose.onNodeWithTag("settings_theme_DARK").performScrollTo().performClick()
        compose.onNodeWithTag("settings_accent_RED").performScrollTo().performClick()
        assertEquals(ThemeController.Mode.DARK, ThemeController.mode.value)
        assertEquals(EmergencyButtonStyle.Accent.RED, EmergencyButtonStyle.accent.value)
        assertEquals("DARK", prefs.getString(ThemeController.KEY_MODE, null))
        assertEquals("RED", prefs.getString(EmergencyButtonStyle.KEY, null))
    }

    @Test
    fun anotherProfileIsActivated() {
        hostSettings()
        compose.onNodeWithTag("settings_activate_north").performClick()
        compose.waitForIdle()
        assertEquals("north", profiles.activeProfile.value.id)
        compose.onNodeWithTag("settings_activate_default").assertExists()
    }

    @Test
    fun aProfileIsOpenedEditedAndSaved() {
        hostSettings()
        compose.onNodeWithTag("settings_profile_north").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Team North").performTextReplacement("Team South")
        compose.onNodeWithText("Save Profile").performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("settings_screen").assertExists()
        compose.onNodeWithText("Team South").assertExists()
        assertEquals("Team South", ProfileRepository(prefs).loadAll().single { it.id == "north" }.name)
    }

    @Test
    fun helpStartsTheTourAndOffersNoEnterpriseTourWithoutALicense() {
        hostSettings()
        compose.onNodeWithTag("settings_enterprise_tour").assertDoesNotExist()
        compose.onNodeWithTag("settings_tour").performScrollTo().performClick()
        assertEquals(0, TutorialController.stepIndex.value)
        assertEquals(TutorialController.Tour.MAIN, TutorialController.runningTour)
        assertFalse(prefs.contains(TutorialController.KEY_ENTERPRISE_OFFERED))
        TutorialController.skip()
    }
}

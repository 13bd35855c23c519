/*
 * Exercises TutorialController as a shared singleton. The tour auto-starts only when the device
 * has no content and the tour is not yet done. It steps forward and back through mainSteps while
 * BastionTopBar registers its target tags, and finishing it stores KEY_DONE. A second test checks
 * that an enterprise grant alone does not make loadTutorialWho offer the enterprise tour.
 */
package com.quamevio.bastion.core.tutorial

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.core.enterprise.EnterpriseRole
import com.quamevio.bastion.core.navigation.BastionTopBar
import com.quamevio.bastion.loadTutorialWho
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TourTest {
    @get:Rule val compose = createComposeRule()

    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    private fun hostTopBar() = compose.setContent {
        BastionTopBar(title = "LIBRARY", activeProfileName = "General", onProfileClick = {}, onSettingsClick = {})
    }

    @Test
    fun aFirstRunStartsTheTourWhichStepsThroughItsTargetsAndEnds() {
        TutorialController.maybeAutoStart(prefs, hasContent = true)
        assertNull("content on the device: no tour", TutorialController.stepIndex.value)
        // The top bar is composed here so that its tagged elements can register in targets before
        // the step that needs them.
        hostTopBar()
        TutorialController.maybeAutoStart(prefs, hasContent = false)
        assertEquals("Welcome to BASTION", TutorialController.currentStep()?.title)
        // Advances to the settings-gear step; the step just before it is expected to target
        // p2p_section.
        while (TutorialController.currentStep()?.targetTag != "settings_gear") TutorialController.next()
        compose.waitForIdle()
        assertTrue(TutorialController.targets.value.keys.containsAll(setOf("settings_gear", "profile_switcher")))
        TutorialController.back()
        assertEquals("p2p_section", TutorialController.currentStep()?.targetTag)
        // From any index, mainSteps.size calls to next are at least as many as the steps left, so
        // the tour runs off its end and closes.
        repeat(TutorialController.mainSteps.size) { TutorialController.next() }
        assertNull(TutorialController.stepIndex.value)
        assertTrue(prefs.getBoolean(TutorialController.KEY_DONE, false))
        TutorialController.maybeAutoStart(prefs, hasContent = false)
        assertNull("a finished tour does not start again by itself", TutorialController.stepIndex.value)
    }

    @Test
    fun theEnterpriseTourIsNotOfferedWithoutALicence() {
        EnterpriseIdentityStore(prefs).addManualGrant(null, EnterpriseRole.GOLD_ADMIN)
        // With a grant but no licence, loadTutorialWho gives null, even though who() maps the same
        // identity to GOLD when licensed is true.
        assertNull(loadTutorialWho(prefs))
        val identity = EnterpriseIdentityStore(prefs).load()
        assertEquals(TutorialController.Who.GOLD, TutorialController.who(identity, licensed = true))
        // Passing that null must leave no tour running.
        TutorialController.startEnterprise(prefs, loadTutorialWho(prefs))
        assertNull(TutorialController.stepIndex.value)
    }
}

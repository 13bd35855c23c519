/*
 * Tests two paths from the main screen. First, the tool notice: declining with "Not now" shows the
 * way back, and today counts as asked. Second, a tool update notification whose tap opens that
 * module's details, after which the tap's token cannot be taken again. Both skip the tour before
 * starting the app so the main screen shows at once.
 */
package com.quamevio.bastion.modules

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.fieldnotes.FieldNotesModule
import com.quamevio.bastion.sync.ModuleDataLayout
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import com.quamevio.bastion.tools.waitForText
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolNoticesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun notNowShowsTheWayBackAndCountsAsAskedToday() {
        // Clears the last-asked day first so that offer shows the notice even if an earlier test
        // asked today.
        ToolNotices.forgetAsked(app)
        ToolNotices.offer(app)
        // The main screen shows them once it is started.
        skipTour()
        compose.startApp()
        // The notice offers "Turn on"; choosing "Not now" shows WAY_BACK, which "OK" then
        // dismisses.
        compose.onNodeWithText("Turn on").assertExists()
        compose.onNodeWithText("Not now").performClick()
        compose.onNodeWithText(ToolNotices.WAY_BACK).assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText(ToolNotices.WAY_BACK).assertDoesNotExist()
        // The stored day equals today's epoch day after declining.
        assertEquals(LocalDate.now().toEpochDay(), ToolNotices.lastAskedDay(app))
    }

    @Test
    fun aToolUpdateNotificationsTapOpensTheModulesDetailsOnce() {
        FieldNotesModule.install(app)
        // The permission is granted before posting, and exactly one notification is then expected.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ToolUpdateNotifier(app).post(FieldNotesModule.PACKAGE, ModuleDataLayout.Notice("Field notes updated", "From gold"))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The content intent's saved intent is what starts the app below, token extra included.
        val tap = shadowOf(shown.contentIntent).savedIntent
        skipTour()
        compose.startApp(tap)
        // The outside-signer line shows that the Field notes details screen opened.
        compose.waitForText("Outside module — not signed by PTG")
        // The token is spent: the same tap again opens nothing.
        assertNull(ToolUpdateNotifier(app).take(tap.getStringExtra(ToolUpdateNotifier.EXTRA_TOKEN)))
    }
}

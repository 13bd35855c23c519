package com.quamevio.bastion.modules

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.fieldnotes.FieldNotesModule
import com.quamevio.bastion.sync.ModuleDataLayout
import com.quamevio.bastion.ui.theme.BastionTheme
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
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun notNowShowsTheWayBackAndCountsAsAskedToday() {
        ToolNotices.forgetAsked(app)
        ToolNotices.offer(app)
        // As the main screen shows them once it is started.
        compose.setContent { BastionTheme { ToolNoticesDialogs(shown = true) } }
        compose.onNodeWithText("Turn on").assertExists()
        compose.onNodeWithText("Not now").performClick()
        compose.onNodeWithText(ToolNotices.WAY_BACK).assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText(ToolNotices.WAY_BACK).assertDoesNotExist()
        assertEquals(LocalDate.now().toEpochDay(), ToolNotices.lastAskedDay(app))
    }

    @Test
    fun aToolUpdateNotificationCarriesAOneShotTokenForItsModule() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ToolUpdateNotifier(app).post(FieldNotesModule.PACKAGE, ModuleDataLayout.Notice("Field notes updated", "From gold"))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val token = shadowOf(shown.contentIntent).savedIntent.getStringExtra(ToolUpdateNotifier.EXTRA_TOKEN)
        assertEquals(FieldNotesModule.PACKAGE, ToolUpdateNotifier(app).take(token))
        assertNull(ToolUpdateNotifier(app).take(token))
    }
}

/*
 * Runs the panel path through the Tools screen with the real ModuleHost. The first test makes
 * Field notes a PTG module by signing the host with the module's key and grants "panel". It keeps
 * bind callbacks from arriving directly, so the panel waits in Attaching until the attach timeout
 * passes. After that, Tools returns, the fallback toast shows and the module's own main activity
 * is started. The second test, without letIn, expects the launch notice and a separate app start.
 */
package com.quamevio.bastion.modules

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.fieldnotes.FieldNotesModule
import com.quamevio.bastion.tools.lastStarted
import com.quamevio.bastion.tools.startTools
import com.quamevio.bastion.tools.await
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ModulePanelTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val modules get() = ModuleHost.get(app)
    private val pkg = FieldNotesModule.PACKAGE

    @Test
    fun aPtgModuleOpensAsAPanelAndFallsBackToItsOwnAppWithItsNotice() {
        // Host and module share one key here, so the module is PTG, one of the conditions a panel
        // needs.
        FieldNotesModule.signHost(app, FieldNotesModule.KEY)
        FieldNotesModule.install(app)
        // Service connections are not delivered at once, so the panel stays in Attaching instead
        // of connecting.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false)
        letIn(modules, pkg, setOf("panel"))

        // From the start: the module's card in Tools opens it as a panel in place of Tools.
        compose.startTools(pkg)
        compose.onNodeWithText(FieldNotesModule.LABEL).performClick()
        // Waits for both the Attaching state and an open session before letting time pass.
        compose.await { modules.panel.ui.value is ModulePanelController.Ui.Attaching && modules.sessions.hasOpenSession(pkg) }
        // Nothing draws the panel's surface here, so no size ever comes: the attach runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ModulePanelMachine.ATTACH_TIMEOUT_MS))
        // The panel gives way: Tools is back.
        compose.await { compose.onAllNodesWithContentDescription("Add apps").fetchSemanticsNodes().isNotEmpty() }
        // The latest toast must be the fallback line built from the module's label.
        assertEquals(ModulePanel.fallbackLine(FieldNotesModule.LABEL), ShadowToast.getTextOfLatestToast())
        val started = lastStarted()!!
        // The fallback starts the module's own app through ACTION_MAIN in its package.
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertEquals(pkg, started.component?.packageName)
    }

    @Test
    fun aModuleNotLetInGetsANoticeThatOpensItAsASeparateApp() {
        // Installed but never let in, so tapping the card shows a notice in place of a panel.
        FieldNotesModule.install(app)
        compose.startTools(pkg)
        compose.onNodeWithText(FieldNotesModule.LABEL).performClick()
        compose.onNodeWithTag("tool_launch_notice").assertExists()
        compose.onNodeWithText("Open as a separate app").performClick()
        assertEquals(pkg, lastStarted()?.component?.packageName)
    }
}

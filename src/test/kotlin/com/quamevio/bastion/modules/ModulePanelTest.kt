package com.quamevio.bastion.modules

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.fieldnotes.FieldNotesModule
import com.quamevio.bastion.ui.theme.BastionTheme
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ModulePanelTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var modules: ModuleHost
    private val pkg = FieldNotesModule.PACKAGE

    @Before fun start() { modules = startModules(app) }
    @After fun end() = endModules()

    @Test
    fun aPtgModuleOpensAsAPanelAndFallsBackToItsOwnAppWithItsNotice() {
        FieldNotesModule.signHost(app, FieldNotesModule.KEY)
        FieldNotesModule.install(app)
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false)
        letIn(modules, pkg, setOf("panel"))

        var outcome: ToolLauncher.Outcome? = null
        modules.launcher.open(app, pkg) { outcome = it }
        assertEquals(ToolLauncher.Outcome.PANEL, outcome)
        assertEquals(ModuleOpenHolder.Item.Panel(pkg), ModuleOpenHolder.consume())

        var exited = false
        // As the nav host's Tools panel entry shows it while it is on top.
        compose.setContent { BastionTheme { ModulePanelScreen(pkg, visible = true) { exited = true } } }
        compose.waitUntil(10_000) { modules.panel.ui.value is ModulePanelController.Ui.Attaching && modules.sessions.hasOpenSession(pkg) }
        // Nothing draws the panel's surface here, so no size ever comes: the attach runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ModulePanelMachine.ATTACH_TIMEOUT_MS))
        compose.waitUntil(10_000) { exited }
        assertEquals(ModulePanel.fallbackLine(FieldNotesModule.LABEL), ShadowToast.getTextOfLatestToast())
        val started = generateSequence { shadowOf(app).nextStartedActivity }.last()
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertEquals(pkg, started.component?.packageName)
    }

    @Test
    fun aModuleNotLetInGetsANoticeThatOpensItAsASeparateApp() {
        FieldNotesModule.install(app)
        compose.setContent { BastionTheme { ToolLaunchNotices(modules.launcher) {} } }
        var outcome: ToolLauncher.Outcome? = null
        modules.launcher.open(app, pkg) { outcome = it }
        assertEquals(ToolLauncher.Outcome.NOTICE, outcome)
        compose.onNodeWithTag("tool_launch_notice").assertExists()
        compose.onNodeWithText("Open as a separate app").performClick()
        assertEquals(pkg, generateSequence { shadowOf(app).nextStartedActivity }.last().component?.packageName)
        modules.launcher.open(app, "org.absent") { outcome = it }
        assertEquals(ToolLauncher.Outcome.NOT_INSTALLED, outcome)
    }
}

package com.quamevio.bastion.tools

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.openDock
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import com.quamevio.bastion.tools.ToolsRepository.Companion.DEFAULT_LOADOUT_ID
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The start as a user makes it (past the tour, MainActivity from the launcher, the Tools tab), with
 * [inLoadout] put in the default loadout; returns the Tools view model that the nav host made.
 */
internal fun ComposeTestRule.startTools(vararg inLoadout: String): ToolsViewModel {
    skipTour()
    val scenario = startApp()
    openDock("Tools")
    lateinit var vm: ToolsViewModel
    scenario.onActivity { vm = ViewModelProvider(it)[ToolsViewModel::class.java] }
    runBlocking {
        vm.repository.ensureSeeded()
        inLoadout.forEach { vm.repository.addApp(DEFAULT_LOADOUT_ID, it) }
    }
    inLoadout.forEach { waitForText(vm.labelFor(it)) }
    return vm
}

/** Picks [action] from the actions menu of the app [label]. */
internal fun ComposeTestRule.menu(label: String, action: String) {
    onNodeWithContentDescription("Actions for $label").performClick()
    onNodeWithText(action).performClick()
}

/** The latest activity started so far (the earlier ones are consumed). */
internal fun lastStarted(): Intent? =
    generateSequence { shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity }.lastOrNull()

/** Installs a launchable app [label] as `com.example.<label lower-cased>` and returns its package. */
internal fun installApp(label: String): String {
    val pkg = "com.example." + label.lowercase()
    val pm = shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
    val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    val main = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = app; exported = true }
    pm.installPackage(PackageInfo().apply { packageName = pkg; versionName = "1.0"; applicationInfo = app })
    pm.addOrUpdateActivity(main)
    pm.addIntentFilterForActivity(
        ComponentName(pkg, main.name),
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    )
    return pkg
}

/** Waits up to 5 s for [condition], letting the main looper run queued work (Room results) in between. */
internal fun ComposeTestRule.await(condition: () -> Boolean) {
    val end = System.nanoTime() + 5_000_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (condition()) return
        check(System.nanoTime() < end) { "condition not met within 5 s" }
        Thread.sleep(10)
    }
}

internal fun ComposeTestRule.waitForText(text: String, present: Boolean = true) =
    await { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

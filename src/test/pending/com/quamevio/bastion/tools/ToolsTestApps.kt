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
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.database.endProcess
import com.quamevio.bastion.database.openAtStart
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Opens the database as the start does, and closes it as the end of the process does. */
class AppStart : ExternalResource() {
    override fun before() { openAtStart(ApplicationProvider.getApplicationContext()) }
    override fun after() = endProcess()
}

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

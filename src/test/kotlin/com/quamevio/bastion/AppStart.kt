package com.quamevio.bastion

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.database.awaitOneOffPasses
import java.io.File

/**
 * The start, for tests: the manifest's BastionApplication is already up (Robolectric created it);
 * this opens MainActivity from the launcher entry (or [intent], e.g. a file another app hands in),
 * as the device does, and lets the first screen settle. Host it with `createEmptyComposeRule()`.
 */
internal fun ComposeTestRule.startApp(intent: Intent? = null): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    val scenario = ActivityScenario.launch<MainActivity>(
        intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!,
    )
    waitForIdle()
    return scenario
}

/**
 * The next start of the app, for state that only a start reads (a PIN, a stored theme, a broken
 * database): the process ends, [beforeStart] runs, and BastionApplication.onCreate runs again
 * (WorkManager, which the manifest's provider set up, stays with the same Application).
 */
internal fun restartApp(beforeStart: () -> Unit = {}) {
    awaitOneOffPasses(ApplicationProvider.getApplicationContext())
    endOfProcess()
    beforeStart()
    ApplicationProvider.getApplicationContext<BastionApplication>().onCreate()
}

/** Past the first run's tour (call before [startApp]). */
internal fun skipTour() {
    ApplicationProvider.getApplicationContext<android.app.Application>()
        .getSharedPreferences("bastion_prefs", android.content.Context.MODE_PRIVATE)
        .edit().putBoolean("tutorial_done", true).commit()
}

/** Taps a dock entry ("Library", "Maps", "Tools", "Sync"). */
internal fun ComposeTestRule.openDock(label: String) {
    onNodeWithTag("tab_${label.lowercase()}").performClick()
    waitForIdle()
}

/** Taps the top bar's settings gear. */
internal fun ComposeTestRule.openSettings() {
    onNodeWithContentDescription("Settings").performClick()
    waitForIdle()
}

/** Taps the emergency button. */
internal fun ComposeTestRule.openEmergency() {
    onNodeWithTag("emergency_fab").performClick()
    waitForIdle()
}

/** Every text and icon label on screen, top to bottom (dialogs and sheets included). */
internal fun ComposeTestRule.textsOnScreen(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
        node.children.forEach(::walk)
    }
    onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().forEach(::walk)
    return out
}

/** The activity's window as drawn now (robolectric.properties sets native graphics). */
internal fun ActivityScenario<MainActivity>.drawn(): Bitmap {
    lateinit var bmp: Bitmap
    onActivity { activity ->
        val view = activity.window.decorView
        bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
    }
    return bmp
}

/** Saves the window as drawn now to `target/<name>.png`. */
internal fun ActivityScenario<MainActivity>.screenshot(name: String): File =
    File("target/$name.png").also { file ->
        file.outputStream().use { drawn().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

package com.quamevio.bastion

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.fieldnotes.FieldNotesModule
import com.quamevio.bastion.robolectric.ShadowPipeParcelFileDescriptor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command (README "Start"): BastionApplication and MainActivity from the manifest, the
 * stand-in module installed, the first screen settles; a screenshot goes to target/start.png and
 * the texts on screen are printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPipeParcelFileDescriptor::class], qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        FieldNotesModule.install(ApplicationProvider.getApplicationContext())
        val shot = compose.startApp().screenshot("start")
        println("Screenshot: ${shot.absolutePath}")
        println("On screen:")
        compose.textsOnScreen().forEach { println("  $it") }
    }
}

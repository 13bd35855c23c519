/*
 * Opens the details screen of an installed app that is not a module and checks its label, its
 * version and the not-a-module message.
 */
package com.quamevio.bastion.tools

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolsModuleDetailsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aPlainAppShowsItsDetails() {
        compose.startTools(installApp("Alpha"))
        compose.onNodeWithContentDescription("Actions for Alpha").performClick()
        compose.onNodeWithText("Details").performClick()
        // "1.0" is the versionName that installApp gives every package, so this text confirms the
        // details have loaded.
        compose.waitForText("Version 1.0")
        compose.onNodeWithText("Alpha").assertExists()
        compose.onNodeWithText("Not a BASTION module.").assertExists()
    }
}

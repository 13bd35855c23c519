package com.quamevio.bastion.tools

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.quamevio.bastion.ui.theme.BastionTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolsModuleDetailsScreenTest {
    @get:Rule(order = 0) val start = AppStart()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /** The tool details route as BastionNavHost.kt calls it. */
    private fun host(pkg: String) {
        compose.setContent {
            BastionTheme { ToolsModuleDetailsScreen(packageName = pkg) }
        }
    }

    @Test
    fun aPlainAppShowsItsDetails() {
        host(installApp("Alpha"))
        compose.waitForText("Version 1.0")
        compose.onNodeWithText("Alpha").assertExists()
        compose.onNodeWithText("Not a BASTION module.").assertExists()
    }
}

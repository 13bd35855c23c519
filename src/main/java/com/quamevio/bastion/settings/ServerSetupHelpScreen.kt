/*
 * Shows the server-setup help article through HelpScreen, with an enterprise flag taken from the
 * license stored in app-private preferences.
 */
package com.quamevio.bastion.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.quamevio.bastion.core.license.LicenseManager

/**
 * Bastion Server Setup help screen. Shows the bundled help/server-setup.md
 * article through the shared HelpScreen renderer.
 *
 * [enterpriseUnlocked] is read once from the stored license and passed on to
 * HelpScreen, as is [onOpenLink].
 */
@Composable
fun ServerSetupHelpScreen(onOpenLink: (String) -> Unit = {}) {
    val context = LocalContext.current
    // remember runs the preferences read and license check only once while the screen stays
    // composed, not on every recomposition.
    val enterpriseUnlocked = remember {
        val prefs = context.getSharedPreferences("bastion_prefs", android.content.Context.MODE_PRIVATE)
        LicenseManager(prefs).isEnterpriseUnlocked()
    }
    // HelpScreen gets the article path, the license flag, a fixed key and the caller's callback.
    HelpScreen("help/server-setup.md", enterpriseUnlocked, "server_setup", onOpenLink)
}

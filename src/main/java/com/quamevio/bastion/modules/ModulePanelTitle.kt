package com.quamevio.bastion.modules

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** The top bar's title for [packageName]'s panel: the module app's name, null when unreadable. */
@Composable
fun modulePanelTitle(packageName: String): String? {
    val pm = LocalContext.current.packageManager
    return remember(packageName) {
        runCatching { pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString() }.getOrNull()
    }
}

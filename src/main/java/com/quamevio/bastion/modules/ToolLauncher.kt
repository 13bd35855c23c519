package com.quamevio.bastion.modules

import android.content.Context
import android.os.Build
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.quamevio.bastion.tools.launchApp

/**
 * Opens a tool from BASTION: a module inside BASTION as a panel when it may have one
 * ([ModulePanel.used]), else as its own app with a session; any other app through its launcher
 * entry. A module BASTION has not let in is not opened: a notice says why and offers the way on.
 */
class ToolLauncher(private val context: Context, private val host: ModuleHost) {

    /** How an [open] ended. */
    enum class Outcome { PANEL, OWN_APP, APP, NOTICE, NOT_INSTALLED }

    /** A notice about a module that was not opened, shown by [ToolLaunchNotices]. */
    data class Notice(val module: ModuleScanner.InstalledModule, val text: String)

    /** The notice on screen, if any. */
    val notice: MutableState<Notice?> = mutableStateOf(null)

    /**
     * Opens [packageName]. [via] is the module that asked for it through the bridge, off the main
     * screen: a panel then brings the main screen forward.
     */
    fun open(context: Context, packageName: String, via: String? = null, onOutcome: (Outcome) -> Unit = {}) {
        val module = runCatching { host.scanner.find(packageName) }.getOrNull()
        val standing = module?.standing
        val outcome = when {
            // Not a module: any launchable app.
            module == null -> {
                var found = true
                launchApp(context, packageName) { found = false }
                if (found) Outcome.APP else Outcome.NOT_INSTALLED
            }
            standing !is ModuleStanding.Allowed || standing.needsWarning || !host.access.decided(module) -> {
                notice.value = Notice(module, noticeText(module))
                Outcome.NOTICE
            }
            ModulePanel.used(standing, true, host.access.granted(module), Build.VERSION.SDK_INT) -> {
                ModuleOpenHolder.pending.value = ModuleOpenHolder.Item.Panel(packageName)
                if (via != null) context.startActivity(ModuleOpenHolder.mainScreenIntent(context))
                Outcome.PANEL
            }
            openOwnApp(module) -> Outcome.OWN_APP
            else -> Outcome.NOT_INSTALLED
        }
        onOutcome(outcome)
    }

    /** Opens the module's own app and counts it as opened from Tools; false when it has no launcher entry. */
    fun openOwnApp(module: ModuleScanner.InstalledModule): Boolean {
        var found = true
        launchApp(context, module.packageName) { found = false }
        if (found) host.openedFromTools(module)
        return found
    }

    /** The notice's "Open as a separate app". */
    fun openNoticed() {
        notice.value?.let { openOwnApp(it.module) }
        notice.value = null
    }

    private fun noticeText(module: ModuleScanner.InstalledModule): String =
        when (val standing = module.standing) {
            is ModuleStanding.Refused ->
                "BASTION does not let ${module.label} in. ${standing.reason.sentence(module.facts)} " +
                    "As a separate app it gets nothing from BASTION."
            is ModuleStanding.Allowed ->
                "BASTION has not let ${module.label} in yet. Opened as a separate app, it asks you " +
                    "what it may use."
        }
}

/** Shows the launcher's notice: open the module as a separate app, see its details, or close. */
@Composable
fun ToolLaunchNotices(launcher: ToolLauncher, onDetails: (String) -> Unit) {
    val shown = launcher.notice.value ?: return
    val close = { launcher.notice.value = null }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(shown.module.label) },
        text = { Text(shown.text, modifier = Modifier.testTag("tool_launch_notice")) },
        confirmButton = {
            TextButton(onClick = launcher::openNoticed) { Text("Open as a separate app") }
        },
        dismissButton = {
            TextButton(onClick = {
                close()
                onDetails(shown.module.packageName)
            }) { Text("Module details") }
            TextButton(onClick = close) { Text("Close") }
        },
    )
}

/*
 * Click handler that asks the tool launcher to open the entry's package. When the launcher reports
 * NOT_INSTALLED, it shows a snackbar naming the label and offering a Remove action, which calls
 * removeApp for that package.
 */
package com.quamevio.bastion.tools

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.quamevio.bastion.modules.ToolLauncher
import com.quamevio.bastion.tools.model.ToolEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InstallCheckAction(
    private val toolLauncher: ToolLauncher,
    private val context: Context,
    private val entry: ToolEntry,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val label: String,
    private val viewModel: ToolsViewModel
) : () -> Unit {
    override fun invoke() {
        toolLauncher.open(context, entry.packageName) { outcome ->
            if (outcome == ToolLauncher.Outcome.NOT_INSTALLED) {
                // showSnackbar suspends until the snackbar is dismissed or acted on, so it runs in
                // the supplied coroutine scope; cancelling that scope drops the prompt.
                scope.launch {
                    val result = snackbarHostState.showSnackbar(
                        message = "$label is not installed",
                        actionLabel = "Remove"
                    )
                    // Only a tap on Remove removes the app; a dismissal or timeout leaves it in
                    // place.
                    if (result == SnackbarResult.ActionPerformed) {
                        viewModel.removeApp(entry.packageName)
                    }
                }
            }
        }
    }
}

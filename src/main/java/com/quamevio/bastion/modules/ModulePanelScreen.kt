package com.quamevio.bastion.modules

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * A module's panel inside Tools (route `tools_panel/{packageName}`). Tells [ModulePanelController]
 * when this screen is entered, started, resumed and left; hosts the frame the module draws into;
 * shows the stopped line with its two ways on. [visible] is whether this entry is on top.
 */
@Composable
fun ModulePanelScreen(packageName: String, visible: Boolean, onExit: () -> Unit) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val panel = remember { ModuleHost.get(context).panel }
    val lifecycleOwner = LocalLifecycleOwner.current
    val shownOnTop by rememberUpdatedState(visible)

    DisposableEffect(packageName) {
        panel.enter(packageName, activity)
        // A screen torn down only to be made again keeps its session parked for a moment.
        onDispose { panel.leave(packageName, activity?.isChangingConfigurations == true) }
    }
    DisposableEffect(lifecycleOwner, packageName) {
        val observer = LifecycleEventObserver { owner, _ ->
            val at = owner.lifecycle.currentState
            panel.screenStarted(packageName, at.isAtLeast(Lifecycle.State.STARTED))
            panel.screenResumed(packageName, shownOnTop && at.isAtLeast(Lifecycle.State.RESUMED))
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    LaunchedEffect(visible) {
        panel.screenResumed(packageName, visible && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    val leaving by panel.leaving
    LaunchedEffect(leaving) { if (panel.takeLeaving(packageName)) onExit() }
    BackHandler { panel.back() }

    val ui by panel.ui
    Box(Modifier.fillMaxSize().testTag("module_panel"), contentAlignment = Alignment.Center) {
        when (val now = ui) {
            is ModulePanelController.Ui.Stopped -> if (now.packageName == packageName) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(now.line, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.testTag("module_panel_stopped"))
                    Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(onClick = panel::openOwnApp) { Text("Open as its own app") }
                        Button(onClick = panel::retry) { Text("Try again") }
                    }
                }
            }
            is ModulePanelController.Ui.Attaching, is ModulePanelController.Ui.Showing -> {
                // The frame is there while attaching too: the panel is created at its size.
                if (Build.VERSION.SDK_INT >= 34) {
                    AndroidView(
                        factory = panel::newFrameView,
                        modifier = Modifier.fillMaxSize(),
                        onRelease = panel::frameViewReleased,
                    )
                }
                if (now is ModulePanelController.Ui.Attaching) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            }
            ModulePanelController.Ui.None -> Unit
        }
    }
}

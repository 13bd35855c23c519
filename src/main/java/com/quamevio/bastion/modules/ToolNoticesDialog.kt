/*
 * Shows the notification permission prompt and a follow-up notice, driven by two observed flags
 * from ToolNotices, when the caller passes shown as true. The ask dialog reports the user's choice
 * and checkbox state through ToolNotices.answered; on Android 13 and later, choosing "Turn on"
 * also launches the system permission request. That request's outcome goes to
 * ToolNotices.androidAnswered along with whether a rationale would still be shown. The wayBack
 * dialog only needs acknowledging through ToolNotices.wayBackSeen.
 */
package com.quamevio.bastion.modules

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun ToolNoticesDialogs(shown: Boolean) {
    val context = LocalContext.current
    // Read with collectAsState, so a change to either flag recomposes this function and can switch
    // which dialog appears.
    val ask by ToolNotices.ask.collectAsState()
    val wayBack by ToolNotices.wayBack.collectAsState()
    // Local to this composition, and cleared after every answer so the next prompt starts
    // unchecked.
    var dontAskAgain by remember { mutableStateOf(false) }

    // The launcher is registered before the early return, so it exists whatever shown is, and the
    // permission result can still reach androidAnswered after the dialog is gone.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            // Whether the system would still show a rationale for the notification permission.
            val showRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                (context.findActivity()
                    ?.shouldShowRequestPermissionRationale(
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) == true)
            ToolNotices.androidAnswered(context, granted, showRationale, true)
        },
    )

    // Hiding returns only after state and the launcher are set up, so they keep the same call
    // order on every composition.
    if (!shown) return

    // If both flags are true, only the ask dialog is drawn; wayBack waits until ask turns false.
    when {
        ask -> {
            AlertDialog(
                onDismissRequest = {
                    ToolNotices.answered(context, false, dontAskAgain)
                    dontAskAgain = false
                },
                confirmButton = {
                    TextButton(onClick = {
                        ToolNotices.answered(context, true, dontAskAgain)
                        dontAskAgain = false
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // POST_NOTIFICATIONS is a runtime permission only from API 33. On
                            // older versions, answered is the only call made.
                            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }) { Text("Turn on") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        ToolNotices.answered(context, false, dontAskAgain)
                        dontAskAgain = false
                    }) { Text("Not now") }
                },
                title = { Text("Tool notices") },
                text = {
                    Column {
                        Text(
                            "BASTION can tell you when a tool's data was updated \u2014 " +
                                "for example a new EXCHECK table from gold \u2014 when a " +
                                "sync has finished, and while one is running. A tool " +
                                "update shows only the tool's name and where it came " +
                                "from, never its content.",
                        )
                        // The whole row is toggleable, so tapping the label flips the box too. The
                        // Checkbox gets a null onCheckedChange so it adds no second click handler
                        // that could toggle it twice.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .toggleable(
                                    value = dontAskAgain,
                                    role = Role.Checkbox,
                                    onValueChange = { dontAskAgain = it },
                                )
                                .testTag("notices_dont_ask_again"),
                        ) {
                            Checkbox(
                                checked = dontAskAgain,
                                onCheckedChange = null,
                            )
                            Text(
                                "Don't ask me again",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                },
            )
        }

        wayBack -> {
            // Dismissing outside the dialog and pressing OK both count as having seen the notice.
            AlertDialog(
                onDismissRequest = { ToolNotices.wayBackSeen() },
                confirmButton = {
                    TextButton(onClick = { ToolNotices.wayBackSeen() }) { Text("OK") }
                },
                text = { Text(ToolNotices.WAY_BACK) },
            )
        }
    }
}

/**
 * Follows baseContext through the wrapper chain until it finds an Activity. It returns null if the
 * chain ends at a plain Context, and showRationale then comes out false.
 */
private fun Context.findActivity(): Activity? {
    var c = this
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

/*
 * Offers the one way forward when the encrypted database can't be opened: a reset behind a confirm
 * dialog. Confirming runs resetAppData and then restart, in that order, so the data is gone before
 * the app starts over. The reset deletes the bastion.db database and clears all of bastion_prefs.
 * restart then finds the hosting Activity, launches the launcher entry again and ends the current
 * process.
 */
package com.quamevio.bastion.ui.lock

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Process
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Shown instead of the app when the encrypted database cannot be opened. The only way on is to
 * reset: the index database and the settings are wiped, book files stay, and the app restarts.
 */
@Composable
fun RecoveryGate() {
    val context = LocalContext.current
    // Two taps are needed: the first button only opens the dialog, and dismissing or cancelling it
    // resets the flag without touching any data.
    var confirm by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("BASTION can't open its data", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Text(
                "The encrypted database on this device could not be opened with its key.",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = { confirm = true },
                modifier = Modifier.testTag("recovery_reset"),
                content = ComposableSingletonsRecoveryGate.lambda405122137,
            )
        }
    }
    if (confirm) {
        // Confirming closes the dialog, then wipes the data and restarts. Because restart kills
        // the process, nothing placed after it in this handler would run.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = ComposableSingletonsRecoveryGate.lambda1050344819,
            text = ComposableSingletonsRecoveryGate.lambda1286022994,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = false
                        resetAppData(context)
                        restart(context)
                    },
                    modifier = Modifier.testTag("recovery_reset_confirm"),
                    content = ComposableSingletonsRecoveryGate.lambda960637734,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }, content = ComposableSingletonsRecoveryGate.lambda489281384)
            },
        )
    }
}

/** Deletes the index database (with its journal files) and every setting; files stay. */
internal fun resetAppData(context: Context) {
    // deleteDatabase removes the database file together with its journal files, and it returns
    // false instead of throwing when there is nothing to delete.
    context.deleteDatabase("bastion.db")
    // commit writes synchronously. That matters here because the process is killed right after,
    // and an apply could still be pending at that point.
    context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE).edit().clear().commit()
}

/** Starts the app afresh in a new process, so the database is created anew. */
private fun restart(context: Context) {
    // The launch intent is null when the package has no launcher entry. NEW_TASK lets a
    // non-Activity context start it, and CLEAR_TASK drops the old task's activities.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    // LocalContext may be a wrapper around the Activity, so the loop unwraps through baseContext
    // until it reaches an Activity or a context that is not a wrapper.
    var c: Context? = context
    while (c is ContextWrapper && c !is Activity) c = c.baseContext
    (c as? Activity)?.finishAffinity()
    // The activity is started before killProcess, since nothing runs after that call.
    if (launch != null) context.startActivity(launch)
    // Ending this process means the next start builds the application and its database state from
    // scratch.
    Process.killProcess(Process.myPid())
}

/*
 * Holds fixed composable lambdas for a dialog's title, message and two button labels, each created
 * once as an object value so callers reuse the same instance on every recomposition rather than
 * building a new lambda.
 */
package com.quamevio.bastion.core.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsFolderPickerWedgeDialog {
  internal val titleText: @Composable () -> Unit = {
    Text("Folder picker not responding?")
  }

  internal val messageText: @Composable () -> Unit = {
    Text(
      "The Android folder picker can get stuck and refuse to select a folder " +
        "(the \"can't use this folder\" message). This is a glitch in the system picker, not " +
        "BASTION — restarting the tablet reliably clears it. You can also try Force stop on " +
        "the picker app, then reopen Folder import." +
        "\n\nTo add individual files without the picker, open one in a file manager and " +
        "choose “Open with → BASTION”."
    )
  }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so this label and the
   * next can be passed straight into them.
   */
  internal val gotItLabel: @Composable RowScope.() -> Unit = {
    Text("Got it")
  }

  internal val pickerAppInfoLabel: @Composable RowScope.() -> Unit = {
    Text("Picker app info")
  }
}

package com.quamevio.bastion.ui

import androidx.activity.findViewTreeOnBackPressedDispatcherOwner
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

val TypingDialogProperties = DialogProperties(dismissOnClickOutside = false)

// Prompt before navigation that would discard unsaved edits.
@Composable
fun rememberUnsavedGuard(
  changed: Boolean,
  onSave: (() -> Unit)?,
  onDiscard: (() -> Unit)? = null,
  message: String = "What you entered here has not been saved.",
): UnsavedGuard {
  val guard = remember { UnsavedGuard() }
  // Once released, the guard stays off even while edits remain, so the back press issued after
  // discarding is not caught again.
  guard.changed = changed && !guard.released
  val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
  // defaultLeave runs later, from the dialog, so it must read the latest onDiscard, not the one
  // from first composition.
  val discard by rememberUpdatedState(onDiscard)
  guard.defaultLeave = {
    val go = discard
    if (go != null) go()
    else {
      // The change recomposes with changed false, which disables the BackHandler before the effect
      // below re-issues Back.
      guard.released = true
    }
  }

  // While the dialog is open, Back belongs to the dialog, whose dismiss request means keep
  // editing.
  BackHandler(guard.changed && !guard.asking && !keyboardUp()) {
    guard.onLeave = guard.defaultLeave
    guard.asking = true
  }

  // Without onDiscard, discarding only releases the guard, so the screen still has to go back.
  LaunchedEffect(guard.released) { if (guard.released && onDiscard == null) dispatcher?.onBackPressed() }

  if (!guard.asking) return guard

  DiscardChangesDialog(
    message = message,
    onKeep = { guard.asking = false },
    onDiscard = {
      guard.asking = false
      guard.onLeave?.invoke()
      guard.onLeave = null
    },
    onSave =
      if (onSave != null) {
        {
          // Save runs before the pending leave, and onLeave is cleared afterwards so a stale
          // action cannot fire on a later prompt.
          guard.asking = false
          onSave()
          guard.onLeave?.invoke()
          guard.onLeave = null
        }
      } else {
        // Without a save action, Keep editing takes the confirm slot and the dismiss row holds
        // only Discard.
        null
      },
  )

  return guard
}

// Back with the keyboard open closes the keyboard, which is not leaving the screen. Prompting
// first would open a dialog over a keyboard the user was about to drop.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun keyboardUp() = WindowInsets.isImeVisible

@Composable
fun DiscardChangesDialog(
  message: String,
  onKeep: () -> Unit,
  onDiscard: () -> Unit,
  onSave: (() -> Unit)?,
) {
  AlertDialog(
    onDismissRequest = onKeep,
    title = { Text("You have unsaved changes") },
    text = { Text(message) },
    confirmButton = {
      if (onSave != null)
        TextButton(onClick = onSave, modifier = Modifier.testTag("discard_changes_save")) {
          Text("Save")
        }
      else
        TextButton(onClick = onKeep, modifier = Modifier.testTag("discard_changes_keep")) {
          Text("Keep editing")
        }
    },
    dismissButton = {
      Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = onDiscard, modifier = Modifier.testTag("discard_changes_discard")) { Text("Discard") }
        // Keep editing sits here only when Save holds the confirm slot, so it always appears
        // exactly once.
        if (onSave != null)
          TextButton(onClick = onKeep, modifier = Modifier.testTag("discard_changes_keep")) { Text("Keep editing") }
      }
    },
    modifier = Modifier.testTag("discard_changes"),
    properties = DialogProperties(dismissOnClickOutside = false),
  )
}

// A sheet's own close gestures (drag, scrim tap, fast fling) dismiss before any handler sees them.
// Intercepting the settle stops every route to close at once; only the guard may clear it.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun rememberGuardedSheetState(guard: UnsavedGuard, skipPartiallyExpanded: Boolean = false): SheetState =
  rememberModalBottomSheetState(skipPartiallyExpanded = skipPartiallyExpanded, confirmValueChange = {
    it != SheetValue.Hidden || guard.mayClose()
  })

// Pressing Back would otherwise dismiss the sheet without ever raising the dialog.
@OptIn(ExperimentalMaterial3Api::class)
fun UnsavedGuard.sheetProperties(): ModalBottomSheetProperties =
  ModalBottomSheetProperties(shouldDismissOnBackPress = false)

// A sheet is its own window, so the BackHandler the host screen registered is behind it and never
// fires.
@Composable
fun UnsavedGuard.SheetBack() {
  // Inside the sheet's window, the modal view carries its own back dispatcher owner, while
  // LocalOnBackPressedDispatcherOwner still resolves to the host screen's.
  val view = LocalView.current
  // Without a modal owner no handler is registered, and sheetProperties leaves Back to this
  // handler alone.
  val modalOwner = view.findViewTreeOnBackPressedDispatcherOwner() ?: return
  // Provide the sheet's owner so this BackHandler registers with the sheet's dispatcher.
  CompositionLocalProvider(LocalOnBackPressedDispatcherOwner provides modalOwner) {
    // Disabled while the dialog is up so a second Back goes to the dialog.
    BackHandler(!asking) { if (mayClose()) defaultLeave() }
  }
}

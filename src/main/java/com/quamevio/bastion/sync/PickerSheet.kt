package com.quamevio.bastion.sync

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Downward drag distance past which releasing the drag dismisses the sheet.
private val CLOSE_DRAG = 56.dp

/**
 * A [ModalBottomSheet] that can also be dragged down to dismiss from elements carrying the drag
 * modifier: a downward drag released past [CLOSE_DRAG] hides the sheet, then runs [onDismiss].
 *
 * Passes the drag modifier into [content], which applies it to the elements that should act as
 * drag areas. The drag handle always carries it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PickerSheet(
  onDismiss: () -> Unit,
  content: @Composable ColumnScope.(dragModifier: Modifier) -> Unit,
) {
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  val scope = rememberCoroutineScope()
  // Converted to pixels because dragAmount is in pixels. For example, 56.dp at density 2 is 112px.
  val thresholdPx = with(LocalDensity.current) { CLOSE_DRAG.toPx() }
  // Accumulated downward drag of the current gesture, never below zero.
  val accumulated = remember { mutableFloatStateOf(0f) }
  val dragModifier =
    Modifier.pointerInput(Unit) {
      detectVerticalDragGestures(
        onDragStart = { accumulated.floatValue = 0f },
        onDragEnd = {
          if (accumulated.floatValue > thresholdPx) closeSheet(scope, sheetState, onDismiss)
          accumulated.floatValue = 0f
        },
        onDragCancel = { accumulated.floatValue = 0f },
      ) { change, dragAmount ->
        change.consume()
        // Clamped at zero, so an upward drag banks no negative distance. Down 40px then up 60px
        // leaves 0, not -20.
        accumulated.floatValue = (accumulated.floatValue + dragAmount).coerceAtLeast(0f)
      }
    }
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = sheetState,
    // The default drag handle, in a full-width box that carries the drag modifier.
    dragHandle = {
      Box(
        modifier = Modifier.fillMaxWidth().then(dragModifier).testTag("picker_sheet_handle"),
        contentAlignment = Alignment.Center,
      ) {
        BottomSheetDefaults.DragHandle()
      }
    },
  ) {
    content(dragModifier)
  }
}

@OptIn(ExperimentalMaterial3Api::class)
private fun closeSheet(
  scope: CoroutineScope,
  sheetState: SheetState,
  onDismiss: () -> Unit,
) {
  // onDismiss runs only once the sheet is actually hidden. If hide is cancelled and the sheet
  // stays visible, the dismiss callback is skipped.
  scope.launch { sheetState.hide() }.invokeOnCompletion {
    if (!sheetState.isVisible) onDismiss()
  }
}

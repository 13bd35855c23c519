/*
 * Holds fixed pieces of composable content for a map layer management sheet: empty-list text, move
 * and menu icons, dialog titles and bodies, field labels and button labels. Each piece is a lambda
 * stored in a val of this object, so every reference to it gets the same instance. None of them
 * takes parameters or keeps state; the only outside values they read are MaterialTheme colors and
 * typography, looked up when composed. The receiver shows where each fits: LazyItemScope ones are
 * list items, RowScope ones lay out in a row as button content does, and plain ones fill single
 * slots.
 */
package com.quamevio.bastion.maps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$LayerManagerSheetKt` {
  /**
   * Composes nothing, for a slot that must be filled but should show no content.
   */
  internal val `lambda$_1056163550`: @Composable () -> Unit = {
  }

  /**
   * Empty-state entry for the layer list; the onSurfaceVariant color sets it apart from real
   * entries.
   */
  internal val `lambda$_331006614`: @Composable LazyItemScope.() -> Unit = {
    Text(
      "No map packages. Import an MBTiles package to add a layer.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium
    )
  }

  /**
   * The content description gives screen readers a label, since the icon carries no visible text.
   */
  internal val `lambda$_314334833`: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowUpward, contentDescription = "Move up")
  }

  internal val `lambda$1143829510`: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowDownward, contentDescription = "Move down")
  }

  internal val `lambda$_955053844`: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowDownward, contentDescription = "Move down")
  }

  /**
   * The icon's description is null because the "Add layer" text beside it already labels the
   * button; the 4.dp end padding keeps the two apart.
   */
  internal val `lambda$_1594996754`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.padding(end = 4.dp))
    Text("Add layer")
  }

  /**
   * The error color marks Delete as a destructive action.
   */
  internal val `lambda$1176719070`: @Composable RowScope.() -> Unit = {
    Text("Delete", color = MaterialTheme.colorScheme.error)
  }

  /**
   * Dialog body that explains what deleting a map package does.
   */
  internal val `lambda$_1651920554`: @Composable () -> Unit = {
    Text("Removes this map from this device. If it came from a sync, your next sync downloads it again.")
  }

  internal val `lambda$_306671418`: @Composable () -> Unit = {
    Text("New annotation layer")
  }

  internal val `lambda$_742547893`: @Composable () -> Unit = {
    Text("Layer name")
  }

  internal val `lambda$_1560496893`: @Composable () -> Unit = {
    Text("Removes this drawn layer and everything on it from this device.")
  }

  internal val `lambda$1607771804`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$_1880519818`: @Composable () -> Unit = {
    Text("Convert to a drawing layer?")
  }

  internal val `lambda$1005039533`: @Composable RowScope.() -> Unit = {
    Text("Create & draw")
  }

  internal val `lambda$_552784741`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$_983837475`: @Composable RowScope.() -> Unit = {
    Text("Convert")
  }

  internal val `lambda$_2075539197`: @Composable () -> Unit = {
    Icon(Icons.Filled.ArrowUpward, contentDescription = "Move up")
  }

  /**
   * Recall uses the error color too, matching Delete.
   */
  internal val `lambda$1202864864`: @Composable RowScope.() -> Unit = {
    Text("Recall", color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$1633917598`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Field label saying the typed reason is kept.
   */
  internal val `lambda$1099541704`: @Composable () -> Unit = {
    Text("Reason (recorded)")
  }

  internal val `lambda$1594116747`: @Composable RowScope.() -> Unit = {
    Text("Delete", color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$_2076638135`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * A list item, with 6.dp of bottom padding that separates it from the rows below.
   */
  internal val `lambda$_1173867867`: @Composable LazyItemScope.() -> Unit = {
    MapLabelLanguageShortcut(Modifier.padding(bottom = 6.dp))
  }

  internal val `lambda$1248136634`: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More for this layer")
  }

  internal val `lambda$_1154998684`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$1415535128`: @Composable RowScope.() -> Unit = {
    Text("Unlock")
  }

  internal val `lambda$_834516373`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$_2145908698`: @Composable () -> Unit = {
    Text("Converting\u2026")
  }
}

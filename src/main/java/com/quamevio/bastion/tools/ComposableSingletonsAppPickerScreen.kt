/*
 * Holds the app picker screen's fixed label, icon and button-text lambdas as fields of one object.
 * Each reference returns the same lambda instance rather than a new one on every recomposition.
 */
package com.quamevio.bastion.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Hoisted stable composable lambdas used by [AppPickerScreen].
 */
internal object ComposableSingletonsAppPickerScreen {
  internal val searchAppsText: @Composable () -> Unit = {
    Text("Search apps")
  }

  /**
   * A null contentDescription gives this icon no accessibility label, unlike clearIcon below,
   * whose label is announced.
   */
  internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, contentDescription = null)
  }

  internal val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Clear, contentDescription = "Clear search")
  }

  /**
   * The RowScope receiver lets this fit row-scoped content slots such as button content.
   */
  internal val doneText: @Composable RowScope.() -> Unit = {
    Text("DONE", color = MaterialTheme.colorScheme.primary)
  }
}

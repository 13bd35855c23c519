/*
 * Holds the category-editing texts and icons as lambdas stored once in an object, so callers pass
 * the same instance on each composition. Lambdas with a RowScope receiver fit row-scoped slots
 * such as button content, and the others fit plain composable slots.
 */
package com.quamevio.bastion.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Hoisted stable composable lambdas used in CategoryEditing.kt.
 */
internal object ComposableSingletonsCategoryEditing {
  internal val createText: @Composable RowScope.() -> Unit = {
    Text("CREATE", color = MaterialTheme.colorScheme.primary)
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text("CANCEL")
  }

  internal val newCategoryText: @Composable () -> Unit = {
    Text("New category")
  }

  internal val nameText: @Composable () -> Unit = {
    Text("Name")
  }

  internal val closeText: @Composable RowScope.() -> Unit = {
    Text("CLOSE", color = MaterialTheme.colorScheme.primary)
  }

  internal val searchText: @Composable () -> Unit = {
    Text("Search")
  }

  internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, contentDescription = null)
  }

  /**
   * The tint is read from the current theme's primary color when the lambda composes, so it
   * follows theme changes without the lambda being rebuilt.
   */
  internal val newCategoryIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, contentDescription = "New category", tint = MaterialTheme.colorScheme.primary)
  }

  internal val filterCategoriesText: @Composable () -> Unit = {
    Text("Filter categories")
  }

  /**
   * This draws the same icon as searchIcon, with no accessibility label, but it is a separate
   * instance.
   */
  internal val filterSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, contentDescription = null)
  }

  /**
   * The content is identical to newCategoryIcon, but this is a distinct field and lambda instance.
   */
  internal val newCategoryIconAlt: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, contentDescription = "New category", tint = MaterialTheme.colorScheme.primary)
  }
}

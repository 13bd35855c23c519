/*
 * Stores the unsaved-changes prompt's button and title content as private lambdas, each exposed
 * unchanged through a numbered @JvmField field.
 */
package com.quamevio.bastion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Fixed content lambdas for the unsaved-changes prompt's title and buttons. */
object ComposableSingletonsUnsavedChanges {
  private var saveContent: @Composable RowScope.() -> Unit =
    {
      Text(text = "Save")
    }

  /**
   * The value is read once at initialization, so reassigning saveContent later would leave lambda1
   * unchanged.
   */
  @JvmField
  val lambda1: @Composable RowScope.() -> Unit =
    saveContent

  /**
   * The color is read from MaterialTheme during composition, so Discard uses the surrounding
   * theme's error color.
   */
  private var discardContent: @Composable RowScope.() -> Unit =
    {
      Text(
        text = "Discard",
        color = MaterialTheme.colorScheme.error,
      )
    }

  @JvmField
  val lambda2: @Composable RowScope.() -> Unit =
    discardContent

  private var keepEditingContent: @Composable RowScope.() -> Unit =
    {
      Text(text = "Keep editing")
    }

  @JvmField
  val lambda3: @Composable RowScope.() -> Unit =
    keepEditingContent

  private var keepEditingAltContent: @Composable RowScope.() -> Unit =
    {
      Text(text = "Keep editing")
    }

  @JvmField
  val lambda4: @Composable RowScope.() -> Unit =
    keepEditingAltContent

  /**
   * Unlike the button lambdas, this has no RowScope receiver, so it can fill a slot outside a row.
   */
  private var titleContent: @Composable () -> Unit =
    {
      Text(text = "Discard changes?")
    }

  @JvmField
  val lambda5: @Composable () -> Unit =
    titleContent
}

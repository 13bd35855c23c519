package com.quamevio.bastion.core.tutorial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the button that skips the tour. */
internal val skipTourLabel: @Composable (RowScope.() -> Unit) = {
  Text(
    text = "Skip tour",
  )
}

/** Label of the button that goes back a step. */
internal val backLabel: @Composable (RowScope.() -> Unit) = {
  Text(
    text = "Back",
  )
}

/*
 * Holds composable lambdas that draw the curation sheet's fixed button labels and a warning
 * message, each built once with the object. None of them read state, so one shared instance can
 * serve every recomposition. The RowScope receiver types match row-scoped button content slots.
 */
package com.quamevio.bastion.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, stateless button and dialog contents for the curation sheet.
internal object `ComposableSingletons$CurationSheetKt` {
  internal val `lambda$-1850519770`: @Composable() RowScope.() -> Unit = { ->
    Text(text = "Keep all")
  }

  internal val `lambda$-82202599`: @Composable() RowScope.() -> Unit = { ->
    Text(text = "Cancel")
  }

  /**
   * Has no RowScope receiver, so it fits a plain content slot such as a dialog body rather than a
   * button row.
   */
  internal val `lambda$651159776`: @Composable() () -> Unit = { ->
    Text(text =
        "Unsharing from gold DELETES these files from the server (a server-built map just stops being shared). New devices won't get them; devices that already have them keep them. This cannot be undone.")
  }

  /**
   * The colour is read from MaterialTheme at composition, so it follows whichever theme encloses
   * the call.
   */
  internal val `lambda$-1079505320`: @Composable() RowScope.() -> Unit = { ->
    Text(text = "Remove from server", color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$851620314`: @Composable() RowScope.() -> Unit = { ->
    Text(text = "Cancel")
  }

  internal val `lambda$791417050`: @Composable() RowScope.() -> Unit = { ->
    Text(text = "Select all")
  }

  internal val `lambda$-802051773`: @Composable() RowScope.() -> Unit = { ->
    Text(text = "Clear all")
  }

  internal val `lambda$-1257433052`: @Composable() RowScope.() -> Unit = { ->
    Text(text = "Fit to space")
  }

  internal val `lambda$1646147179`: @Composable() RowScope.() -> Unit = { ->
    Text(text = "Check again")
  }
}

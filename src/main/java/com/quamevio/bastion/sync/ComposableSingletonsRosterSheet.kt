/*
 * Holds composable lambdas that draw the roster sheet's fixed labels, each built once with the
 * object; none of them read state, so one shared instance can serve every recomposition.
 */
package com.quamevio.bastion.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, stateless button and field contents for the roster sheet.
internal object `ComposableSingletons$RosterSheetKt` {
  internal val `lambda$1838930712`: @Composable() RowScope.() -> Unit = { ->
    Text(text = "Add team…")
  }

  internal val `lambda$1510471139`: @Composable() RowScope.() -> Unit = { ->
    Text(text = "Close")
  }

  internal val `lambda$1489663922`: @Composable() () -> Unit = { ->
    Text(text = "Add a team")
  }

  internal val `lambda$1648650477`: @Composable() RowScope.() -> Unit = { ->
    Text(text = "Close")
  }

  /**
   * Has no RowScope receiver, so it fits a plain slot such as a text field label rather than a
   * button row.
   */
  internal val `lambda$-1019121113`: @Composable() () -> Unit = { ->
    Text(text = "Team name (lowercase)")
  }

  internal val `lambda$-1014374394`: @Composable() RowScope.() -> Unit = { ->
    Text(text = "Copy commands")
  }
}

/*
 * Holds the app's reusable composable blocks. One renders BastionApp. One is the root gate that
 * picks what fills the screen. Four supply the fixed title, body and button labels of the
 * enterprise-tour prompt. The root gate collects DbBootState.failed and LockController.isLocked()
 * and recomposes whenever either emits. A failed database takes priority over the lock, and the
 * app content shows only when neither applies.
 */
@file:Suppress("TopLevelPropertyNaming", "FunctionName")

package com.quamevio.bastion

import android.content.pm.ApplicationInfo
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import com.quamevio.bastion.core.security.DbBootState
import com.quamevio.bastion.core.security.LockController
import com.quamevio.bastion.ui.lock.LockLayer
import com.quamevio.bastion.ui.lock.RecoveryGate

/**
 * ComposableSingletons class for composable lambdas that do not
 * reference parameters, local variables, or anything else that would prevent
 * the enclosing function scopes from being garbage collected.
 */
internal object `ComposableSingletons$MainActivityKt` {
  /**
   * Lambda at MainActivity.kt:112
   */
  internal val `lambda$1790169473`: @Composable () -> Unit = {
    BastionApp()
  }

  /**
   * Lambda at MainActivity.kt:187
   */
  internal val `lambda$-1064248759`: @Composable () -> Unit = {
    // Observe DB boot state AND the lock state at the root so the whole app is
    // covered: recovery first, then the lock cover over everything.
    val failed by DbBootState.failed.collectAsState()
    val locked by LockController.isLocked().collectAsState()
    // Debuggable builds only: let UIAutomator see testTag fields as resource ids.
    val context = LocalContext.current
    val modifier = remember(context) {
      // FLAG_DEBUGGABLE is a bit in the flags mask, so it is tested with a bitwise and. The chosen
      // modifier is remembered per context, so the check is not redone on every recomposition.
      if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        Modifier.semantics { testTagsAsResourceId = true }
      } else {
        Modifier
      }
    }
    Box(modifier) {
      // This is checked before the lock. While the database has failed to start, RecoveryGate is
      // shown even when the app is locked, so the lock cover never hides recovery.
      if (failed) {
        RecoveryGate()
      } else {
        if (locked) {
          LockLayer {
            // The callback only calls unlock(). The cover goes away once isLocked() emits false
            // and this block recomposes.
            LockController.unlock()
          }
        } else {
          BastionAppContent()
        }
      }
    }
  }

  /**
   * Lambda at MainActivity.kt:363
   */
  internal val `lambda$1662524034`: @Composable () -> Unit = {
    Text("Take the enterprise tour?")
  }

  /**
   * Lambda at MainActivity.kt:365
   */
  internal val `lambda$1855455235`: @Composable () -> Unit = {
    Text("This device is in a unit. A short tour shows how your unit shares and syncs, for your role. Settings → Help → Enterprise tour brings it back any time.")
  }

  /**
   * Lambda at MainActivity.kt:374
   */
  internal val `lambda$838641531`: @Composable RowScope.() -> Unit = {
    Text("Show me")
  }

  /**
   * Lambda at MainActivity.kt:383
   */
  internal val `lambda$1224503933`: @Composable RowScope.() -> Unit = {
    Text("Not now")
  }
}

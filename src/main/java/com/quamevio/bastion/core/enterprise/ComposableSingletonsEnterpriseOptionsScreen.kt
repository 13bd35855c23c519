/*
 * Holds fixed button labels, field labels and dialog titles and messages for the enterprise
 * options screen as Compose lambdas that are created once, when the object is initialised, rather
 * than on each recomposition. Each value only emits a Text, so it can be passed straight into a
 * Compose slot parameter. Values with a RowScope receiver fit row-based content slots such as
 * Material3 button content, and the others fit plain slots such as titles or labels.
 */
package com.quamevio.bastion.core.enterprise

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * [ComposableLambda] instances that should be allocated once and reused.
 */
internal object `ComposableSingletons$EnterpriseOptionsScreenKt` {
    /**
     * The colour is read from MaterialTheme each time the lambda composes, so it follows whatever
     * colour scheme is active at that point rather than one captured when the object was created.
     */
    internal val `lambda$_1408910336`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "Scan QR",
        color = MaterialTheme.colorScheme.primary,
      )
    }

    internal val `lambda$_1154344073`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "QR from picture",
        color = MaterialTheme.colorScheme.primary,
      )
    }

    /**
     * This value and the other red "Clear" labels produce the same output but are separate
     * instances, so changing the text or style of one leaves the others as they are.
     */
    internal val `lambda$768982171`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "Clear",
        color = MaterialTheme.colorScheme.error,
      )
    }

    internal val `lambda$996664264`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "Clear",
        color = MaterialTheme.colorScheme.error,
      )
    }

    /**
     * Takes no receiver, so it cannot be passed to a slot that expects RowScope content.
     */
    internal val `lambda$_1566347371`: @Composable() () -> Unit = {
      Text(
        text = "Callsign",
      )
    }

    internal val `lambda$2038627938`: @Composable() () -> Unit = {
      Text(
        text = "Friendly name — change it anytime, no server change needed",
      )
    }

    /**
     * Only the weight is overridden, so the colour comes from the surrounding content colour, just
     * as it does for the plain "Cancel" labels.
     */
    internal val `lambda$1637067755`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "Save callsign",
        fontWeight = FontWeight.SemiBold,
      )
    }

    internal val `lambda$1788560083`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "+ Add grant",
        color = MaterialTheme.colorScheme.primary,
      )
    }

    internal val `lambda$_135080191`: @Composable() () -> Unit = {
      Text(
        text = "Add grant",
      )
    }

    internal val `lambda$_1176326320`: @Composable() () -> Unit = {
      Text(
        text = "Team name",
      )
    }

    internal val `lambda$607407464`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "Add",
      )
    }

    internal val `lambda$_82424026`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "Cancel",
      )
    }

    internal val `lambda$_1288224454`: @Composable() () -> Unit = {
      Text(
        text = "Clear enterprise license?",
      )
    }

    internal val `lambda$_2039773607`: @Composable() () -> Unit = {
      Text(
        text = "This locks all enterprise features on this device and stops it from passing the license to members in exported bundles. You'll need to re-enter the license code to restore it.",
      )
    }

    internal val `lambda$_722159135`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "Clear",
        color = MaterialTheme.colorScheme.error,
      )
    }

    internal val `lambda$2069709855`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "Cancel",
      )
    }

    internal val `lambda$_1366214725`: @Composable() () -> Unit = {
      Text(
        text = "Clear provisioning passphrase?",
      )
    }

    internal val `lambda$_2117763878`: @Composable() () -> Unit = {
      Text(
        text = "Settings from your unit and team lead will no longer unlock automatically — you'll be prompted for the passphrase (or must re-enter it here) before the next new settings can apply. Your current settings are unaffected.",
      )
    }

    internal val `lambda$_800149406`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "Clear",
        color = MaterialTheme.colorScheme.error,
      )
    }

    internal val `lambda$1991719584`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "Cancel",
      )
    }

    /**
     * The confirming action uses the primary colour, while the destructive "Clear" actions use the
     * error colour.
     */
    internal val `lambda$624051641`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "OK",
        color = MaterialTheme.colorScheme.primary,
      )
    }

    /**
     * With no colour set, the Text falls back to the current content colour of its container.
     */
    internal val `lambda$701068792`: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "Cancel",
      )
    }
}

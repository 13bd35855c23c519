/*
 * Holds fixed pieces of text UI for an enterprise options screen as composable lambdas stored in
 * object fields, so each lambda is built once and the same instance is passed wherever it is used.
 * None of them reads state or takes parameters. The only changing input is
 * MaterialTheme.colorScheme, read when a lambda runs, so colors follow the current theme. Lambdas
 * typed RowScope.() -> Unit fit row-scoped content slots such as a button's label, while plain ()
 * -> Unit ones fit slots such as a dialog title or a field label.
 */
package com.quamevio.bastion.core.enterprise

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Kotlin initializes a nested object on first access, so these fields are created the first time
 * screen code touches them.
 */
object ComposableSingletons {
  // Shared static composable lambdas for the enterprise options screen.
  object EnterpriseOptionsScreenKt {
    /**
     * The error color marks this label as a destructive action. The same text appears in several
     * separate fields, so editing one leaves the others unchanged.
     */
    internal val `lambda$996664264`: @Composable RowScope.() -> Unit = {
        Text(text = "Clear", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-1566347371`: @Composable () -> Unit = {
        Text(text = "Callsign")
    }

    internal val `lambda$2038627938`: @Composable () -> Unit = {
        Text(text = "Friendly name — change it anytime, no server change needed")
    }

    /**
     * SemiBold weight sets this label apart from the plain Add and Cancel labels.
     */
    internal val `lambda$1637067755`: @Composable RowScope.() -> Unit = {
        Text(text = "Save callsign", fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$1788560083`: @Composable RowScope.() -> Unit = {
        Text(text = "+ Add grant", color = MaterialTheme.colorScheme.primary)
    }

    internal val `lambda$-135080191`: @Composable () -> Unit = {
        Text(text = "Add grant")
    }

    internal val `lambda$-1176326320`: @Composable () -> Unit = {
        Text(text = "Team name")
    }

    internal val `lambda$607407464`: @Composable RowScope.() -> Unit = {
        Text(text = "Add")
    }

    internal val `lambda$-82424026`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$-1288224454`: @Composable () -> Unit = {
        Text(text = "Clear enterprise license?")
    }

    internal val `lambda$-2039773607`: @Composable () -> Unit = {
        Text(text = "This locks all enterprise features on this device and stops it from passing the license to members in exported bundles. You'll need to re-enter the license code to restore it.")
    }

    internal val `lambda$-722159135`: @Composable RowScope.() -> Unit = {
        Text(text = "Clear", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$2069709855`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$-1366214725`: @Composable () -> Unit = {
        Text(text = "Clear provisioning passphrase?")
    }

    internal val `lambda$-2117763878`: @Composable () -> Unit = {
        Text(text = "Settings from your unit and team lead will no longer unlock automatically — you'll be prompted for the passphrase (or must re-enter it here) before the next new settings can apply. Your current settings are unaffected.")
    }

    internal val `lambda$-800149406`: @Composable RowScope.() -> Unit = {
        Text(text = "Clear", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$1991719584`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * Primary color here, as on the Scan label, sets confirming actions apart from the Cancel
     * labels, which keep the slot's default color.
     */
    internal val `lambda$624051641`: @Composable RowScope.() -> Unit = {
        Text(text = "OK", color = MaterialTheme.colorScheme.primary)
    }

    internal val `lambda$701068792`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$1120962541`: @Composable RowScope.() -> Unit = {
        Text(text = "Scan", color = MaterialTheme.colorScheme.primary)
    }

    internal val `lambda$1254601535`: @Composable RowScope.() -> Unit = {
        Text(text = "Clear", color = MaterialTheme.colorScheme.error)
    }
  }
}

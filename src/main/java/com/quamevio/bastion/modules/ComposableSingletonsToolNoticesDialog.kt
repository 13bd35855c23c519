/*
 * Supplies the content for notice dialogs: button labels, a title, a body message, and one
 * complete confirm button. The confirm button reuses the shared "OK" label field as its content
 * instead of building its own text, so both share one label instance. Apart from that button, the
 * fields are label, title or body content that callers place into their own dialogs.
 */
package com.quamevio.bastion.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$ToolNoticesDialogKt` {
    internal val `lambda$-98408304`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -98408304, false
    ) @Composable { _: RowScope, ->
        Text("Not now")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$1737976315`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1737976315, false
    ) @Composable { _: RowScope, ->
        Text("OK")
    } as @Composable RowScope.() -> Unit

    internal val `lambda$-387227694`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -387227694, false
    ) @Composable { _: RowScope, ->
        Text("Continue")
    } as @Composable RowScope.() -> Unit

    // "OK" button that marks the way-back notice as seen
    internal val `lambda$-1004828840`: @Composable () -> Unit = composableLambdaInstance(
        -1004828840, false
    ) @Composable {
        // The function reference is passed straight in as onClick, and the shared OK label becomes
        // the button's row content, so nothing from the dialog is captured here.
        TextButton(onClick = ToolNotices::wayBackSeen, content = `lambda$1737976315`)
    } as @Composable () -> Unit

    internal val `lambda$1041187307`: @Composable () -> Unit = composableLambdaInstance(
        1041187307, false
    ) @Composable {
        Text("BASTION notices")
    } as @Composable () -> Unit

    internal val `lambda$1394020979`: @Composable () -> Unit = composableLambdaInstance(
        1394020979, false
    ) @Composable {
        // The body names Settings → Notifications as the place to turn both kinds of notice back
        // on.
        Text(
            "BASTION notices and tool notices are off. Turn them on any time in Settings → Notifications.",
        )
    } as @Composable () -> Unit
}

package com.quamevio.bastion.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quamevio.bastion.modules.ToolNotices

/**
 * Settings rows for Bastion's own notices and for tool notices.
 *
 * A tool notice says what happened, never what content arrived. Turning a switch on is
 * where the app asks Android for the notification permission.
 */
@Composable
fun ToolNoticeSettingsItem() {
    val context = LocalContext.current

    // Bumped whenever something on the outside may have changed what the rows show: resuming
    // (the user came back from Settings, or answered the ask) and switching a row.
    val tick = remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle so a new owner gets its own observer. onDispose removes it, so resumes
    // after the screen leaves no longer bump tick.
    DisposableEffect(lifecycle) {
        val watch = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) tick.intValue++
        }
        lifecycle.addObserver(watch)
        onDispose { lifecycle.removeObserver(watch) }
    }

    // Walked once per context. It may be null, and then rationale is always false.
    val activity = remember(context) { context.findActivity() }
    // One launcher serves both rows, so its callback records the answer without a kind. The bump
    // refreshes both rows at once.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        // Record Android's answer; the preference stays as the user set it.
        ToolNotices.androidAnswered(context, granted, rationale(activity), false)
        tick.intValue++
    }

    Column {
        NoticeSwitch(
            tick = tick,
            context = context,
            activity = activity,
            launcher = launcher,
            kind = ToolNotices.Kind.BASTION,
            about = "Auto-sync finished and \"Sync complete\". Always shown: Sync in " +
                "progress, Network gate closed.",
            tag = "settings_notices",
        )
        NoticeSwitch(
            tick = tick,
            context = context,
            activity = activity,
            launcher = launcher,
            kind = ToolNotices.Kind.TOOLS,
            about = "Tools (modules) post notices here, such as an EXCHECK table update. A " +
                "notice shows only the tool's name and where it came from, never its content.",
            tag = "settings_tool_notices",
        )
    }
}

/**
 * One class of notice: what it is called, what it is for, and its switch.
 */
@Composable
private fun NoticeSwitch(
    tick: MutableIntState,
    context: Context,
    activity: Activity?,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    kind: ToolNotices.Kind,
    about: String,
    tag: String,
) {
    // Keyed on tick so the stored preference and Android's answer are read again after a resume or
    // a switch. Without a bump, the row would keep showing what was true before the user visited
    // Settings.
    val preference = remember(tick.intValue) { ToolNotices.preferenceOn(context, kind) }
    val allows = remember(tick.intValue) { ToolNotices.androidAllows(context, kind) }
    val checked = ToolNotices.switchShows(preference, allows)
    // The && stops turnOn from being called while Android already allows this kind, so the note
    // never offers Settings in that case.
    val openSettings = remember(tick.intValue) {
        // Whether turning the switch on would open Settings instead of asking.
        !allows && ToolNotices.turnOn(
            android.os.Build.VERSION.SDK_INT,
            allows,
            ToolNotices.granted(context),
            ToolNotices.systemAskedBefore(context),
            rationale(activity),
        ) == ToolNotices.TurnOn.OPEN_SETTINGS
    }
    // A null note means the note line below is not drawn at all.
    val note = ToolNotices.switchNote(kind.label, preference, allows, openSettings)

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight lets the text take the leftover width, so long text wraps instead of pushing the
        // switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = kind.label, style = MaterialTheme.typography.bodyLarge)
            Text(
                text = about,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            note?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.testTag("${tag}_note"),
                )
            }
        }
        Switch(
            checked = checked,
            onCheckedChange = { turnOn ->
                if (!turnOn) {
                    // Turning a kind off only stores the preference. Android's permission is left
                    // as it is.
                    ToolNotices.setPreference(context, kind, false)
                } else {
                    // The preference is stored as on before Android is asked, so it stays on even
                    // if the permission is then refused.
                    ToolNotices.setPreference(context, kind, true)
                    // Decide how to get Android's permission for this kind.
                    val decision = ToolNotices.turnOn(
                        android.os.Build.VERSION.SDK_INT,
                        ToolNotices.androidAllows(context, kind),
                        ToolNotices.granted(context),
                        ToolNotices.systemAskedBefore(context),
                        rationale(activity),
                    )
                    when (decision) {
                        // Nothing more to do.
                        ToolNotices.TurnOn.DONE -> Unit
                        ToolNotices.TurnOn.REQUEST -> {
                            // Remember that the system was asked, before the launch.
                            ToolNotices.systemAsked(context)
                            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        // Nothing reports back from Settings; the ON_RESUME bump on return is what
                        // refreshes the row.
                        ToolNotices.TurnOn.OPEN_SETTINGS -> context.startActivity(
                            ToolNotices.settingsIntent(context),
                        )
                    }
                }
                tick.intValue++
            },
            modifier = Modifier.testTag("${tag}_switch"),
            colors = SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colorScheme.primary,
                checkedTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
            ),
        )
    }
}

/**
 * Walks the chain of ContextWrappers to the Activity at its end, or null if there is none.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (true) {
        if (current is Activity) return current
        // Ends at the first context that is neither an Activity nor a ContextWrapper.
        if (current is ContextWrapper) current = current.baseContext else return null
    }
}

/**
 * Whether Android would show a rationale for the notification permission (API 33 and up).
 */
private fun rationale(activity: Activity?): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        activity?.shouldShowRequestPermissionRationale(
            Manifest.permission.POST_NOTIFICATIONS,
        ) == true

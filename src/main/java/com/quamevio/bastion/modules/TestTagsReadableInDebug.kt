package com.quamevio.bastion.modules

import android.content.pm.ApplicationInfo
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId

/**
 * In debuggable builds, lets UI Automator read test tags as resource ids inside a window of its
 * own (a sheet or dialog), which does not inherit the root's setting.
 */
fun Modifier.testTagsReadableInDebug(): Modifier = composed {
    val debuggable = (LocalContext.current.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    if (debuggable) semantics { testTagsAsResourceId = true } else this
}

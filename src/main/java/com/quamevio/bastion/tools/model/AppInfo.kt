/*
 * Holds an app's package name, display label and optional icon.
 */
package com.quamevio.bastion.tools.model

import android.graphics.drawable.Drawable

/**
 * Icon may be null, so callers must handle a missing drawable.
 */
data class AppInfo(val packageName: String, val label: String, val icon: Drawable?)

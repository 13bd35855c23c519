/*
 * Top-bar helpers: a RowScope slot that emits nothing, and a Settings icon tinted GoldLight whose
 * content description gives accessibility services a label.
 */
package com.quamevio.bastion.core.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.quamevio.bastion.ui.theme.GoldLight

@Composable
fun RowScope.emptyTopBarSlot() {}

@Composable
fun settingsIcon() = Icon(imageVector = Icons.Filled.Settings, contentDescription = "Settings", tint = GoldLight)

package com.quamevio.bastion.core.navigation

import androidx.compose.ui.graphics.vector.ImageVector

// ── Bottom navigation item ────────────────────────────────────────────────────

data class BottomNavItem(
    val destination: BastionDestinations,
    val label: String,
    val icon: ImageVector,
)

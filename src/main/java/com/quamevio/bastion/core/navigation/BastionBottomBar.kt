/*
 * Draws the app's bottom tab bar and sends tab taps through the NavController. Each recomposition
 * reads the current back-stack route and highlights the matching tab; Tools is also highlighted on
 * the tools panel route. A tap navigates to the tab's route with state saving and single-top
 * launching. Leaving the Sync tab for another tab is handed to SyncLeaveGuard, which decides when
 * the navigation lambda runs.
 */
package com.quamevio.bastion.core.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.quamevio.bastion.core.tutorial.tutorialTarget
import com.quamevio.bastion.sync.SyncLeaveGuard
import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.GoldLight
import com.quamevio.bastion.ui.theme.OnGoldDark
import com.quamevio.bastion.ui.theme.PhoenixGold

/** The four primary destinations on the tab bar. */
val bottomNavItems = listOf(
    BottomNavItem(BastionDestinations.Library, "Library", Icons.Filled.Book),
    BottomNavItem(BastionDestinations.Maps, "Maps", Icons.Filled.Map),
    // Tools stays lit while the tools panel is showing too.
    BottomNavItem(BastionDestinations.Tools, "Tools", Icons.Filled.Build),
    BottomNavItem(BastionDestinations.Sync, "Sync", Icons.Filled.Sync),
)

/** Colour of unselected tab icons and labels. */
private val UnselectedColor = Color(0xFFB0A878)

/**
 * Bottom navigation — forest-green bar, gold active indicator.
 */
@Composable
fun BastionBottomBar(navController: NavController) {
    // Observed as state, so the bar recomposes and picks the highlighted tab again whenever the
    // back stack changes.
    val backStack by navController.currentBackStackEntryAsState()
    // Null before the graph has an entry; then no item matches and no tab is highlighted.
    val currentRoute = backStack?.destination?.route
    NavigationBar(
        containerColor = ForestGreen,
    ) {
        // Test and tutorial tags come from the lowercased label, so "Library" gives tab_library,
        // and renaming a label changes those tags.
        bottomNavItems.forEach { item ->
            val isToolsPanel = currentRoute == BastionDestinations.ToolsPanel.route
            // On the tools panel route, the Tools item is selected through the second clause;
            // every other item needs an exact route match.
            val selected = currentRoute == item.destination.route ||
                (isToolsPanel && item.destination == BastionDestinations.Tools)
            NavigationBarItem(
                modifier = Modifier
                    .tutorialTarget("tab_${item.label.lowercase()}")
                    .testTag("tab_${item.label.lowercase()}"),
                selected = selected,
                label = {
                    Text(
                        text = item.label,
                        fontSize = 11.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                },
                icon = {
                    Icon(imageVector = item.icon, contentDescription = item.label)
                },
                onClick = {
                    val go = {
                        navController.navigate(item.destination.route) {
                            // Pops back to the graph's start destination so tab switches don't
                            // pile up on the back stack; saveState keeps the popped screens so
                            // restoreState can bring them back.
                            popUpTo(navController.graph.startDestinationId) {
                                // Leaving the tools panel drops its saved state.
                                saveState = !isToolsPanel
                            }
                            // Tapping the tab that is already on top does not push a second copy
                            // of it.
                            launchSingleTop = true
                            // Brings back state saved when this tab was last left, unless that
                            // state was dropped because the user left from the tools panel.
                            restoreState = true
                        }
                    }
                    // Leaving the Sync tab for another one goes through the leave guard.
                    if (currentRoute == BastionDestinations.Sync.route &&
                        item.destination != BastionDestinations.Sync
                    ) SyncLeaveGuard.leave { go() } else go()
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = OnGoldDark,
                    selectedTextColor = GoldLight,
                    indicatorColor = PhoenixGold,
                    unselectedIconColor = UnselectedColor,
                    unselectedTextColor = UnselectedColor,
                ),
            )
        }
    }
}

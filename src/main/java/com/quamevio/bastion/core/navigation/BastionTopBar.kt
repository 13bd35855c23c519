/*
 * Draws the app's top bar in Jetpack Compose and maps navigation routes to the headings it shows.
 * BastionTopBar lays out three parts. First comes a clickable title column (page title, optional
 * gold marker pill and profile name) that calls onProfileClick. Next is an actions row holding, in
 * order, the GPS chip, the EMCON chip, the caller's extra actions and the settings gear. Last is a
 * centered logo overlay that calls onHomeClick. The two chips take no parameters; they collect
 * shared StateFlows (GpsController.enabled, ConnectivityMonitor.online, NetworkGate.armed and
 * transferring), so changes there redraw them without the caller passing anything in. routeToTitle
 * turns a route string into an upper-case heading and falls back to "BASTION" for null or unlisted
 * routes.
 */
package com.quamevio.bastion.core.navigation

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.R
import com.quamevio.bastion.core.location.GpsController
import com.quamevio.bastion.core.network.ConnectivityMonitor
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.tutorial.tutorialTarget
import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.GoldLight
import com.quamevio.bastion.ui.theme.OutlineDark

/**
 * The top app bar for every screen.
 *
 * - Page [title] on the left
 * - Active profile name as a small subtitle
 * - GPS and EMCON status chips, any extra action icons and the settings gear on the right
 *
 * @param titleMarker If non-null, a small gold pill badge shown right after
 *   [title]. null = no badge.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BastionTopBar(
    title: String,
    activeProfileName: String,
    onProfileClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onHomeClick: () -> Unit = {},
    extraActions: @Composable RowScope.() -> Unit = {},
    titleMarker: String? = null,
) {
    // The logo is drawn as a centered overlay on top of the bar and doubles as
    // the Home shortcut. Status bar insets keep it inside the visible bar area.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The TopAppBar is declared first in the Box, so the logo overlay declared after it is
        // drawn above it.
        TopAppBar(
            title = {
                // Tutorial anchor: tapping the profile-switcher title opens
                // the profile picker.
                Column(
                    modifier = Modifier
                        .clickable(onClick = onProfileClick)
                        // symmetric tiny breathing room
                        .padding(vertical = 4.dp)
                        .tutorialTarget("profile_switcher"),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Without a marker the title has no width cap, maxLines or ellipsis, so a long
                    // title can wrap onto further lines.
                    if (titleMarker == null) {
                        Text(
                            text = title,
                            color = GoldLight,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 1.5.sp,
                        )
                    } else {
                        // Caps the title-plus-marker row at half the screen width minus 44dp;
                        // integer division runs before the subtraction, e.g. a 411dp wide screen
                        // gives 411 / 2 = 205, then 205 - 44 = 161dp.
                        Row(
                            modifier = Modifier.widthIn(
                                max = (LocalConfiguration.current.screenWidthDp / 2 - 44).dp,
                            ),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f, fill = false) makes the title yield width to the marker
                            // and end in an ellipsis once the cap is hit, while a short title
                            // keeps its natural width so the marker sits right after it rather
                            // than at the row's end.
                            Text(
                                text = title,
                                modifier = Modifier.weight(1f, fill = false).testTag("top_bar_module_name"),
                                color = GoldLight,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 1.5.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            // This fixed 8dp gap also counts against the row's width cap.
                            Spacer(Modifier.width(8.dp))
                            // The marker has no weight, so the Row measures it at full width
                            // before the title gets what is left; RoundedCornerShape(50) rounds by
                            // 50 percent, giving a pill.
                            Text(
                                text = titleMarker,
                                modifier = Modifier
                                    .background(
                                        GoldLight.copy(alpha = 0.15f),
                                        RoundedCornerShape(50),
                                    )
                                    .padding(horizontal = 8.dp, vertical = 2.dp)
                                    .testTag("top_bar_module_marker"),
                                color = GoldLight,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.sp,
                                maxLines = 1,
                            )
                        }
                    }
                    // The profile name appears in both branches, directly under the title, and
                    // shares the Column's profile-picker click.
                    Text(
                        text = activeProfileName,
                        color = GoldLight.copy(alpha = 0.8f),
                        fontSize = 11.sp,
                        letterSpacing = 0.5.sp,
                    )
                }
            },
            actions = {
                GpsChip()
                EmconChip()
                Spacer(modifier = Modifier.width(4.dp))
                extraActions()
                IconButton(onClick = onSettingsClick, modifier = Modifier.tutorialTarget("settings_gear")) {
                    Icon(
                        imageVector = Icons.Filled.Settings,
                        contentDescription = "Settings",
                        tint = GoldLight,
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = ForestGreen),
        )

        // Overlay matching the bar's size; insets shift the logo below the
        // status bar so it stays centered in the visible bar.
        Box(
            modifier = Modifier
                .matchParentSize()
                .windowInsetsPadding(WindowInsets.statusBars),
            contentAlignment = Alignment.Center,
        ) {
            // Being declared after the TopAppBar, the logo stacks on top and receives taps within
            // its 36dp square ahead of anything the bar draws beneath it.
            Image(
                painter = painterResource(R.drawable.logo_no_background_no_text_nopadding),
                contentDescription = "Home",
                modifier = Modifier
                    .size(36.dp)
                    .clickable(onClick = onHomeClick),
            )
        }
    }
}

/**
 * EMCON indicator: always present so the posture is unmistakable at a glance.
 *  - "TX" (pulsing) — the network gate is armed and a transfer is in flight.
 *  - "RF UP" — a network connection is available but nothing is transmitting.
 *  - "RF DARK" — no active network connection.
 */
@Composable
private fun EmconChip() {
    val context = LocalContext.current
    // remember keeps one getInstance lookup instead of repeating it on every recomposition; it has
    // no key, so a new context does not trigger a new lookup.
    val monitor = remember { ConnectivityMonitor.getInstance(context) }
    val online by monitor.online.collectAsState()
    val armed by NetworkGate.armed.collectAsState()
    val transferring by NetworkGate.transferring.collectAsState()

    // Transmitting needs both flags; transferring while the gate is not armed falls through to "RF
    // UP" or "RF DARK".
    val tx = armed && transferring
    // Branches are tried in order, so TX outranks connectivity, e.g. armed, transferring and
    // offline gives "TX", while online and idle gives "RF UP".
    val label = when {
        tx -> "TX"
        online -> "RF UP"
        else -> "RF DARK"
    }
    // Color depends only on online, not on tx. A TX state while offline therefore shows the "TX"
    // label in OutlineDark.
    val color = if (online) GoldLight else OutlineDark
    // The infinite transition exists only while tx is true; when tx ends it leaves composition,
    // and the next TX starts again from alpha 1f. Each leg lasts 650ms and then reverses, so one
    // fade-out and back takes 1.3s.
    val pulse = if (tx) {
        val infinite = rememberInfiniteTransition(label = "emcon")
        infinite.animateFloat(
            initialValue = 1f,
            targetValue = 0.25f,
            animationSpec = infiniteRepeatable(tween(650), RepeatMode.Reverse),
            label = "emcon-pulse",
        ).value
    } else {
        // Outside TX the dot stays at full opacity.
        1f
    }
    // The pill tint is the label color at 15% alpha, so it dims together with the label when
    // offline.
    Row(
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the dot's alpha pulses; its color follows the same online rule as the text.
        Box(
            modifier = Modifier
                .size(7.dp)
                .alpha(pulse)
                .background(color, CircleShape),
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = label,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
    }
}

/**
 * GPS-is-on indicator: a pulsing dot + "GPS", shown only while GPS is enabled.
 * Hidden entirely when GPS is off.
 */
@Composable
private fun GpsChip() {
    val enabled by GpsController.enabled.collectAsState()
    // The early return emits nothing, so the chip takes no room in the actions row and its
    // animation is never started.
    if (!enabled) return

    // Unlike the EMCON dot, this pulse runs the whole time the chip is shown: alpha moves from 1
    // to 0.3 over 900ms and back, a 1.8s cycle.
    val pulse by rememberInfiniteTransition(label = "gps").animateFloat(
        initialValue = 1f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "gps-pulse",
    )
    // Modifier order matters here: the first padding(end = 4.dp) lies outside the background as a
    // gap before the EMCON chip, while the second pads the text inside the pill.
    Row(
        modifier = Modifier
            .padding(end = 4.dp)
            .background(GoldLight.copy(alpha = 0.15f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .alpha(pulse)
                .background(GoldLight, CircleShape),
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = "GPS",
            color = GoldLight,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
    }
}

/**
 * Derive the page title from the current route.
 */
fun routeToTitle(route: String?): String = when (route) {
    // Compares by string equality against each destination's route from top to bottom, so the
    // first match wins. Null and any unlisted route reach the else branch, e.g. routeToTitle(null)
    // returns "BASTION".
    BastionDestinations.Library.route -> "LIBRARY"
    BastionDestinations.Reader.route -> "READER"
    BastionDestinations.Maps.route -> "MAPS"
    BastionDestinations.MapViewer.route -> "MAP VIEWER"
    BastionDestinations.Tools.route -> "TOOLS"
    BastionDestinations.ToolsAppPicker.route -> "ADD APPS"
    BastionDestinations.ToolsLoadoutEditor.route -> "LOADOUT EDITOR"
    BastionDestinations.ToolsModuleDetails.route -> "MODULE DETAILS"
    BastionDestinations.Sync.route -> "SYNC"
    BastionDestinations.SyncServerProfile.route -> "SERVER PROFILE"
    BastionDestinations.SyncHistoryDetail.route -> "SYNC DETAIL"
    BastionDestinations.SyncWifiDirect.route -> "WIFI DIRECT"
    BastionDestinations.SyncBackup.route -> "BACKUP & RESTORE"
    BastionDestinations.Emergency.route -> "EMERGENCY"
    BastionDestinations.Settings.route -> "SETTINGS"
    BastionDestinations.ServerSetupHelp.route -> "SERVER & SYNC SETUP"
    BastionDestinations.FieldSop.route -> "FIELD SOP"
    BastionDestinations.ProfileDetail.route -> "EDIT PROFILE"
    else -> "BASTION"
}

/*
 * Builds the app's navigation graph and connects every screen's callbacks to navigation calls or
 * view-model actions. Profile state is collected once at the top and read by the destination
 * lambdas. One Tools view model and one Sync view model are created outside the NavHost, so each
 * is a single instance shared by all the screens that use it. A listener reports each arrival to
 * SectionVisits. Sync list departures go through SyncLeaveGuard, and the Module panel pops itself
 * only while its own entry is on top.
 */
package com.quamevio.bastion.core.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import com.quamevio.bastion.core.profile.ProfileViewModel
import com.quamevio.bastion.library.DocumentReaderScreen
import com.quamevio.bastion.library.LibraryScreen
import com.quamevio.bastion.maps.MapViewerScreen
import com.quamevio.bastion.maps.MapsScreen
import com.quamevio.bastion.modules.ModulePanelScreen
import com.quamevio.bastion.settings.ProfileDetailScreen
import com.quamevio.bastion.sync.ServerProfileScreen
import com.quamevio.bastion.sync.SyncLeaveGuard
import com.quamevio.bastion.sync.SyncHistoryDetailScreen
import com.quamevio.bastion.sync.SyncScreen
import com.quamevio.bastion.sync.SyncViewModel
import com.quamevio.bastion.sync.WifiDirectScreen
import com.quamevio.bastion.sync.syncLeaveWouldStop
import com.quamevio.bastion.tools.AppPickerScreen
import com.quamevio.bastion.tools.LoadoutEditorScreen
import com.quamevio.bastion.tools.ToolsModuleDetailsScreen
import com.quamevio.bastion.tools.ToolsScreen
import com.quamevio.bastion.tools.ToolsViewModel

/**
 * Wires every top-level destination plus the Settings profile screens onto a
 * single NavHost.
 */
@Composable
fun BastionNavHost(
    navController: NavHostController,
    profileViewModel: ProfileViewModel,
    fabSuppressed: Boolean,
    onFabSuppressedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState turns the flows into Compose state, so a profile change recomposes whichever
    // destination reads `profiles` or `activeProfile`, with no extra wiring per screen.
    val profiles by profileViewModel.profiles.collectAsState()
    val activeProfile by profileViewModel.activeProfile.collectAsState()

    // Keep the Tools view model's active profile in step with the selection.
    val toolsViewModel: ToolsViewModel = viewModel()
    // Keyed on activeProfile, this effect runs on first composition and again whenever the
    // collected value changes. That keeps toolsViewModel's profile in step without each Tools
    // screen pushing it.
    LaunchedEffect(activeProfile) { toolsViewModel.setActiveProfile(activeProfile) }

    // One sync domain for the Sync screen, the editor, and the detail screen.
    val syncViewModel: SyncViewModel = viewModel()

    // Report every arrived-at destination to the section-visit log.
    DisposableEffect(navController) {
        // `destination.route` is the destination's route pattern, so SectionVisits receives the
        // template, not the filled-in arguments. Two Reader visits with different docIds therefore
        // log the same route.
        val onChanged = NavController.OnDestinationChangedListener { _, destination, _ ->
            SectionVisits.arrived(destination.route)
        }
        // Registration is keyed on navController, so a new controller instance causes the old
        // listener to be removed before a new one is added.
        navController.addOnDestinationChangedListener(onChanged)
        // Removing the listener on dispose stops a discarded composition from going on reporting
        // visits. It also stops a re-keyed effect from reporting each arrival twice.
        onDispose { navController.removeOnDestinationChangedListener(onChanged) }
    }

    // In-app doc links: routes the known bundled docs to their own screens.
    val onDocLink: (String) -> Unit = { canonical ->
        when (canonical) {
            "field-sop.md" ->
                // singleTop so repeat taps do not stack copies.
                navController.navigate(BastionDestinations.FieldSop.route) { launchSingleTop = true }
            "server-setup.md" ->
                // The in-app server-setup help screen, not the bundled doc.
                navController.navigate(BastionDestinations.ServerSetupHelp.route) { launchSingleTop = true }
            else -> Unit
        }
    }

    // Library is the start destination, so it sits at the bottom of the back stack unless other
    // navigation removes it.
    NavHost(
        navController = navController,
        startDestination = BastionDestinations.Library.route,
        modifier = modifier,
    ) {
        // ── Library ────────────────────────────────────────────────────────
        composable(BastionDestinations.Library.route) {
            // Both callbacks open the same Reader destination; only the search callback passes a
            // term. Neither uses singleTop, so opening documents one after another stacks Reader
            // entries.
            LibraryScreen(
                profile = activeProfile,
                onOpenDocument = { id ->
                    navController.navigate(BastionDestinations.Reader.route(id))
                },
                onOpenSearchResult = { id, term ->
                    navController.navigate(BastionDestinations.Reader.route(id, term))
                },
            )
        }

        // ── Reader (docId + optional search term) ──────────────────────────
        composable(
            route = BastionDestinations.Reader.route,
            arguments = listOf(
                navArgument("docId") { type = NavType.StringType },
                navArgument("find") {
                    // `find` is optional because it is nullable with a null default.
                    // Reader.route(id) without a term still matches this destination, and the
                    // screen then gets `initialFind = null`.
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) { entry ->
            val docId = entry.arguments?.getString("docId") ?: return@composable
            // If `docId` were absent, the `return@composable` above would leave this destination
            // blank rather than show a reader with no document.
            DocumentReaderScreen(
                docId = docId,
                onBack = { navController.popBackStack() },
                initialFind = entry.arguments?.getString("find"),
            )
        }

        // ── Maps → viewer ──────────────────────────────────────────────────
        composable(BastionDestinations.Maps.route) {
            // MapsScreen never receives the map choice through the route; the viewer only gets the
            // active profile.
            MapsScreen(
                profile = activeProfile,
                onOpenMap = {
                    navController.navigate(BastionDestinations.MapViewer.route) {
                        // With singleTop, a second tap while MapViewer is already on top reuses
                        // that entry instead of stacking another.
                        launchSingleTop = true
                    }
                },
            )
        }
        // MapViewer has no arguments, so Maps, Emergency and any other caller all land on the same
        // screen, driven only by `activeProfile`.
        composable(BastionDestinations.MapViewer.route) {
            MapViewerScreen(profile = activeProfile)
        }

        // ── Tools: selection → per-installed-module panel → picker /
        // loadout editor / per-APK intel.
        composable(BastionDestinations.Tools.route) {
            // toolsViewModel is the same instance passed to AppPickerScreen and
            // LoadoutEditorScreen. Changes made in the picker or editor are therefore already in
            // the view model when Tools is shown again after their pop.
            ToolsScreen(
                vm = toolsViewModel,
                onCuratePicker = {
                    navController.navigate(BastionDestinations.ToolsAppPicker.route) {
                        launchSingleTop = true
                    }
                },
                onEditLoadout = { id ->
                    navController.navigate(BastionDestinations.ToolsLoadoutEditor.route(id)) {
                        launchSingleTop = true
                    }
                },
                onModuleIntel = { pkg ->
                    navController.navigate(BastionDestinations.ToolsModuleDetails.route(pkg)) {
                        launchSingleTop = true
                    }
                },
            )
        }
        // This details destination is reached both from Tools' intel callback and from Emergency's
        // onOpenApp, with the package name carried in the route.
        composable(
            BastionDestinations.ToolsModuleDetails.route,
            arguments = listOf(navArgument("packageName") { type = NavType.StringType }),
        ) { entry ->
            val pkg = entry.arguments?.getString("packageName") ?: return@composable
            // A missing packageName returns early above, so this screen only composes with a
            // non-null name.
            ToolsModuleDetailsScreen(packageName = pkg)
        }
        // The packageName argument works the same way as in the details route; a missing value
        // leaves the destination empty.
        composable(
            BastionDestinations.ToolsPanel.route,
            arguments = listOf(navArgument("packageName") { type = NavType.StringType }),
            // No transitions: the panel replaces Tools without any overlap.
            enterTransition = { EnterTransition.None },
            exitTransition = { ExitTransition.None },
            popEnterTransition = { EnterTransition.None },
            popExitTransition = { ExitTransition.None },
        ) { entry ->
            val pkg = entry.arguments?.getString("packageName") ?: return@composable
            // currentBackStackEntryAsState is observable, so this destination recomposes whenever
            // the top of the back stack changes, even though it is not itself on top.
            val current = navController.currentBackStackEntryAsState().value
            // `panelVisible` is true only while this exact entry is on top. For example, it
            // becomes false as soon as a pop starts or another destination is pushed over it, and
            // the screen is told through `visible`.
            val panelVisible = current?.id == entry.id
            // The `id` comparison in onExit matters because the callback can fire after navigation
            // has already moved on. Without it, a late call would pop whatever destination is now
            // on top.
            ModulePanelScreen(
                packageName = pkg,
                visible = panelVisible,
                // Pops only while this entry is the top of the back stack, so
                // a stale exit never removes another entry.
                onExit = {
                    val top = navController.currentBackStackEntry
                    if (top?.id == entry.id) navController.popBackStack()
                },
            )
        }
        // The picker works directly on the shared toolsViewModel, so `onDone` only has to pop back
        // to the caller.
        composable(BastionDestinations.ToolsAppPicker.route) {
            AppPickerScreen(vm = toolsViewModel, onDone = { navController.popBackStack() })
        }
        // `loadoutId` is nullable with a null default, so the editor route matches with or without
        // an id. LoadoutEditorScreen receives null when none is given.
        composable(
            BastionDestinations.ToolsLoadoutEditor.route,
            arguments = listOf(
                navArgument("loadoutId") {
                    // Profiles are passed in from the collected state, so the editor sees profile
                    // changes while it is open.
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) { entry ->
            LoadoutEditorScreen(
                viewModel = toolsViewModel,
                loadoutId = entry.arguments?.getString("loadoutId"),
                profiles = profiles,
                onBack = { navController.popBackStack() },
            )
        }

        // ── Sync: list → editor → detail → Wi-Fi Direct surface.
        // The leave guard gates every departure from the list.
        composable(BastionDestinations.Sync.route) {
            // Back is intercepted only while leaving would stop a sync.
            BackHandler(enabled = syncLeaveWouldStop()) {
                // When enabled, this handler replaces the default back pop. The pop is handed to
                // SyncLeaveGuard.leave, which decides whether and when it runs. When disabled,
                // system back pops as usual.
                SyncLeaveGuard.leave { navController.popBackStack() }
            }
            // Every outgoing callback below wraps its navigate call in SyncLeaveGuard.leave, in
            // the same way as the back press above. No exit from the list skips the guard.
            SyncScreen(
                profile = activeProfile,
                vm = syncViewModel,
                onNewServer = {
                    SyncLeaveGuard.leave {
                        // "new" is the marker the server-profile destination turns into a null
                        // profile, which means an empty form.
                        navController.navigate(BastionDestinations.SyncServerProfile.route("new"))
                    }
                },
                onEditServer = { id ->
                    SyncLeaveGuard.leave {
                        navController.navigate(BastionDestinations.SyncServerProfile.route(id))
                    }
                },
                onWifiDirect = {
                    SyncLeaveGuard.leave {
                        // Only the Wi-Fi Direct navigation uses singleTop here; the server and
                        // history routes carry ids and stack normally.
                        navController.navigate(BastionDestinations.SyncWifiDirect.route) {
                            launchSingleTop = true
                        }
                    }
                },
                onHistoryEntry = { entryId ->
                    SyncLeaveGuard.leave {
                        // The history entry is found by id in the detail destination, not passed
                        // as an object. The route stays a plain string.
                        navController.navigate(BastionDestinations.SyncHistoryDetail.route(entryId))
                    }
                },
            )
        }
        // `profileId` is a required string here, unlike the optional arguments on the Reader and
        // loadout routes.
        composable(
            BastionDestinations.SyncServerProfile.route,
            arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
        ) { entry ->
            val servers by syncViewModel.servers.collectAsState()
            // `servers` is collected inside this destination, so the form is recomposed with fresh
            // data if the server list changes while it is open.
            val id = entry.arguments?.getString("profileId")
            // Both "new" and an id with no matching server give `editing = null`. For example, a
            // server deleted elsewhere opens as an empty form instead of crashing.
            val editing = if (id == "new") null else servers.firstOrNull { it.id == id }
            // Save and delete go straight to the shared syncViewModel, so the Sync list sees the
            // result when this screen pops.
            ServerProfileScreen(
                profile = editing,
                onSave = { profile, user, pass -> syncViewModel.saveServer(profile, user, pass) },
                onDelete = { pid -> syncViewModel.deleteServer(pid) },
                onBack = { navController.popBackStack() },
            )
        }
        composable(
            BastionDestinations.SyncHistoryDetail.route,
            arguments = listOf(navArgument("entryId") { type = NavType.StringType }),
        ) { entry ->
            val history by syncViewModel.history.collectAsState()
            // Both history and servers are collected so that either one changing updates the
            // detail view.
            val servers by syncViewModel.servers.collectAsState()
            // An unknown or missing entryId yields `item = null`, which is passed on unchanged to
            // the detail screen.
            val item = history.firstOrNull { it.id == entry.arguments?.getString("entryId") }
            // The display name falls back in steps. If the server exists, its name is used; if it
            // is gone, the raw serverId is shown, so a serverId "s1" with no match shows "s1". If
            // there is no item at all, the name is an empty string.
            val serverName = item?.let { historyItem -> servers.firstOrNull { it.id == historyItem.serverId }?.name ?: historyItem.serverId } ?: ""
            // The parameter is named `entry`, but it gets the history item, not the back-stack
            // entry of this lambda.
            SyncHistoryDetailScreen(entry = item, serverName = serverName)
        }
        composable(BastionDestinations.SyncWifiDirect.route) {
            // Wi-Fi Direct gets only the active profile; the sync view model is not passed in.
            WifiDirectScreen(activeProfile = activeProfile)
        }

        // ── Emergency ─────────────────────────────────────────────────────
        composable(BastionDestinations.Emergency.route) {
            // Emergency reuses the Reader, MapViewer and ToolsModuleDetails routes. singleTop only
            // prevents a duplicate when that same destination is already on top.
            com.quamevio.bastion.emergency.EmergencyScreen(
                profile = activeProfile,
                onOpenTool = { id ->
                    navController.navigate(BastionDestinations.Reader.route(id)) { launchSingleTop = true }
                },
                onOpenMaps = {
                    navController.navigate(BastionDestinations.MapViewer.route) { launchSingleTop = true }
                },
                onOpenApp = { packageName ->
                    navController.navigate(
                        BastionDestinations.ToolsModuleDetails.route(packageName)
                    ) { launchSingleTop = true }
                },
            )
        }

        // ── Settings ──────────────────────────────────────────────────────
        composable(BastionDestinations.Settings.route) {
            // `activeProfile.id` is read without a null check, so the active profile is always
            // non-null here. The FAB flag is passed straight through from the caller, which owns
            // that state.
            com.quamevio.bastion.settings.SettingsScreen(
                profiles = profiles,
                activeProfileId = activeProfile.id,
                fabSuppressed = fabSuppressed,
                onFabSuppressedChange = onFabSuppressedChange,
                onEditProfile = { id ->
                    navController.navigate(BastionDestinations.ProfileDetail.route(id))
                },
                onAddProfile = {
                    navController.navigate(BastionDestinations.ProfileDetail.route("new"))
                },
                onSelectProfile = { id -> profileViewModel.setActiveProfile(id) },
                onBackupRestore = {
                    navController.navigate(BastionDestinations.SyncBackup.route) { launchSingleTop = true }
                },
                onEnterpriseOptions = {
                    navController.navigate(BastionDestinations.EnterpriseOptions.route) {
                        // Like the other Settings links, singleTop stops repeated taps from
                        // stacking this screen.
                        launchSingleTop = true
                    }
                },
                onServerSetupHelp = {
                    navController.navigate(BastionDestinations.ServerSetupHelp.route) { launchSingleTop = true }
                },
                onFieldSop = {
                    navController.navigate(BastionDestinations.FieldSop.route) {
                        launchSingleTop = true
                    }
                },
            )
        }
        // This destination takes no arguments or callbacks; leaving it relies only on the default
        // back behaviour.
        composable(BastionDestinations.SyncBackup.route) {
            // Backup & restore screen.
            backupEntry(it)
        }
        composable(BastionDestinations.EnterpriseOptions.route) {
            enterpriseOptionsEntry(it)
        }
        // Server-setup help screen.
        composable(BastionDestinations.ServerSetupHelp.route) {
            // Both help screens share `onDocLink`. A link to "server-setup.md" from this screen
            // reuses this entry through singleTop, and links to other docs are ignored.
            com.quamevio.bastion.settings.ServerSetupHelpScreen(onOpenLink = onDocLink)
        }
        // Field SOP screen.
        composable(BastionDestinations.FieldSop.route) {
            // From here, a "field-sop.md" link resolves to this same destination, and singleTop
            // keeps it from pushing a second copy.
            com.quamevio.bastion.settings.FieldSopScreen(onOpenLink = onDocLink)
        }
        composable(
            BastionDestinations.ProfileDetail.route,
            arguments = listOf(navArgument("profileId") { type = NavType.StringType }),
        ) { entry ->
            val id = entry.arguments?.getString("profileId")
            // As with server profiles, "new" and an id not in `profiles` both give `initial =
            // null`. Since `profiles` is collected state, the lookup is redone when the list
            // changes.
            val editing = if (id == "new") null else profiles.firstOrNull { it.id == id }
            // Save and delete act on profileViewModel, whose flows feed `profiles` and
            // `activeProfile` at the top. Settings shows the change after `onDone` pops.
            ProfileDetailScreen(
                initial = editing,
                onSave = { profileViewModel.saveProfile(it) },
                onDelete = { pid -> profileViewModel.deleteProfile(pid) },
                onDone = { navController.popBackStack() },
            )
        }
    }
}

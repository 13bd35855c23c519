/*
 * Picks a light or dark theme from the stored theme mode, then builds the app's single navigation
 * shell inside it. The content composable reacts to several outside sources: pending inbound
 * imports, books and module-open requests, tutorial steps, the enterprise tour offer, and the sync
 * state. Each of these either navigates or shows a dialog. It also decides per route whether the
 * screen is full-screen and whether the dock and top bar show, and stacks the scaffold, emergency
 * button and tutorial overlay in one Box. Flags that must survive restarts live in the private
 * "bastion_prefs" SharedPreferences under the constants near the end. Two helpers below pass all
 * section switches and Sync exits through one path.
 */
package com.quamevio.bastion

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.core.content.IntentCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import com.quamevio.bastion.core.navigation.BastionBottomBar
import com.quamevio.bastion.core.navigation.BastionDestinations
import com.quamevio.bastion.core.navigation.BastionNavHost
import com.quamevio.bastion.core.navigation.BastionTopBar
import com.quamevio.bastion.core.navigation.routeToTitle
import com.quamevio.bastion.core.network.NetworkGate
import com.quamevio.bastion.core.network.NetworkGatePolicy
import com.quamevio.bastion.core.profile.ProfileViewModel
import com.quamevio.bastion.core.security.DbBootState
import com.quamevio.bastion.core.security.LockController
import com.quamevio.bastion.core.tutorial.TutorialController
import com.quamevio.bastion.core.tutorial.tutorialTarget
import com.quamevio.bastion.core.tutorial.TutorialOverlay
import com.quamevio.bastion.core.ui.EmergencyFab
import com.quamevio.bastion.core.ui.ProfileSwitchSheet
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.library.BookInboundShare
import com.quamevio.bastion.library.readium.BastionFragmentFactory
import com.quamevio.bastion.library.readium.ReadiumSession
import com.quamevio.bastion.maps.InboundShare
import com.quamevio.bastion.maps.MapFocusHandoff
import com.quamevio.bastion.maps.MapThemeController
import com.quamevio.bastion.modules.ModuleHost
import com.quamevio.bastion.modules.ModuleOpenHolder
import com.quamevio.bastion.modules.modulePanelTitle
import com.quamevio.bastion.modules.ToolLaunchNotices
import com.quamevio.bastion.modules.ToolNoticesDialogs
import com.quamevio.bastion.modules.ToolUpdateNotifier
import com.quamevio.bastion.sync.SyncLeaveDialog
import com.quamevio.bastion.sync.SyncLeaveGuard
import com.quamevio.bastion.ui.lock.LockLayer
import com.quamevio.bastion.ui.lock.RecoveryGate
import com.quamevio.bastion.ui.theme.BastionTheme
import com.quamevio.bastion.ui.theme.GoldLight
import com.quamevio.bastion.ui.theme.ThemeController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's one activity. A FragmentActivity: the lock's biometric prompt and the reader's
 * navigator fragments need one. It hands the files and notices other apps send it to the holders
 * the screens read.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Before super.onCreate, so restored navigator fragments are built through the session.
        supportFragmentManager.fragmentFactory = BastionFragmentFactory()
        super.onCreate(savedInstanceState)
        ReadiumSession.dropOrphanPages(supportFragmentManager)
        handOn(intent)
        setContent { BastionApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handOn(intent)
    }

    override fun onStop() {
        super.onStop()
        // Leaving the app disarms the gate unless its policy keeps it up in the background.
        if (!isChangingConfigurations && NetworkGate.policy.scope != NetworkGatePolicy.Scope.BACKGROUND) {
            NetworkGate.disarm(NetworkGate.DisarmReason.BACKGROUND)
        }
    }

    /** A tool-update notice opens its module's details; a shared map file or book is imported. */
    private fun handOn(intent: Intent?) {
        intent ?: return
        ToolUpdateNotifier(this).take(intent.getStringExtra(ToolUpdateNotifier.EXTRA_TOKEN))?.let {
            ModuleOpenHolder.pending.value = ModuleOpenHolder.Item.ModuleDetails(it)
        }
        val uris = when (intent.action) {
            Intent.ACTION_VIEW -> listOfNotNull(intent.data)
            Intent.ACTION_SEND ->
                listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            else -> emptyList()
        }
        val books = uris.filter { uri ->
            val type = intent.type ?: contentResolver.getType(uri)
            val map = InboundShare.detect(contentResolver, uri, type)
            if (map != null) InboundIntentHolder.pending.value = PendingImport(uri, map)
            map == null && BookInboundShare.detect(contentResolver, uri, type) != null
        }
        if (books.isNotEmpty()) BookInboundHolder.pending.value = books
    }
}

/** The root `@Composable`: applies the theme and hosts the app content. */
@Composable
fun BastionApp() {
    // Light / dark / follow the system.
    val mode by ThemeController.mode.collectAsState()
    // SYSTEM is re-read on every recomposition, so a change in the system setting flips the theme
    // without any change to the stored mode.
    val dark = when (mode) {
        ThemeController.Mode.SYSTEM -> isSystemInDarkTheme()
        ThemeController.Mode.LIGHT -> false
        ThemeController.Mode.DARK -> true
    }
    // Everything below reads MaterialTheme from inside this wrapper, so the basemap toggle's
    // luminance test further down sees the colours chosen here.
    BastionTheme(darkTheme = dark) {
        // Observe DB boot state AND the lock state at the root so the whole app is
        // covered: recovery first, then the lock cover over everything.
        val failed by DbBootState.failed.collectAsState()
        val locked by LockController.isLocked().collectAsState()
        // Debuggable builds only: let UIAutomator see testTag fields as resource ids.
        val context = LocalContext.current
        val modifier = remember(context) {
            // FLAG_DEBUGGABLE is a bit in the flags mask, so it is tested with a bitwise and. The
            // chosen modifier is remembered per context, so the check is not redone on every
            // recomposition.
            if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Modifier.semantics { testTagsAsResourceId = true }
            } else {
                Modifier
            }
        }
        Box(modifier) {
            // This is checked before the lock. While the database has failed to start,
            // RecoveryGate is shown even when the app is locked, so the lock cover never hides
            // recovery.
            if (failed) {
                RecoveryGate()
            } else if (locked) {
                // The callback only calls unlock(). The cover goes away once isLocked() emits
                // false and this block recomposes.
                LockLayer { LockController.unlock() }
            } else {
                BastionAppContent()
            }
        }
    }
}

/**
 * Owns the NavController, the profile view model and the UI-only state (FAB suppression, profile
 * sheet), and passes them down to the bars, nav host and overlays.
 */
@Composable
private fun BastionAppContent() {
    val context = LocalContext.current
    // Remembered so the preferences object is looked up once, not on every recomposition.
    val prefs = remember { context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE) }
    val navController = rememberNavController()
    val profileViewModel: ProfileViewModel = viewModel()
    val profiles by profileViewModel.profiles.collectAsState()
    val activeProfile by profileViewModel.activeProfile.collectAsState()
    // The stored flag is read only as the initial value; after that, onFabSuppressedChange updates
    // this state and the preference together so the two stay in step.
    var fabSuppressed by remember { mutableStateOf(prefs.getBoolean(PREF_FAB_SUPPRESSED, false)) }
    var showProfileSheet by remember { mutableStateOf(false) }
    val navBackStack by navController.currentBackStackEntryAsState()
    // Null before the graph has a current entry; every route comparison below then fails, so no
    // section-specific UI shows.
    val route = navBackStack?.destination?.route
    // False until the NavHost has set its graph (its first entry): the effects that navigate wait.
    val graphReady = navBackStack != null

    // An inbound import switches to the map viewer.
    val pendingInbound by InboundIntentHolder.pending
    // Keyed only on the pending value, so this runs when an import arrives or clears. It only
    // navigates and leaves the value in the holder; being on the viewer already skips the push.
    LaunchedEffect(pendingInbound, graphReady) {
        if (graphReady && pendingInbound != null && route != BastionDestinations.MapViewer.route) {
            navController.navigate(BastionDestinations.MapViewer.route) {
                launchSingleTop = true
            }
        }
    }

    // Inbound books switch to the Library.
    val pendingBooks by BookInboundHolder.pending
    LaunchedEffect(pendingBooks, graphReady) {
        if (graphReady && pendingBooks != null && route != BastionDestinations.Library.route) {
            navController.navigate(BastionDestinations.Library.route) {
                // Non-inclusive pop keeps the start destination under the Library, so Back from
                // the Library returns to the start rather than to whatever screen was open.
                popUpTo(navController.graph.startDestinationId) { inclusive = false }
                launchSingleTop = true
            }
        }
    }

    // A pending module open (see [ModuleOpenHolder]) is delivered to the surface
    // that owns it, only once the lifecycle is at least STARTED.
    val moduleOpen by ModuleOpenHolder.pending
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    val atLeastStarted = lifecycleState.isAtLeast(Lifecycle.State.STARTED)
    // Keyed on the lifecycle flag as well, so a request that arrives while the app is stopped
    // waits and is delivered as soon as STARTED is reached. The item is taken with consume(), and
    // a null result falls through to the no-op branch.
    LaunchedEffect(moduleOpen, atLeastStarted, graphReady) {
        if (!atLeastStarted || !graphReady) return@LaunchedEffect
        when (val item = ModuleOpenHolder.consume()) {
            is ModuleOpenHolder.Item.Waypoint -> {
                // arm the map to focus the waypoint, then open it
                MapFocusHandoff.requestWaypoint(prefs, item.id)
                // Popping the viewer inclusively and pushing it again replaces any viewer already
                // on the stack instead of reusing it. The waypoint request is written to prefs
                // first, so it is already stored when the new entry is created.
                navController.navigate(BastionDestinations.MapViewer.route) {
                    popUpTo(BastionDestinations.MapViewer.route) { inclusive = true }
                    launchSingleTop = true
                }
            }
            is ModuleOpenHolder.Item.Document ->
                navController.navigate(BastionDestinations.Reader.route(item.docId)) {
                    // launchSingleTop only skips the push when the current entry has the same
                    // route as this document's route.
                    launchSingleTop = true
                }
            is ModuleOpenHolder.Item.Module -> {
                // open the module through its launcher
                ModuleHost.get(context).launcher.open(context, item.packageName)
            }
            is ModuleOpenHolder.Item.ModuleDetails ->
                navController.navigate(BastionDestinations.ToolsModuleDetails.route(item.packageName)) {
                    launchSingleTop = true
                }
            is ModuleOpenHolder.Item.Panel -> {
                // already on this panel → no-op; else open it
                val onThis = navController.currentBackStackEntry?.let {
                    // Both the route pattern and the packageName argument must match. A panel for
                    // a different package therefore still navigates and stacks a new panel entry.
                    it.destination.route == BastionDestinations.ToolsPanel.route &&
                        it.arguments?.getString("packageName") == item.packageName
                } ?: false
                if (!onThis) {
                    // No launchSingleTop here; the check above is the only guard against pushing
                    // the same panel twice.
                    navController.navigate(BastionDestinations.ToolsPanel.route(item.packageName))
                }
            }
            null -> Unit // nothing pending
        }
    }
    // Gets the same STARTED flag, so its dialogs follow the same lifecycle gate as module opens.
    ToolNoticesDialogs(atLeastStarted)
    // A module the launcher could not open in place offers its details.
    ToolLaunchNotices(remember { ModuleHost.get(context).launcher }) { pkg ->
        ModuleOpenHolder.pending.value = ModuleOpenHolder.Item.ModuleDetails(pkg)
    }

    // First launch: auto-start the interactive guide unless it was already done.
    LaunchedEffect(Unit) {
        // Checks the done flag before any disk work, so a finished tutorial costs nothing on later
        // launches.
        if (prefs.getBoolean(PREF_TUTORIAL_DONE, false)) return@LaunchedEffect
        // hasContent runs on the IO dispatcher so its check stays off the main thread; the result
        // then decides whether the guide auto-starts.
        val hasContent = withContext(Dispatchers.IO) { hasContent(context) }
        TutorialController.maybeAutoStart(prefs, hasContent)
    }

    // A step that needs a surface pulls it open (navigation only).
    val step by TutorialController.stepIndex.collectAsState()
    // Re-runs on every step change. The route compared inside is the value captured when the
    // effect starts.
    LaunchedEffect(step, graphReady) {
        if (!graphReady) return@LaunchedEffect
        val target = TutorialController.currentStep()?.route ?: return@LaunchedEffect
        if (route == target) return@LaunchedEffect
        // Example: on Library with a map-viewer step, Maps is entered first as a fresh section and
        // the viewer is pushed on top, so Back from the viewer lands on Maps.
        if (target == BastionDestinations.MapViewer.route) {
            // the map viewer sits inside Maps; enter Maps first, then push the viewer
            if (route != BastionDestinations.Maps.route) {
                navigateSection(navController, BastionDestinations.Maps.route)
            }
            navController.navigate(target) { launchSingleTop = true }
        } else {
            navigateSection(navController, target)
        }
    }

    // Optional enterprise tour, offered once while one of the four surfaces
    // (Library, Maps, Tools, Sync) is in view and no tutorial is running.
    var offerTour by remember { mutableStateOf<TutorialController.Who?>(null) }
    // Keyed on route and step, so the offer is reconsidered on every section change and whenever a
    // tutorial ends.
    LaunchedEffect(route, step) {
        if (step != null) return@LaunchedEffect // one narrative at a time
        if (route !in setOf(
                BastionDestinations.Library.route,
                BastionDestinations.Maps.route,
                BastionDestinations.Tools.route,
                BastionDestinations.Sync.route,
            )
        ) return@LaunchedEffect
        // In this file the flag is written only by "Not now". A null decision leaves offerTour
        // null, so no dialog shows.
        if (prefs.getBoolean(PREF_TUTORIAL_ENTERPRISE_OFFERED, false)) return@LaunchedEffect
        offerTour = withContext(Dispatchers.IO) { loadTutorialWho(prefs) }
    }
    // The empty dismiss handler means Back and outside taps do not close the dialog; only the two
    // buttons clear offerTour.
    offerTour?.let { who ->
        AlertDialog(
            onDismissRequest = { /* a decision is asked for — tap a button */ },
            title = { Text("Take the enterprise tour?") },
            text = { Text("This device is in a unit. A short tour shows how your unit shares and syncs, for your role. Settings → Help → Enterprise tour brings it back any time.") },
            confirmButton = {
                TextButton(modifier = Modifier.testTag("enterprise_tour_show"), onClick = {
                    offerTour = null
                    TutorialController.startEnterprise(prefs, who)
                }) { Text("Show me") }
            },
            dismissButton = {
                TextButton(modifier = Modifier.testTag("enterprise_tour_later"), onClick = {
                    offerTour = null
                    prefs.edit().putBoolean(PREF_TUTORIAL_ENTERPRISE_OFFERED, true).apply()
                }) { Text("Not now") }
            },
        )
    }

    // Confirmation for leaving the Sync surface.
    SyncLeaveDialog()

    // Keep the screen on while syncing under a policy that asks for it.
    val syncing by NetworkGate.syncing
        .collectAsState()
    val netPolicy by NetworkGate.policyFlow
        .collectAsState()
    // Both conditions must hold: syncing under a policy without keepsScreenOn leaves the screen
    // free to sleep.
    val keepOnNow = syncing && netPolicy.keepsScreenOn
    val view = LocalView.current
    // When keepOnNow flips, the old effect is disposed (clearing the flag) before the new one sets
    // the current value. Leaving composition also clears it.
    DisposableEffect(keepOnNow) {
        view.keepScreenOn = keepOnNow
        onDispose { view.keepScreenOn = false }
    }

    // Only the part before the first '/' is compared, so any reader route with arguments matches.
    // A route with no '/' is compared whole, and a null route never matches.
    val isReaderSurface = route?.substringBefore('/') == "reader"
    // The map viewer goes full-screen in landscape; the reader is full-screen always.
    val orientation = LocalConfiguration.current.orientation
    val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
    val mapFullscreenInLandscape =
        route == BastionDestinations.MapViewer.route && isLandscape
    // Example: the map viewer in portrait is not full-screen, but in landscape it is; any reader
    // route is full-screen in both.
    val fullscreen = isReaderSurface || mapFullscreenInLandscape

    // Dock shows on the four surfaces and on a Tools panel.
    val showBottomBar = route in setOf(
        BastionDestinations.Library.route,
        BastionDestinations.Maps.route,
        BastionDestinations.Tools.route,
        BastionDestinations.Sync.route,
        BastionDestinations.ToolsPanel.route,
    )
    // The package of the Tools panel being shown, if any.
    val panelPkg = navBackStack
        ?.takeIf { route == BastionDestinations.ToolsPanel.route }
        ?.arguments?.getString("packageName")

    // Children draw in order, so the FAB sits above the scaffold and the tutorial overlay above
    // both.
    Box(Modifier) {
        Scaffold(
            topBar = {
                if (!fullscreen) {
                    // A Tools panel shows its module's title and a module marker.
                    val topTitle = panelPkg?.let { modulePanelTitle(it) } ?: routeToTitle(route)
                    // A panel's module title wins; otherwise the title comes from the route.
                    BastionTopBar(
                        title = topTitle,
                        activeProfileName = activeProfile.name,
                        onProfileClick = { showProfileSheet = true },
                        onSettingsClick = {
                            // leaving Sync goes through the leave guard
                            leaveSync(route) {
                                // On Sync this runs only if SyncLeaveGuard lets the leave go
                                // ahead.
                                navController.navigate(BastionDestinations.Settings.route) { launchSingleTop = true }
                            }
                        },
                        onHomeClick = {
                            // back to the Library, through the leave guard when on Sync
                            leaveSync(route) {
                                // Already on the Library does nothing. Otherwise the whole stack,
                                // start destination included, is popped and the Library pushed, so
                                // it becomes the only entry.
                                if (route != BastionDestinations.Library.route) {
                                    navController.navigate(BastionDestinations.Library.route) {
                                        popUpTo(navController.graph.startDestinationId) { inclusive = true }
                                        launchSingleTop = true
                                    }
                                }
                            }
                        },
                        extraActions = {
                            // Light/dark basemap toggle — map viewer only.
                            if (route == BastionDestinations.MapViewer.route) {
                                val override by MapThemeController.dark.collectAsState()
                                // With no override, the map follows the app theme: a background
                                // luminance below 0.5 counts as dark. For example, black (0.0)
                                // shows the light-map icon.
                                val isDark = override ?: (MaterialTheme.colorScheme.background.luminance() < 0.5f)
                                // The current effective value is passed in, so the toggle flips
                                // from what the user actually sees even while no override is set.
                                IconButton(onClick = { MapThemeController.toggle(isDark) }, modifier = Modifier.tutorialTarget("map_theme_toggle")) {
                                    Icon(
                                        imageVector = if (isDark) Icons.Filled.LightMode else Icons.Filled.DarkMode,
                                        contentDescription = if (isDark) "Light map" else "Dark map",
                                        tint = GoldLight,
                                    )
                                }
                            }
                        },
                        // Module marker only on a Tools panel.
                        titleMarker = if (panelPkg != null) "MODULE" else null,
                    )
                }
            },
            bottomBar = {
                if (showBottomBar) {
                    BastionBottomBar(navController)
                }
            },
        ) { innerPadding ->
            // On a Tools panel, consumeWindowInsets keeps the IME inset from
            // being counted twice.
            val host = when {
                // Full-screen ignores both the scaffold padding and the IME inset, so content
                // draws edge to edge.
                fullscreen -> Modifier
                // Order matters: padding applies the scaffold insets, consumeWindowInsets marks
                // them used, and imePadding then adds only the IME height beyond them.
                panelPkg != null -> Modifier.padding(innerPadding).consumeWindowInsets(innerPadding).imePadding()
                else -> Modifier.padding(innerPadding).imePadding()
            }
            Box(host) {
                // The nav host gets the shared profile view model and the FAB flag, so screens
                // change suppression only through the callback, which also persists it.
                BastionNavHost(
                    navController = navController,
                    profileViewModel = profileViewModel,
                    fabSuppressed = fabSuppressed,
                    onFabSuppressedChange = { suppressed ->
                        fabSuppressed = suppressed
                        prefs.edit().putBoolean(PREF_FAB_SUPPRESSED, suppressed).apply()
                    },
                )
            }
        }
        // Emergency FAB floats above the content.
        EmergencyFab(
            currentRoute = route,
            suppressed = fabSuppressed,
            onEmergencyClick = {
                navController.navigate(BastionDestinations.Emergency.route) {
                    // Repeated taps while the emergency screen is on top do not stack copies.
                    launchSingleTop = true
                }
            },
        )
        // The walkthrough overlay is drawn last, on top of the FAB.
        TutorialOverlay()
    }

    // Drawn outside the Box. Picking or creating a profile closes the sheet in the same handler,
    // and creating one opens the profile detail with the "new" argument.
    if (showProfileSheet) {
        ProfileSwitchSheet(
            profiles = profiles,
            activeProfileId = activeProfile.id,
            onSelectProfile = { id ->
                profileViewModel.setActiveProfile(id)
                showProfileSheet = false
            },
            onCreateProfile = {
                showProfileSheet = false
                navController.navigate(BastionDestinations.ProfileDetail.route("new"))
            },
            onDismiss = { showProfileSheet = false },
        )
    }
}

/** SharedPreferences flag: the emergency FAB is suppressed. */
private const val PREF_FAB_SUPPRESSED = "fab_suppressed"

/** SharedPreferences flag: the tutorial is done; it is not auto-started again. */
private const val PREF_TUTORIAL_DONE = "tutorial_done"

/** SharedPreferences flag: the optional enterprise tour offer was declined. */
private const val PREF_TUTORIAL_ENTERPRISE_OFFERED = "tutorial_enterprise_offered"

/** True once the app holds a book or a map: then the tour does not start by itself. */
private suspend fun hasContent(context: Context): Boolean {
    val db = BastionDatabase.getInstance(context)
    return db.documentDao().count() > 0 || db.mapPackageDao().getAllOnce().isNotEmpty()
}

/**
 * Navigate to a top-level surface, without saving or restoring state.
 */
private fun navigateSection(navController: NavHostController, route: String) {
    // Example: going from a deep map-viewer stack to Tools pops back to the start destination
    // without saving and pushes Tools, so the section always opens fresh.
    navController.navigate(route) {
        popUpTo(navController.graph.startDestinationId) { saveState = false }
        launchSingleTop = true
        // Together with saveState = false, this means no earlier back stack of the section is
        // brought back.
        restoreState = false
    }
}

/** Run [navigate] now, unless leaving Sync — then [SyncLeaveGuard] decides. */
private fun leaveSync(route: String?, navigate: () -> Unit) {
    // Only Sync is guarded; navigate runs only if SyncLeaveGuard calls the lambda back, and from
    // any other route it runs at once.
    if (route == BastionDestinations.Sync.route) {
        SyncLeaveGuard.leave { navigate() }
    } else {
        navigate()
    }
}

/*
 * Runs a guided tour by keeping the active step list and a cursor into it as observable state
 * flows, plus a map from element tags to on-screen bounds that callers fill in through the
 * register methods. A start call picks the steps for the tour (the enterprise tour also filters by
 * role through stepsFor), keeps the preferences it was given and sets the cursor to 0. next and
 * back move the cursor; going past the last step, or skipping, runs finish, which clears both
 * flows and, for the main tour only, records completion. finish writes through the preferences
 * stored by the last successful start, so completion can be saved only after a tour has actually
 * begun. All state lives in one object, so every observer sees the same tour.
 */
package com.quamevio.bastion.core.tutorial

import android.content.SharedPreferences
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import com.quamevio.bastion.core.enterprise.EnterpriseIdentity
import com.quamevio.bastion.core.enterprise.EnterpriseRole
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State + step data for the getting-started tour.
 *
 * Two tours, one step engine. The main tour teaches LIBRARY → MAPS → TOOLS →
 * SYNC → SETTINGS; the ENTERPRISE tour teaches one unit role's slice of Sync —
 * [who] picks which role sees which steps.
 *
 * Each step names the element to spotlight by [Step.targetTag], or none.
 * [start] / [startEnterprise] run a tour regardless of the completion flags.
 */
object TutorialController {

    /**
     * Decides both which step list begin loads and whether finish writes the completion flag.
     */
    enum class Tour { MAIN, ENTERPRISE }

    /** Which unit role sees a step. */
    enum class Who { MEMBER, LEAD, GOLD }

    /**
     * tabTag names the element that stands for the section; EVERYWHERE has none because it is not
     * tied to one tab, and ENTERPRISE shares SYNC's tag because its steps run on the sync route.
     */
    enum class Section(val label: String, val tabTag: String?) {
        LIBRARY("LIBRARY", "tab_library"),
        MAPS("MAPS", "tab_maps"),
        TOOLS("TOOLS", "tab_tools"),
        SYNC("SYNC", "tab_sync"),
        SETTINGS("SETTINGS", "settings_gear"),
        EVERYWHERE("EVERY SCREEN", null),
        ENTERPRISE("ENTERPRISE", "tab_sync"),
    }

    /**
     * One tour step. [targetTag] names the element to spotlight on the step's
     * [route], or null for none; [who] limits the step to those roles.
     */
    data class Step(
        val section: Section?,
        val route: String,
        val targetTag: String?,
        val title: String,
        val body: String,
        val who: Set<Who> = Who.entries.toSet(),
    )

    /**
     * Used for steps that team leads and gold both see but members do not.
     */
    private val leaders = setOf(Who.LEAD, Who.GOLD)

    /**
     * Every step here keeps the default who, so stepsFor returns this list unfiltered and in this
     * order. The first step has no section and no target. Steps on the same route are next to each
     * other, so stepping through changes route only at section boundaries.
     */
    val mainSteps = listOf(
        Step(null, "library", null,
            "Welcome to BASTION",
            "Your offline library, maps and tools. Nothing leaves this device unless you send it. " +
                "This tour shows each section — skip it any time; Settings → Help brings it back.",
        ),
        Step(Section.LIBRARY, "library", "tab_library",
            "Library",
            "Your books, manuals and documents — EPUB, PDF, MOBI and text — on the device and offline."),
        Step(Section.LIBRARY, "library", "library_import",
            "Add your books",
            "Import a file or a whole folder. “Link folder” reads books straight from an SD card " +
                "without copying them. The folders you bring become categories."),
        Step(Section.LIBRARY, "library", "library_search",
            "Find anything",
            "Search titles, the text inside every book, or both — PDFs included. Filter by category " +
                "with the chips, or switch views to browse your folder tree."),
        Step(Section.LIBRARY, "library", null,
            "Reading",
            "Open a book for Contents, search inside it, bookmarks, night mode and text size. " +
                "Read aloud uses the device's own offline voice. " +
                "Press and hold words to select and highlight them — in PDFs too. " +
                "Press and hold a book in the list to pin it to the Emergency screen."),
        Step(Section.MAPS, "maps", "tab_maps",
            "Maps",
            "Offline maps, waypoints and drawings — no network needed once a map is on the device."),
        Step(Section.MAPS, "maps", "maps_import",
            "Map packs",
            "Build map packs for your area at mapbuilder.example/maps and they arrive with your next sync " +
                "— or bring your own and import them here. Street maps, shaded relief, contours, and " +
                "overlays from ATAK or GIS (KML, KMZ, GeoJSON, CoT) all work."),
        Step(Section.MAPS, "map_viewer", "map_layers",
            "Layers",
            "Turn layers on and off; hold a row and drag it to set the draw order. A row's ⋮ has Go " +
                "to area, Use as base map and Lock detail, and turns an overlay into a drawing layer. " +
                "The Annotations tab holds your drawings: pins, routes, areas, freehand."),
        Step(Section.MAPS, "map_viewer", "map_zoom",
            "Zoom",
            "Drag the bar to zoom about the crosshair. The line at the top is the crosshair's " +
                "position — tap it to change the coordinate format."),
        Step(Section.MAPS, "map_viewer", "map_gps",
            "Your position",
            "Tap to show where you are: GPS only receives, and stays off until you turn it on. " +
                "Hold it to center on yourself. Press and hold the map to drop a waypoint."),
        Step(Section.MAPS, "map_viewer", "map_theme_toggle",
            "Light or dark map",
            "Switch the map between light and dark; the rest of BASTION keeps its own theme."),
        Step(Section.TOOLS, "tools", "tab_tools",
            "Tools",
            "The apps you use in the field, in one place — and BASTION's own tool modules."),
        Step(Section.TOOLS, "tools", "tools_add",
            "Your toolkit",
            "Add apps with +. Press and hold an app to pin it to Emergency or file it under a " +
                "category. Loadouts keep different sets of apps for different jobs."),
        Step(Section.TOOLS, "tools", null,
            "Tool modules",
            "Modules are add-on apps built to work with BASTION — EXCHECK is the first. Add one " +
                "like any app: the first time, BASTION lists what it asks for and you decide. " +
                "Press and hold its card for Module details."),
        Step(Section.SYNC, "sync", "tab_sync",
            "Sync",
            "Share with your server or a nearby device — only when you say so."),
        Step(Section.SYNC, "sync", "network_gate",
            "The Network Gate",
            "BASTION stays radio-dark. Nothing touches the network until you arm this gate, and it " +
                "disarms itself again by your policy."),
        Step(Section.SYNC, "sync", "gate_tune",
            "Let a sync finish in the background",
            "By default a sync runs while the Sync screen is open, and the screen stays on until " +
                "it ends; leaving the screen asks first. In Tune auto-disarm, choose " +
                "“Even in the background” to let a long sync finish with the screen off or another " +
                "app open."),
        Step(Section.SYNC, "sync", "sync_add_server",
            "Add your server",
            "Import from QR code fills in everything from your server's code: scan it with the " +
                "camera — or, on the phone showing the page, take a screenshot and use From a picture."),
        Step(Section.SYNC, "sync", "sync_now",
            "Sync Now",
            "With the gate armed, Sync Now brings what's new on your server — books, map packs, " +
                "apps and settings — and sends what you share."),
        Step(Section.SYNC, "sync", "p2p_section",
            "Peer-to-peer",
            "No server? Share straight to a nearby device over the same Wi-Fi or a hotspot: the " +
                "host picks what to share, the others pull it with a pairing code."),
        Step(Section.SETTINGS, "settings", "settings_gear",
            "Settings",
            "Theme, security and App Lock, storage, backup and help."),
        Step(Section.EVERYWHERE, "settings", "profile_switcher",
            "Profiles",
            "Tap the profile name to switch. Each profile keeps its own emergency content for a " +
                "place or a situation — your pins follow the active profile."),
        Step(Section.EVERYWHERE, "settings", "emergency_fab",
            "The Emergency button",
            "Works from anywhere — even the lock screen — and opens the pinned content of the " +
                "active profile. Press and hold to drag it; its color, and hiding it, are in Settings."),
        Step(Section.SETTINGS, "settings", "settings_help",
            "Help",
            "The Field SOP, Server & Sync Setup and this tour — and the enterprise tour when this " +
                "device is in a unit. You're set."),
    )

    /**
     * Steps without an explicit who reach every role; the rest are filtered by role. Counted: 5
     * steps are shared, members get 2 more (7 total), leads 4 more plus the leaders step (10),
     * gold 4 more plus the leaders step (10). Both "Review my team's shares" steps use the same
     * tag, but their who sets do not overlap, so a role never sees both.
     */
    val enterpriseSteps = listOf(
        Step(Section.ENTERPRISE, "sync", "sync_enterprise",
            "Your unit",
            "A unit shares by role: gold (the unit admin), team leads and members. Everything your " +
                "role can do is here on the Sync screen, under your server — this tour shows it."),
        Step(Section.ENTERPRISE, "sync", "sync_now",
            "What a sync brings",
            "The unit's gold set and your team's set. Nothing else arrives by itself: whatever is " +
                "shared below that is picked from a review list, showing what each item is and who " +
                "shared it."),
        Step(Section.ENTERPRISE, "sync", null,
            "New settings",
            "When a sync brings settings from your unit or team lead, BASTION asks “Apply now?”. " +
                "Later leaves them on a NEW SETTINGS card at the top of this screen."),
        Step(Section.ENTERPRISE, "sync", "ent_share_team",
            "Share to my team",
            "Pick books, maps, drawings or tool data for your team lead to review — the lead decides " +
                "what the whole team gets.",
            setOf(Who.MEMBER)),
        Step(Section.ENTERPRISE, "sync", "ent_review_team",
            "Review my team's shares",
            "See what your teammates shared and take what you want. It is open while your team lead " +
                "has My team auto-share on.",
            setOf(Who.MEMBER)),
        Step(Section.ENTERPRISE, "sync", "ent_review_team",
            "Review my team's shares",
            "See what your members shared and take what you want for yourself.",
            setOf(Who.LEAD)),
        Step(Section.ENTERPRISE, "sync", "ent_publish_team",
            "Publish to my team",
            "What you publish, the whole team receives on its next sync — with your team settings.",
            setOf(Who.LEAD)),
        Step(Section.ENTERPRISE, "sync", "ent_share_unit",
            "Share with unit",
            "Offer items to the other team leads and gold; they review them and choose.",
            setOf(Who.LEAD)),
        Step(Section.ENTERPRISE, "sync", "ent_review_unit",
            "Review unit's shares",
            "See what the other leads offered the unit and take what your team needs.",
            setOf(Who.LEAD)),
        Step(Section.ENTERPRISE, "sync", "ent_gold_review",
            "Review unit's shares",
            "See what the team leads offered the unit — and load a team's tool data into your own " +
                "tool to check it before you publish.",
            setOf(Who.GOLD)),
        Step(Section.ENTERPRISE, "sync", "ent_publish_gold",
            "Publish to gold",
            "What you publish, every device receives with the unit settings — and it leaves every " +
                "share it came from.",
            setOf(Who.GOLD)),
        Step(Section.ENTERPRISE, "sync", "ent_roster",
            "Unit roster",
            "Every team and device: its role, app version, last contact, and whether it has applied " +
                "the latest unit settings.",
            setOf(Who.GOLD)),
        Step(Section.ENTERPRISE, "sync", null,
            "Recall",
            "Recall, in the Library, Maps and Synced Apps, takes an item you published off the " +
                "server and off every device — at once, or as soon as the network is armed.",
            setOf(Who.GOLD)),
        Step(Section.ENTERPRISE, "sync", null,
            "Tool data",
            "A tool module's data travels with these shares: a team lead publishes the team's, gold " +
                "the unit's, and Peer-to-Peer passes it on. A “Tool updates” notice says what changed " +
                "— never the content."),
        Step(Section.ENTERPRISE, "sync", null,
            "When hosting ends",
            "For a Vendor-hosted unit, gold and team leads see here when hosting is ending. Once the " +
                "unit is read-only a sync stops at once and says why; nothing on the device is " +
                "deleted.",
            leaders),
        Step(Section.ENTERPRISE, "sync", "sync_history",
            "Sync history",
            "Every sync, share, review and recall is listed with exactly what moved, where from and " +
                "where to. That's your unit — Settings → Help → Enterprise tour brings this back."),
    )

    /**
     * Holds the filtered list for the running tour, or an empty list when idle. begin replaces it
     * whole and finish clears it.
     */
    private val _steps = MutableStateFlow<List<Step>>(emptyList())
    val steps: StateFlow<List<Step>> = _steps.asStateFlow()

    /**
     * next and back return at once while this is null, so stray calls outside a tour do nothing.
     */
    private val _stepIndex = MutableStateFlow<Int?>(null)
    /** Index into [steps], or null when idle. */
    val stepIndex: StateFlow<Int?> = _stepIndex.asStateFlow()

    /** Which tour is active (or was last active). */
    var runningTour = Tour.MAIN
        /**
         * Only begin changes this. finish leaves it as it is, which is why it still names the last
         * tour after that tour ends.
         */
        private set

    /** Live tag → on-screen bounds registry. */
    private val _targets = MutableStateFlow<Map<String, Rect>>(emptyMap())
    /**
     * Each change assigns a new map rather than mutating the old one, so collectors of the flow
     * receive every update.
     */
    val targets: StateFlow<Map<String, Rect>> = _targets.asStateFlow()

    /**
     * Written only when the main tour ends through finish, and read by maybeAutoStart.
     */
    const val KEY_DONE = "tutorial_done"
    /**
     * startEnterprise sets this to true on every call, even when the role has no steps and no tour
     * starts.
     */
    const val KEY_ENTERPRISE_OFFERED = "tutorial_enterprise_offered"

    /**
     * Set by begin for later use by finish. While it is null, finish records nothing.
     */
    private var prefs: SharedPreferences? = null

    /**
     * The role whose enterprise steps an identity sees, or null when not
     * licensed or without a team name. A team name without an admin role is a
     * member.
     */
    fun who(identity: EnterpriseIdentity, licensed: Boolean): Who? = when {
        // The licence check comes first, so an unlicensed gold admin still gets null.
        !licensed -> null
        // Gold needs no team name: a GOLD_ADMIN with a blank team name still maps to GOLD.
        identity.role == EnterpriseRole.GOLD_ADMIN -> Who.GOLD
        // A TEAM_ADMIN with a blank team name fails here and also fails the next check, so it gets
        // null. isBlank treats a name of only spaces as missing.
        identity.role == EnterpriseRole.TEAM_ADMIN && !identity.teamName.isBlank() -> Who.LEAD
        // Reached only by identities that are neither gold nor a named team admin. Any of them
        // with a team name counts as a member.
        !identity.teamName.isBlank() -> Who.MEMBER
        else -> null
    }

    /** Every step of [tour] visible to [who] — only the enterprise tour filters by role. */
    fun stepsFor(tour: Tour, who: Who?): List<Step> = when (tour) {
        Tour.MAIN -> mainSteps
        // A null role yields no steps, so begin returns and no enterprise tour starts.
        Tour.ENTERPRISE -> if (who == null) emptyList() else enterpriseSteps.filter { who in it.who }
    }

    /**
     * getOrNull returns null instead of throwing if the index is outside the list. The result is
     * also null while idle.
     */
    fun currentStep(): Step? = _stepIndex.value?.let { _steps.value.getOrNull(it) }

    /** Starts the main tour when there is no content yet and it was never finished. */
    fun maybeAutoStart(prefs: SharedPreferences, hasContent: Boolean) {
        // Both conditions must hold. Once KEY_DONE is true this never starts the tour again,
        // though an explicit start still does.
        if (!hasContent && !prefs.getBoolean(KEY_DONE, false)) start(prefs)
    }

    /**
     * The main tour is not filtered by role, so no role is passed.
     */
    fun start(prefs: SharedPreferences) = begin(prefs, Tour.MAIN, who = null)

    fun startEnterprise(prefs: SharedPreferences, who: Who?) {
        // The flag is written before begin runs, so it is set even when begin finds no steps.
        // apply saves the change without waiting for it.
        prefs.edit().putBoolean(KEY_ENTERPRISE_OFFERED, true).apply()
        begin(prefs, Tour.ENTERPRISE, who)
    }

    private fun begin(prefs: SharedPreferences, tour: Tour, who: Who?) {
        val list = stepsFor(tour, who)
        // On an empty list nothing changes: a tour already running keeps going with its own prefs
        // and runningTour.
        if (list.isEmpty()) return
        this.prefs = prefs
        this.runningTour = tour
        _steps.value = list
        // The index is set last so that when it changes from null to 0, the steps flow already
        // holds the new list and currentStep finds step 0.
        _stepIndex.value = 0
    }

    fun next() {
        val i = _stepIndex.value ?: return
        // The tour finishes on the step after the last one. With 7 steps at index 6, 6 + 1 is not
        // less than 7, so finish runs instead of moving on.
        if (i + 1 < _steps.value.size) _stepIndex.value = i + 1 else finish()
    }

    fun back() {
        val i = _stepIndex.value ?: return
        // At index 0 this does nothing; the cursor never wraps around to the last step.
        if (i > 0) _stepIndex.value = i - 1
    }

    /** Ends the tour the same way as finishing it. */
    fun skip() = finish()

    /**
     * Called from next after the last step and from skip, so both end the same way.
     */
    private fun finish() {
        // Only the main tour records completion.
        if (runningTour == Tour.MAIN) prefs?.edit()?.putBoolean(KEY_DONE, true)?.apply()
        // The index is cleared before the list, so currentStep returns null as soon as the tour
        // ends and never reads an empty list with a live index.
        _stepIndex.value = null
        _steps.value = emptyList()
    }

    // --- element registry ---

    internal fun registerTarget(tag: String, bounds: Rect) {
        // Rect compares by value, so registering the same bounds again for a tag creates no new
        // map and sends no update.
        if (_targets.value[tag] != bounds) _targets.value = _targets.value + (tag to bounds)
    }

    internal fun unregisterTarget(tag: String) {
        // Removing a tag that is not registered does nothing and sends no update.
        if (_targets.value.containsKey(tag)) _targets.value = _targets.value - tag
    }
}

// Links a composable to the tutorial state held in TutorialController: each layout pass pushes its
// bounds there, and the controller's step flows decide when it scrolls into view.
/**
 * Marks a composable as a tutorial target: its root bounds are registered with
 * [TutorialController] under [tag] (and removed again on dispose), and it is
 * scrolled into view when the current tutorial step points at [tag].
 */
fun Modifier.tutorialTarget(tag: String): Modifier = composed {
    val requester = remember { BringIntoViewRequester() }
    val stepIndex by TutorialController.stepIndex.collectAsState()
    val steps by TutorialController.steps.collectAsState()
    // True only when stepIndex is non-null, within steps, and that step's targetTag equals tag; an
    // out-of-range index yields null, which never equals a String tag.
    val current = stepIndex?.let { steps.getOrNull(it) }?.targetTag == tag

    // Keyed on tag, so a tag change disposes this effect and unregisters the tag it captured.
    DisposableEffect(tag) {
        onDispose { TutorialController.unregisterTarget(tag) }
    }

    // Restarts when current or stepIndex changes, cancelling a pending delayed scroll.
    LaunchedEffect(current, stepIndex) {
        if (current) {
            // Give the layout a moment to settle before scrolling.
            delay(150)
            runCatching { requester.bringIntoView() }
        }
    }

    // Bounds are re-registered on every global positioning, so the controller holds the latest
    // geometry.
    this
        .bringIntoViewRequester(requester)
        .onGloballyPositioned { TutorialController.registerTarget(tag, it.boundsInRoot()) }
}

package com.quamevio.bastion.core.navigation

import androidx.compose.runtime.mutableStateMapOf

/**
 * Tracks which top-level section is current and, per section, the order number of its latest
 * visit.
 */
object SectionVisits {

    /** The top-level section the route belongs to, or null if it belongs to none. */
    fun sectionOf(route: String?): String? = when {
        route == null -> null
        route == LIBRARY || route.startsWith("reader") -> LIBRARY
        route == MAPS || route == BastionDestinations.MapViewer.route -> MAPS
        route == TOOLS || route.startsWith("tools_") -> TOOLS
        route == SYNC || route.startsWith("sync_") -> SYNC
        else -> null
    }

    const val LIBRARY = "library"
    const val MAPS = "maps"
    const val TOOLS = "tools"
    const val SYNC = "sync"

    /**
     * A snapshot state map, so composables reading visit() recompose when a number changes.
     */
    private val visits = mutableStateMapOf<String, Long>()
    private var current: String? = null
    private var count = 0L

    /** Entering another section records a new visit; routes inside the current section change nothing. */
    fun arrived(route: String?) {
        val section = sectionOf(route) ?: return
        if (section == current) return
        current = section
        // Pre-increment gives the first visit 1, leaving 0 for never visited; library, maps, then
        // library again leaves library at 3 and maps at 2.
        visits[section] = ++count
    }

    /** Forgets the current section, so returning to it counts as a new visit. */
    fun leftApp(section: String) {
        // Leaving a section that is no longer current changes nothing.
        if (current == section) current = null
    }

    /** Order number of the latest visit to the section, or 0 if it was never visited. */
    fun visit(section: String): Long = visits[section] ?: 0L
}

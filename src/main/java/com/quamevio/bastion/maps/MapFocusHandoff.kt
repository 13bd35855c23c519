/*
 * Keeps each kind of request under its own preference key, so a waypoint, an annotation, a layer
 * and a package request can all be pending together. Each consume call reads its key, removes it
 * and returns the id.
 */
package com.quamevio.bastion.maps

import android.content.SharedPreferences

/**
 * One-shot map focus requests kept in preferences: a caller stores the id of a
 * waypoint, annotation, layer or map package, and the map consumes it once.
 */
object MapFocusHandoff {
    private const val KEY_WAYPOINT = "map_focus_waypoint_id"
    private const val KEY_ANNOTATION = "map_focus_annotation_id"
    private const val KEY_LAYER = "map_focus_layer_id"
    private const val KEY_PACKAGE = "map_focus_package_id"

    /**
     * apply() commits the edit asynchronously; a second request before a consume overwrites the
     * first, so only the latest id of each kind is kept.
     */
    fun requestWaypoint(prefs: SharedPreferences, id: String) =
        prefs.edit().putString(KEY_WAYPOINT, id).apply()

    fun consumeWaypoint(prefs: SharedPreferences): String? {
        // Returns null when nothing is pending. The key is removed before returning, so a repeated
        // call yields null until the next request.
        val id = prefs.getString(KEY_WAYPOINT, null) ?: return null
        prefs.edit().remove(KEY_WAYPOINT).apply()
        return id
    }

    fun requestAnnotation(prefs: SharedPreferences, id: String) =
        prefs.edit().putString(KEY_ANNOTATION, id).apply()

    fun consumeAnnotation(prefs: SharedPreferences): String? {
        val id = prefs.getString(KEY_ANNOTATION, null) ?: return null
        prefs.edit().remove(KEY_ANNOTATION).apply()
        return id
    }

    fun requestLayer(prefs: SharedPreferences, id: String) =
        prefs.edit().putString(KEY_LAYER, id).apply()

    fun consumeLayer(prefs: SharedPreferences): String? {
        val id = prefs.getString(KEY_LAYER, null) ?: return null
        prefs.edit().remove(KEY_LAYER).apply()
        return id
    }

    fun requestPackage(prefs: SharedPreferences, id: String) =
        prefs.edit().putString(KEY_PACKAGE, id).apply()

    fun consumePackage(prefs: SharedPreferences): String? {
        val id = prefs.getString(KEY_PACKAGE, null) ?: return null
        prefs.edit().remove(KEY_PACKAGE).apply()
        return id
    }
}

/*
 * Defines every app screen route as a singleton inside one sealed class, so each destination
 * carries a fixed route string. Parameterised destinations keep a pattern with brace placeholders
 * in route and add a route() builder that fills in real values. Each builder's output must keep
 * the same path shape as its pattern, so edit both together.
 */
package com.quamevio.bastion.core.navigation

import android.net.Uri

// ── Destinations ──────────────────────────────────────────────────────────────

sealed class BastionDestinations(val route: String) {

    data object Library : BastionDestinations("library")
    data object Maps     : BastionDestinations("maps")
    data object Tools    : BastionDestinations("tools")
    data object Settings : BastionDestinations("settings")

    data object Sync : BastionDestinations("sync")
    data object SyncBackup : BastionDestinations("sync_backup")
    data object MapViewer : BastionDestinations("map_viewer")
    data object ToolsAppPicker : BastionDestinations("tools_app_picker")
    data object Emergency : BastionDestinations("emergency")
    data object EnterpriseOptions : BastionDestinations("enterprise_options")
    data object SyncWifiDirect : BastionDestinations("sync_wifi_direct")
    data object ServerSetupHelp : BastionDestinations("server_setup_help")

    data object Reader : BastionDestinations("reader/{docId}?find={find}") {
        fun route(docId: String, find: String? = null): String {
            // Find is appended only when it is non-blank, and it is URI-encoded. For example,
            // route("d1", "a b") gives "reader/d1?find=a%20b", while route("d1", " ") gives
            // "reader/d1".
            val query = find
                ?.takeIf { it.isNotBlank() }
                ?.let { "?find=${Uri.encode(it)}" }
                .orEmpty()
            return "$BASE/$docId$query"
        }
        /**
         * BASE must stay equal to the "reader" prefix of the pattern above.
         */
        const val BASE = "reader"
    }

    // ── Sync sub-routes ──────────────────────────────────────────────────────
    data object SyncHistoryDetail : BastionDestinations("sync_history/{entryId}") {
        fun route(entryId: String) = "sync_history/$entryId"
    }
    data object SyncServerProfile : BastionDestinations("sync_server_profile/{profileId}") {
        fun route(profileId: String) = "sync_server_profile/$profileId"
        /**
         * NEW is a reserved profileId, and route(NEW) yields "sync_server_profile/new".
         */
        const val NEW = "new"
    }

    data object ProfileDetail : BastionDestinations("profile_detail/{profileId}") {
        fun route(profileId: String) = "profile_detail/$profileId"
        const val NEW = "new"
    }
    data object FieldSop : BastionDestinations("field_sop")

    // ── Tools sub-routes ─────────────────────────────────────────────────────
    data object ToolsPanel : BastionDestinations("tools_panel/{packageName}") {
        fun route(packageName: String) = "tools_panel/$packageName"
    }

    data object ToolsModuleDetails : BastionDestinations("tools_module/{packageName}") {
        fun route(packageName: String) = "tools_module/$packageName"
    }

    data object ToolsLoadoutEditor : BastionDestinations("tools_loadout_editor?loadoutId={loadoutId}") {
        /**
         * A null loadoutId drops the query entirely, giving "tools_loadout_editor". For example,
         * route("x") gives "tools_loadout_editor?loadoutId=x".
         */
        fun route(loadoutId: String? = null): String =
            loadoutId
                ?.let { "tools_loadout_editor?loadoutId=$it" }
                ?: "tools_loadout_editor"
    }

}

package com.quamevio.bastion.contract

/** The Bastion module contract: shared wire values for the host and its modules. */
public object BastionContract {

    /** The contract revision. */
    public const val CONTRACT_VERSION: Int = 1

    /**
     * The function level of the contract. Compare against it with [ContractVersions.levelSatisfied]; it is distinct from
     * [CONTRACT_VERSION] and from the genuine-host check in [SigningCerts].
     */
    public const val CONTRACT_LEVEL: Int = 2

    /** Intent action on which the host answers a module. */
    public const val ACTION_HOST_SERVICE: String = "com.quamevio.bastion.host.SERVICE"

    /** Intent action on which a module answers the host. */
    public const val ACTION_MODULE_SERVICE: String = "com.quamevio.bastion.module.SERVICE"

    /** Intent action that opens a module's panel ([KEY_PANEL_ID]). */
    public const val ACTION_MODULE_OPEN: String = "com.quamevio.bastion.module.OPEN"

    /** The host's package; its signer is checked against [PTG_RELEASE_CERT_SHA256]. */
    public const val HOST_PACKAGE: String = "com.quamevio.bastion"

    /**
     * The release signing-cert SHA-256 (lower-case hex) of [HOST_PACKAGE]. Compared against the digests of
     * `PackageInfo.signingInfo.apkContentsSigners`.
     */
    public const val PTG_RELEASE_CERT_SHA256: String =
        "ba7e4a378fb071f29f72b58ee9c7bf35a2900acabf7b2d73630efa3b410671c4"

    // ── Capability tokens. ──
    public const val CAP_VIEWS: String = "views"
    /**
     * Tokens are matched as exact strings, and the value, not the constant's name, is what crosses
     * process boundaries.
     */
    public const val CAP_LINKS: String = "links"
    public const val CAP_IDENTITY: String = "identity"
    public const val CAP_SHARE: String = "share"
    public const val CAP_PANEL: String = "panel"

    // ── Module manifest metadata keys (<meta-data> on the module). ──
    public const val META_MODULE_ID: String = "bastion.module.id"
    /**
     * The manifest meta-data names carry a bastion.module. prefix, while KEY_CONTRACT_MIN and
     * KEY_CONTRACT_MAX are bare.
     */
    public const val META_CONTRACT_MIN: String = "bastion.module.contractMin"
    public const val META_CONTRACT_MAX: String = "bastion.module.contractMax"
    public const val META_PUBLISHES: String = "bastion.module.publishes"

    /** Module manifest metadata: the record kinds this module wants, as opposed to [META_PUBLISHES]. */
    public const val META_WANTS: String = "bastion.module.wants"

    // ── Record kind tokens. ──
    public const val KIND_TOOL: String = "tool"
    public const val KIND_WAYPOINT: String = "waypoint"
    public const val KIND_DOCUMENT: String = "document"

    // ── Intent `purpose` tokens. ──
    public const val PURPOSE_PEER: String = "peer"
    public const val PURPOSE_PUBLISH: String = "publish"

    // Record extras key for the display id. Modules send [KEY_DATA_ID].
    public const val KEY_DISPLAY_ID: String = "displayId"

    // ── Intent-extra keys. ──
    public const val KEY_MODULE_ID: String = "moduleId"
    /**
     * Every constant here is a const val, inlined into callers at compile time, so changing a
     * value breaks modules or hosts built against the old one.
     */
    public const val KEY_MODULE_VERSION: String = "moduleVersion"
    public const val KEY_CAPABILITIES: String = "capabilities"
    public const val KEY_PUBLISHES: String = "publishes"
    public const val KEY_WANTS: String = "wants"
    public const val KEY_PURPOSE: String = "purpose"
    public const val KEY_TEAM: String = "team"
    public const val KEY_DATA_ID: String = "dataId"
    public const val KEY_RECORD_ID: String = "recordId"
    public const val KEY_PANEL_ID: String = "panelId"
    public const val KEY_INPUT_TRANSFER_TOKEN: String = "inputTransferToken"
    /**
     * This carries CONTRACT_VERSION, the revision, not the level sent under KEY_CONTRACT_LEVEL.
     */
    public const val KEY_CONTRACT_VERSION: String = "contractVersion"
    /** Carries [CONTRACT_LEVEL]; distinct from [KEY_HOST_TOKEN]. */
    public const val KEY_CONTRACT_LEVEL: String = "contractLevel"
    public const val KEY_HOST_TOKEN: String = "hostToken"
    public const val KEY_HOST_VERSION_CODE: String = "hostVersionCode"
    public const val KEY_HOST_VERSION_NAME: String = "hostVersionName"
    public const val KEY_CONTRACT_MIN: String = "contractMin"
    public const val KEY_CONTRACT_MAX: String = "contractMax"
    public const val KEY_SCHEMA_VERSION: String = "schemaVersion"
    public const val KEY_TARGET_APP: String = "targetApp"

    // ── Result and event extra keys. ──
    public const val KEY_RESULT: String = "result"
    public const val KEY_EVENT: String = "event"
    public const val KEY_REASON: String = "reason"
    public const val KEY_ITEM_IDS: String = "itemIds"
    public const val KEY_ITEMS: String = "items"
    public const val KEY_REFS: String = "refs"
    public const val KEY_COUNT: String = "count"
    public const val KEY_ACCEPTED: String = "accepted"
    public const val KEY_ACTIVE: String = "active"
    public const val KEY_EXISTS: String = "exists"
    public const val KEY_ADDED: String = "added"
    public const val KEY_CHANGED: String = "changed"
    /**
     * This is the same string as RESULT_UNCHANGED, but this one is an extras key and that one a
     * KEY_RESULT value.
     */
    public const val KEY_UNCHANGED: String = "unchanged"
    public const val KEY_CONFLICTS: String = "conflicts"
    public const val KEY_SURFACE_PACKAGE: String = "surfacePackage"
    public const val KEY_WIDTH: String = "width"
    public const val KEY_HEIGHT: String = "height"

    // ── Host events delivered over [ACTION_MODULE_SERVICE]. [KEY_EVENT] carries one. ──
    public const val EVENT_UNLOCKED: String = "unlocked"
    public const val EVENT_LOCKED: String = "locked"
    public const val EVENT_DATA_WITHDRAWN: String = "data_withdrawn"
    public const val EVENT_ROLE_CHANGED: String = "role_changed"
    public const val EVENT_ACCESS_CHANGED: String = "access_changed"
    public const val EVENT_LINK_REMOVED: String = "link_removed"
    /**
     * KEY_REMOVED and REASON_REMOVED share the string "removed", as EVENT_LOCKED and KEY_LOCKED
     * share "locked"; one is a key and the other a value, so compare each only in its own place.
     */
    public const val KEY_REMOVED: String = "removed"
    public const val REASON_REMOVED: String = "removed"
    public const val REASON_RECALLED: String = "recalled"

    // ── Record keys. ──
    public const val KEY_ID: String = "id"
    /**
     * KEY_ID is the plain record key, distinct from KEY_DATA_ID and KEY_RECORD_ID.
     */
    public const val KEY_KIND: String = "kind"
    public const val KEY_TITLE: String = "title"
    public const val KEY_NAME: String = "name"
    public const val KEY_STATUS: String = "status"
    public const val KEY_HANDLED: String = "handled"
    public const val KEY_SOURCE: String = "source"
    public const val KEY_AT: String = "at"
    public const val KEY_DETAIL: String = "detail"
    public const val KEY_MESSAGE: String = "message"
    public const val KEY_SHAREABILITY: String = "shareability"

    /** [KEY_SHAREABILITY] values: how far a record may be shared. */
    public const val SHAREABILITY_TEAM: String = "TEAM_SHAREABLE"
    /**
     * Shareability values are upper-case, unlike most tokens here, so match them exactly.
     */
    public const val SHAREABILITY_P2P_OPT_IN: String = "P2P_OPT_IN"
    public const val SHAREABILITY_PERSONAL_ONLY: String = "PERSONAL_ONLY"

    /** Trust lane value ids. */
    public const val LANE_TEAM: String = "team"
    /**
     * LANE_TEAM and LANE_PEER equal KEY_TEAM and PURPOSE_PEER, while LANE_GOLD differs from
     * ROLE_GOLD only in case; string matching is case-sensitive, so a lane never equals a role.
     */
    public const val LANE_PEER: String = "peer"
    public const val LANE_GOLD: String = "gold"
    public const val LANE_SERVER: String = "server"

    // ── Identity keys. ──
    public const val KEY_LOCKED: String = "locked"
    public const val KEY_CALLSIGN: String = "callsign"
    public const val KEY_ROLE: String = "role"
    public const val KEY_LANE: String = "lane"
    public const val KEY_GRANTED: String = "granted"
    public const val KEY_EDIT_ROLES: String = "editRoles"

    /** Identity `role` values. */
    public const val ROLE_MEMBER: String = "MEMBER"
    /**
     * Role values are upper-case, like the shareability values.
     */
    public const val ROLE_LEAD: String = "LEAD"
    public const val ROLE_GOLD: String = "GOLD"
    public const val ROLE_STANDALONE: String = "STANDALONE"

    /** Theme palette key (`primary`,`onPrimary`,`background`,`onBackground`,
     * `surface`,`onSurface`,`surfaceVariant`,`onSurfaceVariant`,`error`,`outline`) + [KEY_DARK]. */
    public const val THEME_PRIMARY: String = "primary"

    /** Palette key. */
    public const val THEME_ON_PRIMARY: String = "onPrimary"

    /** Palette key. */
    public const val THEME_BACKGROUND: String = "background"

    /** Palette key. */
    public const val THEME_ON_BACKGROUND: String = "onBackground"

    /** Palette key. */
    public const val THEME_SURFACE: String = "surface"

    /** Palette key. */
    public const val THEME_ON_SURFACE: String = "onSurface"

    /** Palette key. */
    public const val THEME_SURFACE_VARIANT: String = "surfaceVariant"

    /** Palette key. */
    public const val THEME_ON_SURFACE_VARIANT: String = "onSurfaceVariant"

    /** Palette key. */
    public const val THEME_ERROR: String = "error"

    /** Palette key. */
    public const val THEME_OUTLINE: String = "outline"

    /** Theme flag: the host is in dark mode. */
    public const val KEY_DARK: String = "dark"

    // ── [ACTION_MODULE_OPEN] launch extras. ──
    public const val KEY_LAUNCH: String = "launch"

    // ── Launch-slot extras. ──
    public const val SLOT_MAIN: String = "main"
    /**
     * SLOT_MAIN is a value for KEY_SLOT, declared before it.
     */
    public const val KEY_SLOT: String = "slot"

    // ── [KEY_IMPORT_MODE] values. ──
    public const val KEY_IMPORT_MODE: String = "importMode"
    public const val IMPORT_REPLACE: String = "replace"
    public const val IMPORT_MERGE: String = "merge"

    // ── [KEY_MODE] values. ──
    public const val KEY_MODE: String = "mode"
    public const val MODE_ENTERPRISE: String = "enterprise"
    public const val MODE_STANDALONE: String = "standalone"

    /** [KEY_RESULT] token for a launch-slot hand-off. */
    public const val RESULT_HANDED_OFF: String = "handed_off"

    /** [KEY_RESULT] token for an operation that changed nothing. */
    public const val RESULT_UNCHANGED: String = "unchanged"

    /** [KEY_RESULT] token for a remove decision. */
    public const val RESULT_REMOVE: String = "remove"

    /** [KEY_RESULT] token for a held request. */
    public const val RESULT_HELD: String = "held"

    // ── Status codes. ──
    public const val STATUS_OK: Int = 0

    /** Status code: the vault is locked. */
    public const val STATUS_LOCKED: Int = 1

    /** Status code: the request was not accepted. */
    public const val STATUS_NOT_ACCEPTED: Int = 2

    /** Status code: the needed capability was not granted. */
    public const val STATUS_NOT_GRANTED: Int = 3
    /**
     * Status codes run 0 to 9 without gaps, some declared further down, so a new code needs an
     * unused number.
     */
    public const val STATUS_REFUSED: Int = 4
    public const val STATUS_UNSUPPORTED: Int = 5

    /** Status code: the request was invalid. */
    public const val STATUS_BAD_REQUEST: Int = 6
    /**
     * This is an Int code, unlike the string token RESULT_CANCELLED below.
     */
    public const val STATUS_CANCELLED: Int = 7

    /** [KEY_RESULT] token for an opened view. */
    public const val RESULT_OPENED: String = "opened"

    /** [KEY_RESULT] token for an operation that was cancelled. */
    public const val RESULT_CANCELLED: String = "cancelled"
    /**
     * It continues the status sequence after STATUS_CANCELLED (7).
     */
    public const val STATUS_NOT_FOUND: Int = 8

    /** Status code: runtime failure. */
    public const val STATUS_ERROR: Int = 9

    /** [KEY_RESULT] token meaning the module applied the change. */
    public const val RESULT_APPLIED: String = "applied"

    /** [KEY_RESULT] token for a keep decision. */
    public const val RESULT_KEEP: String = "keep"
}

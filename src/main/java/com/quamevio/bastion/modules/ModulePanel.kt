package com.quamevio.bastion.modules

/**
 * The rules of the embedded module panel: who gets one, which start handles a panel may fire,
 * what the back key does, and the lines the person reads when a panel cannot be shown.
 */
object ModulePanel {

    /** What the host reads off a module's PendingIntent before it starts it from the panel. */
    data class Handle(val creatorUid: Int, val isActivity: Boolean)

    /** What a back press does. */
    enum class Back { CLOSE_KEYBOARD, STAY, ASK_MODULE, LEAVE }

    /**
     * A handle may be started from the panel only when it opens an activity and was made by the
     * calling module itself, never by the host, so a module cannot borrow the host's identity.
     */
    fun mayStart(handle: Handle?, uid: Int, hostUid: Int): Boolean =
        handle != null && handle.isActivity && handle.creatorUid == uid && handle.creatorUid != hostUid

    /**
     * Whether a module is shown as a panel: a PTG module that needs no warning, let in, granted
     * `panel`, on Android 14 or later. Anything else opens as its own app.
     */
    fun used(standing: ModuleStanding?, armed: Boolean, runtime: Set<String>, sdk: Int): Boolean =
        standing is ModuleStanding.Allowed &&
            standing.signer == ModuleSigner.PTG &&
            !standing.needsWarning &&
            armed &&
            "panel" in runtime &&
            sdk >= 34

    /** Back on BASTION's own screen: the keyboard goes first, then a showing module is asked. */
    fun onHostBack(keyboardUp: Boolean, showing: Boolean): Back = when {
        keyboardUp -> Back.CLOSE_KEYBOARD
        showing -> Back.ASK_MODULE
        else -> Back.LEAVE
    }

    /** The module's answer to a back request: handled keeps the panel, anything else leaves. */
    fun afterModuleAnswer(handled: Boolean?): Back = if (handled == true) Back.STAY else Back.LEAVE

    /** A back the module reports itself; it counts only while its panel is the one showing. */
    fun onModuleBack(keyboardUp: Boolean, showingThis: Boolean): Back = when {
        !showingThis -> Back.STAY
        keyboardUp -> Back.CLOSE_KEYBOARD
        else -> Back.LEAVE
    }

    /** Shown when a panel could not be attached and the module opened as its own app instead. */
    fun fallbackLine(label: String): String =
        "$label could not be shown inside BASTION, so it opened as its own app."

    /** Shown on a stopped panel. */
    fun stoppedLine(label: String, notAnswering: Boolean): String =
        if (notAnswering) "$label stopped answering." else "$label stopped."
}

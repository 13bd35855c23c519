package com.quamevio.bastion.modules

/**
 * The panel session as a pure state machine.
 *
 * Three things drive it: user actions ([enter], [leave], [retry]), device facts (the
 * activity reporting what happened), and timers. What it asks back it names through
 * [Device]. States and attempts guard every answer, so a late timer or a stale
 * callback is ignored rather than believed.
 */
class ModulePanelMachine(private val device: Device) {

    /** Where the panel session for one module package stands. */
    sealed interface State {
        val packageName: String?

        data object Idle : State {
            override val packageName: String? = null
        }

        /** The screen is being recreated; the binding is kept for a short while in case it comes back. */
        data class Parked(override val packageName: String) : State

        /** A panel is being decided on, bound to, or created for this attempt. */
        data class Attaching(override val packageName: String, val attempt: Int) : State

        /** The panel with [panelId] is on screen. */
        data class Showing(
            override val packageName: String,
            val attempt: Int,
            val panelId: String,
        ) : State

        /** The panel stopped; [notAnswering] when it stopped because it did not answer in time. */
        data class Stopped(
            override val packageName: String,
            val notAnswering: Boolean,
        ) : State
    }

    /** Why the screen was left. */
    enum class Left { BACK, FALLBACK, OWN_APP, UNAVAILABLE }

    /** The timers the machine owns. */
    enum class Timer { ATTACH, RESIZE, BACK, PARK }

    /** The host's answer to a panel creation; a status other than 0 means failure. */
    class Created(val status: Int, val panelId: String?, val surface: Any?)

    /**
     * What the machine is allowed to ask of the outside world. Answers come back as
     * calls on the machine.
     */
    interface Device {
        /** Open the session for [packageName]. */
        fun openSession(packageName: String)

        /** Ask whether [packageName] provides a panel; the answer arrives as [decided]. */
        fun decide(attempt: Int, packageName: String)

        /** Bind to [packageName]; false if binding failed. */
        fun bind(binding: Int, packageName: String): Boolean

        /**
         * Called only while bound, when the session is torn down.
         */
        fun unbind()

        /** Create a panel at [size]; the outcome arrives as [created]. */
        fun createPanel(attempt: Int, size: Size)

        /** Resize a live panel to [size]; its outcome arrives as [resized]. */
        fun resizePanel(attempt: Int, panelId: String, size: Size)

        /** Release the panel with [panelId]. */
        fun releasePanel(panelId: String)

        /** Show [surface]; false if it could not be attached. */
        fun attach(surface: Any): Boolean

        /** Release a surface the machine held. */
        fun discard(surface: Any)

        /** Ask the module to handle back for [panelId]; the answer arrives as [backAnswered]. */
        fun askBack(attempt: Int, panelId: String)

        fun closeKeyboard()

        /**
         * Leave the screen for [why]. Takes the [packageName] being left, because by
         * now the machine has already moved to idle.
         */
        fun leave(why: Left, packageName: String)

        /**
         * The machine compares this attempt with the one handed back to timedOut.
         */
        fun startTimer(timer: Timer, attempt: Int, delayMs: Long)

        /**
         * May be called for a timer that is not running.
         */
        fun cancelTimer(timer: Timer)

        /** The state changed, or one of the screen flags moved. */
        fun changed(state: State)

        /**
         * Whether [packageName]'s session is on screen.
         *
         * Fires only when the answer moves; the package told before is told false first.
         */
        fun onScreen(packageName: String, onScreen: Boolean)
    }

    /** Panel size. */
    data class Size(val width: Int, val height: Int)

    var state: State = State.Idle
        private set

    // What was last reported through onScreen, and the screen flags it is derived from.
    private var toldOnScreen: String? = null
    private var entered = false
    private var started = false
    private var resumed = false

    private var bound = false
    private var connected = false
    private var sessionOpen = false
    /**
     * Bumped for every new attempt; answers and timers carrying an older one are ignored.
     */
    private var attempt = 0
    private var binding = 0
    private var size: Size? = null
    private var toldSize: Size? = null

    /** The attached surface; discarded when the panel is taken off. */
    private var surface: Any? = null
    /**
     * Resize requests sent and not yet answered.
     */
    private var resizesOut = 0
    private var backPending = false

    // Where an attaching session is: deciding, waiting for a connection and a size, or creating.
    private var phase = Phase.DECIDING

    /** The package whose panel is showing while our screen is resumed, or nothing. */
    val showing: String?
        get() = state.let { if (it is State.Showing && resumed) it.packageName else null }

    /**
     * Our screen was entered for [packageName].
     *
     * A parked session for the same package is picked up again; otherwise a fresh
     * attempt begins.
     */
    fun enter(packageName: String) {
        val now = state
        // Entering again for the package already attaching or showing changes nothing; going on
        // would bump the attempt and drop the answers still in flight.
        if (entered && now.packageName == packageName &&
            (now is State.Attaching || now is State.Showing)
        ) {
            return
        }
        device.cancelTimer(Timer.PARK)
        // Parking kept the binding, connection and open session, but takeOff cleared the size, so
        // the panel is created again only once the next frame arrives.
        if (now is State.Parked && now.packageName == packageName && bound) {
            // Reuse the kept binding; a new attempt makes older answers stale.
            entered = true
            attempt++
            phase = Phase.WAITING
            device.startTimer(Timer.ATTACH, attempt, ATTACH_TIMEOUT_MS)
            set(State.Attaching(packageName, attempt))
            return
        }
        if (now is State.Stopped && now.packageName == packageName) {
            // A stopped panel stays stopped until the user asks to retry.
            entered = true
            return
        }
        // This runs while the old state is still current, so takeOff can release the panel it was
        // showing.
        tearDown()
        entered = true
        started = false
        resumed = false
        begin(packageName)
    }

    /**
     * Our screen was left.
     *
     * When it is only being recreated, a bound session is parked (or a stopped one
     * kept) until [PARK_TIMEOUT_MS] runs out; otherwise everything is torn down.
     */
    fun leave(packageName: String, recreating: Boolean) {
        val now = state
        // A leave for any other package is ignored, so a screen that goes away after another one
        // was entered cannot end the newer session.
        if (now.packageName != packageName) return
        entered = false
        resumed = false
        if (recreating && bound && (now is State.Attaching || now is State.Showing)) {
            cancelTimers()
            takeOff(now)
            set(State.Parked(packageName))
            // The park timer ends both the kept binding and the session if the screen does not
            // come back.
            device.startTimer(Timer.PARK, attempt, PARK_TIMEOUT_MS)
            return
        }
        if (recreating && now is State.Stopped) {
            started = false
            // A stopped stretch survives much like a parked one; give up once the timer runs out.
            device.startTimer(Timer.PARK, attempt, PARK_TIMEOUT_MS)
            return
        }
        started = false
        tearDown()
        set(State.Idle)
    }

    /** Our screen was started or stopped; stopping also clears resumed. */
    fun screenStarted(packageName: String, started: Boolean) {
        if (state.packageName != packageName || !entered) return
        this.started = started
        // A stopped screen cannot be resumed.
        if (!started) resumed = false
        syncOnScreen()
        device.changed(state)
    }

    /** Our screen was resumed or paused; this only affects [showing]. */
    fun screenResumed(packageName: String, resumed: Boolean) {
        if (state.packageName != packageName || !entered) return
        this.resumed = resumed
        device.changed(state)
    }

    /**
     * The host's surface has a size. A panel waits for this, then gets one created at
     * it; a showing panel is resized to it.
     */
    fun frame(size: Size) {
        // A zero or negative size is ignored, so creation waits for a real size.
        if (size.width <= 0 || size.height <= 0) return
        this.size = size
        val now = state
        when {
            now is State.Attaching -> maybeCreate()
            // Only sizes that differ from the last one sent are passed on, so repeated frames of
            // one size send no resize.
            now is State.Showing && size != toldSize -> resize(now)
        }
    }

    /** The device was locked: everything is torn down. */
    fun locked() {
        if (state == State.Idle) return
        entered = false
        started = false
        resumed = false
        tearDown()
        set(State.Idle)
    }

    /** The module answered whether its app provides a panel. */
    fun decided(attempt: Int, usePanel: Boolean) {
        val now = state as? State.Attaching ?: return
        // Answers for an older attempt, or arriving outside the deciding phase, are ignored.
        if (now.attempt != attempt || phase != Phase.DECIDING) return
        if (!usePanel) {
            leaveScreen(Left.UNAVAILABLE)
            return
        }
        device.openSession(now.packageName)
        sessionOpen = true
        // The session being open is one of the conditions for being on screen, so this is reported
        // again here.
        syncOnScreen()
        // The whole attach has to finish before this runs out.
        device.startTimer(Timer.ATTACH, attempt, ATTACH_TIMEOUT_MS)
        // Each bind gets a new number; connected and lost calls carrying an older one are ignored.
        binding++
        connected = false
        if (!device.bind(binding, now.packageName)) {
            // Binding failed: fall back to the module's own app.
            leaveScreen(Left.FALLBACK)
            return
        }
        bound = true
        phase = Phase.WAITING
        maybeCreate()
    }

    fun connected(binding: Int) {
        // Calls for an older binding, or after unbinding, are ignored.
        if (!bound || binding != this.binding) return
        connected = true
        maybeCreate()
    }

    /**
     * The binding to the module was lost.
     *
     * A showing panel stops, an attaching one falls back to the module's own app, and
     * anything else is torn down.
     */
    fun lost(binding: Int) {
        if (!bound || binding != this.binding) return
        connected = false
        val now = state
        when (now) {
            is State.Showing -> stop(now, notAnswering = false)
            is State.Attaching -> leaveScreen(Left.FALLBACK)
            else -> {
                tearDown()
                set(State.Idle)
            }
        }
    }

    /**
     * The host answered the panel creation.
     *
     * Anything but status 0 with a surface and a valid panel id falls back to the
     * module's own app. A surface that cannot be attached sends the machine back to
     * waiting for a frame.
     */
    fun created(attempt: Int, created: Created): Boolean {
        val now = state as? State.Attaching ?: return false
        // A stale or unexpected answer returns false and changes nothing.
        if (now.attempt != attempt || phase != Phase.CREATING) return false
        val handed = created.surface
        val id = created.panelId
        if (created.status != 0 || handed == null || !validId(id)) {
            leaveScreen(Left.FALLBACK)
            return false
        }
        if (!device.attach(handed)) {
            // Nothing showed; create again once the next frame brings a size.
            phase = Phase.WAITING
            size = null
            return false
        }
        // The attach timer is cancelled only once a surface is actually on screen.
        device.cancelTimer(Timer.ATTACH)
        surface = handed
        // validId already ruled out a null id.
        val showing = State.Showing(now.packageName, attempt, id!!)
        set(showing)
        // The size may have changed while the panel was being created.
        size?.let { if (it != toldSize) resize(showing) }
        return true
    }

    fun resized(attempt: Int, ok: Boolean) {
        val now = state as? State.Showing ?: return
        if (now.attempt != attempt) return
        // The count never drops below zero, and the resize timer is cancelled only once every
        // resize sent has been answered.
        if (resizesOut > 0) resizesOut--
        if (resizesOut == 0) device.cancelTimer(Timer.RESIZE)
        // A failed resize stops the panel.
        if (!ok) stop(now, notAnswering = false)
    }

    fun timedOut(timer: Timer, attempt: Int) {
        when (timer) {
            // Each timer counts only for the attempt that started it; a late one from an earlier
            // attempt does nothing.
            Timer.ATTACH -> (state as? State.Attaching)?.takeIf { it.attempt == attempt }
                ?.let { leaveScreen(Left.FALLBACK) }
            Timer.RESIZE -> (state as? State.Showing)?.takeIf { it.attempt == attempt }
                ?.let { stop(it, notAnswering = true) }
            Timer.BACK -> if (backPending) {
                (state as? State.Showing)?.takeIf { it.attempt == attempt }?.let {
                    backPending = false
                    leaveScreen(Left.BACK)
                }
            }
            // The return did not come: do not keep the session and the panel alive for a
            // screen nobody returns to.
            Timer.PARK -> {
                val now = state
                // The park timer ignores its attempt and goes by state; a stopped session whose
                // screen was entered again is kept.
                if (now is State.Parked || (now is State.Stopped && !entered)) {
                    tearDown()
                    set(State.Idle)
                }
            }
        }
    }

    /** The back key on our own screen. */
    fun hostBack(keyboardUp: Boolean) {
        val now = state
        when (ModulePanel.onHostBack(keyboardUp, now is State.Showing)) {
            ModulePanel.Back.CLOSE_KEYBOARD -> device.closeKeyboard()
            ModulePanel.Back.STAY -> Unit
            ModulePanel.Back.ASK_MODULE -> {
                val showing = now as State.Showing
                // Only one back request is out at a time; further presses are ignored until it is
                // answered or times out.
                if (backPending) return
                backPending = true
                device.askBack(showing.attempt, showing.panelId)
                // If the module does not answer in time, the screen is left.
                device.startTimer(Timer.BACK, showing.attempt, BACK_TIMEOUT_MS)
            }
            ModulePanel.Back.LEAVE -> leaveScreen(Left.BACK)
        }
    }

    /** The module's answer to a back request. */
    fun backAnswered(attempt: Int, handled: Boolean?) {
        val now = state as? State.Showing ?: return
        if (now.attempt != attempt || !backPending) return
        backPending = false
        device.cancelTimer(Timer.BACK)
        if (ModulePanel.afterModuleAnswer(handled) == ModulePanel.Back.LEAVE) leaveScreen(Left.BACK)
    }

    /** A back reported by the module for [packageName]. */
    fun moduleBack(packageName: String, keyboardUp: Boolean) {
        // This goes by showing, so a module back counts only while our screen is resumed.
        when (ModulePanel.onModuleBack(keyboardUp, showing == packageName)) {
            ModulePanel.Back.CLOSE_KEYBOARD -> device.closeKeyboard()
            ModulePanel.Back.LEAVE -> leaveScreen(Left.BACK)
            else -> Unit
        }
    }

    /** The user asked to try again after the panel stopped. */
    fun retry() {
        val now = state as? State.Stopped ?: return
        // stop already tore everything down, so a new attempt can start at once.
        begin(now.packageName)
    }

    /** The user chose the module's own app after the panel stopped. */
    fun openOwnApp() {
        if (state !is State.Stopped) return
        leaveScreen(Left.OWN_APP)
    }

    private fun begin(packageName: String) {
        attempt++
        phase = Phase.DECIDING
        set(State.Attaching(packageName, attempt))
        device.decide(attempt, packageName)
    }

    private fun maybeCreate() {
        val now = state as? State.Attaching ?: return
        val wanted = size ?: return
        if (phase != Phase.WAITING || !connected) return
        phase = Phase.CREATING
        toldSize = wanted
        device.createPanel(now.attempt, wanted)
    }

    private fun resize(now: State.Showing) {
        val wanted = size ?: return
        toldSize = wanted
        resizesOut++
        device.resizePanel(now.attempt, now.panelId, wanted)
        device.startTimer(Timer.RESIZE, now.attempt, RESIZE_TIMEOUT_MS)
    }

    private fun stop(now: State.Showing, notAnswering: Boolean) {
        tearDown()
        set(State.Stopped(now.packageName, notAnswering))
    }

    /** Tear everything down, go idle and report leaving for [why]. */
    private fun leaveScreen(why: Left) {
        // Nothing is reported when the machine is already idle.
        val packageName = state.packageName ?: return
        tearDown()
        set(State.Idle)
        // State is already idle here, so the package is passed on explicitly.
        device.leave(why, packageName)
    }

    private fun cancelTimers() {
        device.cancelTimer(Timer.ATTACH)
        device.cancelTimer(Timer.RESIZE)
        device.cancelTimer(Timer.BACK)
        // These go with the back and resize timers, so the next session starts with nothing
        // outstanding.
        backPending = false
        resizesOut = 0
    }

    /**
     * Give up whatever the host holds, without ending the session.
     *
     * A held surface is discarded, and a showing panel is released while the module
     * is still connected.
     */
    private fun takeOff(now: State) {
        surface?.let { device.discard(it) }
        surface = null
        // After the binding is lost, connected is false, so no release is sent to a module that is
        // gone.
        if (now is State.Showing && connected) device.releasePanel(now.panelId)
        // Clearing the size makes the next attach wait for a fresh frame.
        size = null
        toldSize = null
    }

    private fun tearDown() {
        cancelTimers()
        // Leaving for good also cancels the park timer, which cancelTimers leaves running.
        device.cancelTimer(Timer.PARK)
        takeOff(state)
        if (bound) {
            device.unbind()
            bound = false
        }
        connected = false
        sessionOpen = false
    }

    private fun set(next: State) {
        state = next
        // The on-screen report goes out before the change is announced.
        syncOnScreen()
        device.changed(next)
    }

    /**
     * Report which package is now on screen, if any.
     *
     * Fires only on a change; whatever was told last is remembered so it can be
     * taken back.
     */
    private fun syncOnScreen() {
        val now = state
        val target = when {
            // A parked session still counts as on screen while the activity is recreated.
            now is State.Parked -> now.packageName
            (now is State.Attaching || now is State.Showing) && sessionOpen &&
                entered && started -> now.packageName
            else -> null
        }
        // The old package is always told false before the new one is told true.
        if (target == toldOnScreen) return
        toldOnScreen?.let { device.onScreen(it, false) }
        target?.let { device.onScreen(it, true) }
        toldOnScreen = target
    }

    private enum class Phase { DECIDING, WAITING, CREATING }

    companion object {
        const val ATTACH_TIMEOUT_MS = 8_000L
        const val RESIZE_TIMEOUT_MS = 5_000L
        const val BACK_TIMEOUT_MS = 600L

        /** How long a session is kept for the activity to come back after being recreated. */
        const val PARK_TIMEOUT_MS = 3_000L

        /** Longest panel id accepted. */
        const val MAX_PANEL_ID_LENGTH = 64

        /** A panel id must be non-blank and at most [MAX_PANEL_ID_LENGTH] characters long. */
        fun validId(panelId: String?): Boolean =
            !panelId.isNullOrBlank() && panelId.length <= MAX_PANEL_ID_LENGTH
    }
}

/*
 * Forwards screen events to a ModulePanelMachine and carries out the machine's Device callbacks:
 * it looks up the module, binds its service, makes panel calls on the module, runs timers on the
 * main Handler and turns machine states into Compose Ui values. Binder calls run on a
 * single-thread executor owned by each Binding. Their results, and the module lookup from decide,
 * are posted back to the main thread before they reach the machine. PanelFrame supplies surfaces
 * and requests; it is built lazily and only on API 34 or later. A true value from
 * LockController.isLocked also goes to the machine.
 */
package com.quamevio.bastion.modules

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.quamevio.bastion.contract.IBastionModule
import com.quamevio.bastion.core.security.LockController
import com.quamevio.bastion.core.security.SecureWindow
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Impure shell for module in-app panel sessions.
 */
class ModulePanelController(private val app: android.content.Context, private val host: ModuleHost) :
    ModulePanelMachine.Device {

    /**
     * Attaching and Showing copy the machine state's attempt number into their frame field.
     */
    sealed interface Ui {
        data object None : Ui
        data class Attaching(val packageName: String, val frame: Int) : Ui
        data class Showing(val packageName: String, val frame: Int) : Ui
        data class Stopped(val packageName: String, val line: String) : Ui
    }

    /**
     * One Binding exists per successful bind, tagged with the machine's binding id; module stays
     * null until the service connects.
     */
    private class Binding(val id: Int, val connection: ServiceConnection) {
        /**
         * Volatile, so a module written by the connection callback is seen by any thread that
         * later reads it.
         */
        @Volatile
        var module: IBastionModule? = null
        /**
         * A single thread keeps the calls to one module in the order they were queued.
         */
        val calls: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "module-panel").apply { isDaemon = true }
        }
    }

    val ui: MutableState<Ui> = mutableStateOf<Ui>(Ui.None)
    /**
     * Holds the package that leave(why, packageName) last reported; enter clears it and
     * takeLeaving consumes it.
     */
    val leaving: MutableState<String?> = mutableStateOf<String?>(null)
    /**
     * Refreshed from machine.showing on every state change, so threads other than main can read
     * it.
     */
    @Volatile var showingPackage: String? = null
        private set

    private val main = Handler(Looper.getMainLooper())
    private val machine = ModulePanelMachine(this)
    /**
     * The last lookup from decide; each callback that uses it first checks that its packageName
     * matches.
     */
    private var module: ModuleScanner.InstalledModule? = null
    private var binding: Binding? = null
    private var activity = WeakReference<Activity?>(null)
    /**
     * At most one pending Runnable per timer kind, so it can be cancelled later.
     */
    private val timers = HashMap<ModulePanelMachine.Timer, Runnable>()
    /**
     * The check throws on first access below API 34, so every use is gated on SDK_INT or sits
     * behind a gated call.
     */
    private val frame by lazy {
        check(Build.VERSION.SDK_INT >= 34) { "no panel below Android 14" }
        @Suppress("DEPRECATION")
        PanelFrame({ SecureWindow.planFor(app).blockCapture }) { w, h ->
            machine.frame(ModulePanelMachine.Size(w, h))
        }
    }

    init {
        // Only transitions to locked are forwarded; unlocking is ignored here.
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
            LockController.isLocked().collect { locked ->
                if (locked) machine.locked()
            }
        }
    }

    fun enter(packageName: String, activity: Activity?) {
        this.activity = WeakReference(activity)
        leaving.value = null
        machine.enter(packageName)
    }

    fun leave(packageName: String, recreating: Boolean) {
        machine.leave(packageName, recreating)
    }

    fun screenStarted(packageName: String, started: Boolean) {
        machine.screenStarted(packageName, started)
    }

    fun screenResumed(packageName: String, resumed: Boolean) {
        machine.screenResumed(packageName, resumed)
    }

    fun back() {
        machine.hostBack(keyboardUp())
    }

    fun retry() {
        machine.retry()
    }

    fun openOwnApp() {
        machine.openOwnApp()
    }

    fun newFrameView(context: android.content.Context): SurfaceView = frame.newView(context)
    fun frameViewReleased(view: SurfaceView) = frame.released(view)

    /**
     * Succeeds once for the matching package: with leaving = "a", takeLeaving("a") returns true
     * and then false, and takeLeaving("b") returns false.
     */
    fun takeLeaving(packageName: String): Boolean {
        if (leaving.value != packageName) return false
        leaving.value = null
        return true
    }

    /**
     * Hands the module's back request to the machine on the main thread.
     */
    fun moduleBack(packageName: String) {
        main.post { machine.moduleBack(packageName, keyboardUp()) }
    }

    /**
     * Below API 34 it returns null without touching the lazy frame.
     */
    fun handleOf(handle: PendingIntent): ModulePanel.Handle? =
        if (Build.VERSION.SDK_INT >= 34) frame.handleOf(handle) else null

    /** Waits up to [START_WAIT_MS] for the main thread to start the panel in the current activity. */
    @Throws(InterruptedException::class)
    fun start(packageName: String, handle: PendingIntent): Boolean {
        // ok is written on the main thread and read after the latch, and the countDown/await pair
        // makes that write visible. On timeout the result is false, even if the main thread starts
        // the panel later. It is also false below API 34, when another package is showing or the
        // activity is gone.
        var ok = false
        val done = CountDownLatch(1)
        main.post {
            try {
                ok = Build.VERSION.SDK_INT >= 34 && machine.showing == packageName &&
                    activity.get()?.let { frame.start(it, handle) } == true
            } finally {
                done.countDown()
            }
        }
        return done.await(START_WAIT_MS, TimeUnit.MILLISECONDS) && ok
    }

    /**
     * If find throws, found is null and the used value is still computed, with no standing and no
     * grants. The attempt number is passed back unchanged, and module is set on main just before
     * the machine hears the answer.
     */
    override fun decide(attempt: Int, packageName: String) {
        thread(name = "module-panel-look", isDaemon = true) {
            val found = runCatching { host.scanner.find(packageName) }.getOrNull()
            val used = ModulePanel.used(
                standing = found?.standing,
                armed = found != null && host.access.decided(found),
                runtime = found?.let { host.access.granted(it) }.orEmpty(),
                sdk = Build.VERSION.SDK_INT,
            )
            main.post {
                module = found
                machine.decided(attempt, used)
            }
        }
    }

    override fun openSession(packageName: String) {
        module?.takeIf { it.packageName == packageName }?.let(host::openedFromTools)
    }

    override fun onScreen(packageName: String, onScreen: Boolean) {
        host.panelOnScreen(packageName, onScreen)
    }

    /**
     * Returns false without binding when the looked-up module does not match or has no service.
     */
    override fun bind(bindingId: Int, packageName: String): Boolean {
        val service = module?.takeIf { it.packageName == packageName }?.service ?: return false
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // The id check stops a late connect from an older binding from filling in the
                // current one; the machine still receives the id.
                binding?.takeIf { it.id == bindingId }?.module = IBastionModule.Stub.asInterface(service)
                machine.connected(bindingId)
            }
            override fun onServiceDisconnected(name: ComponentName) = gone()
            override fun onBindingDied(name: ComponentName) = gone()
            override fun onNullBinding(name: ComponentName) = gone()
            private fun gone() {
                Log.w(TAG, "a module's process went while its panel was wanted")
                machine.lost(bindingId)
            }
        }
        // A SecurityException from bindService counts as a failed bind.
        val bound = try {
            app.bindService(
                Intent("com.quamevio.bastion.module.SERVICE").setComponent(service),
                connection,
                Context.BIND_AUTO_CREATE,
            )
        } catch (_: SecurityException) {
            false
        }
        // After a false result the connection is still unbound, with errors swallowed, and no
        // Binding is recorded.
        if (!bound) {
            runCatching { app.unbindService(connection) }
            return false
        }
        binding = Binding(bindingId, connection)
        return true
    }

    override fun unbind() {
        // binding is cleared before the executor shuts down. Calls already queued still run, and
        // later offMain calls fall back to their own thread.
        val old = binding ?: return
        binding = null
        runCatching { app.unbindService(old.connection) }
        old.calls.shutdown()
    }

    override fun createPanel(attempt: Int, size: ModulePanelMachine.Size) {
        val bound = binding
        val target = bound?.module
        val request = frame.request(size)
        // A missing binding, an unconnected module or a null request is reported as status 9, the
        // same code statusOf uses for failure. It is posted rather than called directly, so the
        // machine is not re-entered during its own createPanel call.
        if (bound == null || target == null || request == null) {
            main.post {
                machine.created(attempt, ModulePanelMachine.Created(9, null, null))
            }
            return
        }
        offMain(bound) {
            val answer = try {
                target.createPanel(request)
            } catch (e: Exception) {
                Log.w(TAG, "createPanel failed: ${e.javaClass.simpleName}")
                null
            }
            main.post {
                // The answer is read on main. If the machine rejects the result, the surface is
                // discarded and any valid panel id is released on the module, so neither is left
                // orphaned.
                val result = frame.read(answer)
                if (!machine.created(attempt, result)) {
                    result.surface?.let(frame::discard)
                    result.panelId?.takeIf { ModulePanelMachine.validId(it) }?.let { id ->
                        offMain(bound) { runCatching { target.releasePanel(panelRequest(id)) } }
                    }
                }
            }
        }
    }

    override fun resizePanel(attempt: Int, panelId: String, size: ModulePanelMachine.Size) {
        call { bound, target ->
            offMain(bound) {
                val result = try {
                    val request = panelRequest(panelId).apply {
                        putInt("width", size.width)
                        putInt("height", size.height)
                    }
                    // Only status 0 counts as resized. A missing status, an unreadable bundle or a
                    // thrown call all give false.
                    statusOf(target.resizePanel(request)) == 0
                } catch (e: Exception) {
                    Log.w(TAG, "resizePanel failed: ${e.javaClass.simpleName}")
                    false
                }
                main.post { machine.resized(attempt, result) }
            }
        }
    }

    override fun releasePanel(panelId: String) {
        // Fire-and-forget: failures are swallowed, and nothing happens if no module is connected.
        call { bound, target -> offMain(bound) { runCatching { target.releasePanel(panelRequest(panelId)) } } }
    }

    override fun askBack(attempt: Int, panelId: String) {
        call { bound, target ->
            offMain(bound) {
                val result = try {
                    val answer = target.panelBack(panelRequest(panelId))
                    // The machine receives null when the call failed or returned a non-zero
                    // status. It receives the module's handled flag, default false, when the
                    // status is 0.
                    if (statusOf(answer) == 0)
                        answer?.getBoolean("handled", false)
                    else null
                } catch (e: Exception) {
                    Log.w(TAG, "panelBack failed: ${e.javaClass.simpleName}")
                    null
                }
                main.post { machine.backAnswered(attempt, result) }
            }
        }
    }

    override fun attach(surface: Any): Boolean = frame.attach(surface)
    override fun discard(surface: Any) = frame.discard(surface)
    override fun closeKeyboard() = frame.closeKeyboard()

    override fun startTimer(timer: ModulePanelMachine.Timer, attempt: Int, delayMs: Long) {
        // Starting a timer replaces any pending one of the same kind. The tick removes its own
        // entry before calling the machine, so the machine can start that timer again.
        cancelTimer(timer)
        val tick = Runnable {
            timers.remove(timer)
            machine.timedOut(timer, attempt)
        }
        timers[timer] = tick
        main.postDelayed(tick, delayMs)
    }

    override fun cancelTimer(timer: ModulePanelMachine.Timer) {
        timers.remove(timer)?.let(main::removeCallbacks)
    }

    override fun leave(why: ModulePanelMachine.Left, packageName: String) {
        val left = module?.takeIf { it.packageName == packageName }
        when (why) {
            ModulePanelMachine.Left.OWN_APP -> left?.let(host.launcher::openOwnApp)
            ModulePanelMachine.Left.FALLBACK -> left?.let { old ->
                host.launcher.openOwnApp(old)
                Toast.makeText(app, ModulePanel.fallbackLine(old.label), Toast.LENGTH_LONG).show()
            }
            ModulePanelMachine.Left.BACK,
            ModulePanelMachine.Left.UNAVAILABLE -> Unit
        }
        // Set for every reason, including BACK and UNAVAILABLE, which open nothing.
        leaving.value = packageName
    }

    override fun changed(state: ModulePanelMachine.State) {
        showingPackage = machine.showing
        // Idle and Parked both show nothing. Stopped uses the module's label when it matches, or
        // "The module".
        ui.value = when (state) {
            ModulePanelMachine.State.Idle,
            is ModulePanelMachine.State.Parked -> Ui.None
            is ModulePanelMachine.State.Attaching -> Ui.Attaching(state.packageName, state.attempt)
            is ModulePanelMachine.State.Showing -> Ui.Showing(state.packageName, state.attempt)
            is ModulePanelMachine.State.Stopped -> Ui.Stopped(
                state.packageName,
                ModulePanel.stoppedLine(
                    module?.takeIf { it.packageName == state.packageName }?.label ?: "The module",
                    state.notAnswering,
                ),
            )
        }
    }

    /**
     * The order matters: the SDK test comes before any touch of the lazy frame, and an Idle
     * machine never creates the frame just to ask about the keyboard.
     */
    private fun keyboardUp(): Boolean =
        Build.VERSION.SDK_INT >= 34 &&
            machine.state != ModulePanelMachine.State.Idle &&
            frame.keyboardUp()

    /**
     * Does nothing when there is no binding or its service has not connected yet.
     */
    private inline fun call(block: (Binding, IBastionModule) -> Unit) {
        val bound = binding ?: return
        val target = bound.module ?: return
        block(bound, target)
    }

    private fun offMain(bound: Binding, work: () -> Unit) {
        try {
            bound.calls.execute(work)
        } catch (_: RejectedExecutionException) {
            // The binding's executor was shut down; run the call on its own thread instead.
            thread(name = "module-panel-late", isDaemon = true, block = work)
        }
    }

    private fun panelRequest(panelId: String): Bundle = Bundle().apply {
        putString("panelId", panelId)
    }

    /**
     * The class loader is set before the read. A null bundle, a missing key or any
     * RuntimeException gives 9, and {"status": 0} gives 0.
     */
    private fun statusOf(answer: Bundle?): Int =
        try {
            answer?.classLoader = Bundle::class.java.classLoader
            answer?.getInt("status", 9) ?: 9
        } catch (_: RuntimeException) {
            9
        }

    private companion object {
        const val TAG = "ModulePanel"
        /**
         * Upper bound in milliseconds that start waits for the main thread.
         */
        const val START_WAIT_MS = 2_000L
    }
}

/*
 * Process-wide hub for external modules: it keeps their access grants, lock sessions, pending
 * requests, Binder listeners and share hand-offs, and sends events back to them. Requests become
 * one-shot PendingIntents whose data URI names the request; takeRequest finds the request again
 * from that URI, and answer replies to it at most once. Events go first to listeners registered
 * under the module's package, and the connector is used only when none match. Timers and listener
 * updates run on the main looper. Slower work runs on a single daemon thread or on short-lived
 * threads.
 */
package com.quamevio.bastion.modules

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import com.quamevio.bastion.contract.IHostCallback
import com.quamevio.bastion.contract.IHostListener
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.core.security.LockController
import com.quamevio.bastion.core.security.PinManager
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.tools.ToolsRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so the only way to get an instance is get in the companion object.
 */
class ModuleHost private constructor(private val app: Context) {

    /**
     * The access store, PinManager, ProfileRepository, link watch and role watch all share these
     * preferences.
     */
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())

    val access = ModuleAccessStore(prefs)

    val scanner = ModuleScanner(app, access)
    val connector = ModuleConnector(app, scanner)

    /**
     * Expiry uses elapsedRealtime, so changing the wall clock does not change a request's
     * lifetime.
     */
    val requests = ModuleRequests<IHostCallback>(SystemClock::elapsedRealtime)

    /**
     * The gate and the timeout are lambdas, so the current lock settings are read each time they
     * are called. Sessions are gated only while the lock is enabled and a PIN is set.
     */
    val sessions = ModuleSessions(
        gateOn = { LockController.isEnabled() && PinManager(prefs).isPinSet() },
        timeoutMs = { LockController.timeoutMs },
        now = { SystemClock.elapsedRealtime() },
    )

    private val env = AndroidHostEnv(app)
    /**
     * Lazy, so the database is not opened until items or core is first used.
     */
    val items by lazy { AndroidHostItems(app, db) }
    val core by lazy {
        ModuleHostCore(
            scanner::forUid, access, sessions, env, items, db.moduleLinkDao(),
            record = { db.moduleActivityDao().insert(it) },
            installed = scanner::scan,
            tell = ::sendEvent,
            levelOf = { (data.profile(it) as? ModuleData.Result.Ok)?.value?.level },
            addToTools = { withContext(Dispatchers.IO) { tools.addInstalledApp(activeProfileId(), it) } },
        ) { inTools(it) }
    }

    /**
     * One daemon thread runs event fan-out, link-watch start-up, role-watch work and removed-link
     * notices in submission order.
     */
    private val events = Executors.newSingleThreadExecutor { r -> Thread(r, "module-events").apply { isDaemon = true } }

    init {
        // Both callbacks are posted to the main looper, so broadcasts and hold updates run there
        // in order.
        sessions.listener = object : ModuleSessions.Listener {
            override fun onLockChanged(packageName: String, locked: Boolean) {
                val event = if (locked) "locked" else "unlocked"
                main.post { send(packageName, event) }
            }

            override fun onHoldChanged(holds: Int) {
                // The count is read again when the post runs, so a queued post applies the current
                // hold count, not the value it was posted with.
                main.post { LockController.setModuleHold(sessions.holdCount()) }
            }
        }
    }

    /**
     * After each check, poll schedules the next one.
     */
    private val poll = Runnable {
        sessions.poll()
        schedulePoll()
    }

    /**
     * This separate Runnable lets sessionsTouched remove a pending reschedule before posting a new
     * one.
     */
    private val schedulePoll = Runnable { schedulePoll() }

    /**
     * Any queued poll is removed first, so at most one is pending; if nothing expires, none is
     * posted. Example: expiry at 10_000 and now at 9_200 gives a delay of 800 + 50 = 850 ms, and a
     * time already passed gives 50 ms.
     */
    private fun schedulePoll() {
        main.removeCallbacks(poll)
        val at = sessions.nextExpiryAt() ?: return
        main.postDelayed(poll, (at - SystemClock.elapsedRealtime()).coerceAtLeast(0) + POLL_MARGIN_MS)
    }

    fun openedFromTools(module: ModuleScanner.InstalledModule) {
        // Only modules whose standing is Allowed open a session; any other standing is ignored.
        val allowed = module.standing as? ModuleStanding.Allowed ?: return
        sessions.openedFromTools(module.packageName, allowed.signer)
        sessionsTouched()
    }

    fun unlockedFor(packageName: String, signer: ModuleSigner) {
        sessions.unlockedFor(packageName, signer)
        sessionsTouched()
    }

    fun hostScreen(packageName: String, onScreen: Boolean) {
        sessions.hostScreen(packageName, onScreen)
        sessionsTouched()
    }

    fun panelOnScreen(packageName: String, onScreen: Boolean) {
        sessions.panel(packageName, onScreen)
        sessionsTouched()
    }

    /**
     * Calls can come from any thread, including a Binder death callback, and collapse into one
     * reschedule on the main looper.
     */
    fun sessionsTouched() {
        main.removeCallbacks(schedulePoll)
        main.post(schedulePoll)
    }

    private class DeathLink(val token: IBinder, val recipient: IBinder.DeathRecipient)
    private val deathLinks = HashMap<String, DeathLink>()

    /**
     * Each package keeps one death link. The same token is a no-op, and a new token first unlinks
     * the old one. The recipient removes its entry only if it still holds its own token, so a late
     * death does not remove a newer link. If linkToDeath throws, the remote is treated as already
     * dead.
     */
    fun watch(packageName: String, token: IBinder) {
        synchronized(deathLinks) {
            val existing = deathLinks[packageName]
            if (existing?.token == token) return
            existing?.let { runCatching { it.token.unlinkToDeath(it.recipient, 0) } }

            val recipient = IBinder.DeathRecipient {
                synchronized(deathLinks) { if (deathLinks[packageName]?.token == token) deathLinks.remove(packageName) }
                sessions.died(packageName)
                sessionsTouched()
            }
            try {
                token.linkToDeath(recipient, 0)
                deathLinks[packageName] = DeathLink(token, recipient)
            } catch (e: RemoteException) {
                deathLinks.remove(packageName)
                sessions.died(packageName)
            }
        }
    }

    private val listeners = RemoteCallbackList<IHostListener>()

    /**
     * The package name is the cookie. A package that already has 8 listeners gets no new one, and
     * nothing reports that.
     */
    fun addListener(packageName: String, listener: IHostListener) {
        synchronized(listeners) {
            val n = listeners.registeredCallbackCount
            var kept = 0
            for (i in 0 until n) if (listeners.getRegisteredCallbackCookie(i) == packageName) kept++
            if (kept < MAX_LISTENERS_PER_PACKAGE) listeners.register(listener, packageName)
        }
    }

    fun removeListener(listener: IHostListener) {
        synchronized(listeners) { listeners.unregister(listener) }
    }

    fun accessChanged(packageName: String) {
        main.post { send(packageName, "access_changed") }
    }

    private fun send(packageName: String, event: String) {
        toListeners(packageName, Bundle().apply { putString("event", event) })
    }

    /**
     * Returns the number of listeners that matched the package, counting those whose call threw.
     * Each gets its own copy of the Bundle. finishBroadcast runs in finally because the callback
     * list allows only one broadcast at a time.
     */
    private fun toListeners(packageName: String, event: Bundle): Int = synchronized(listeners) {
        var sent = 0
        val n = listeners.beginBroadcast()
        try {
            for (i in 0 until n) {
                if (listeners.getBroadcastCookie(i) != packageName) continue
                sent++
                try {
                    listeners.getBroadcastItem(i).onHostEvent(Bundle(event))
                } catch (_: RemoteException) {
                }
            }
        } finally {
            listeners.finishBroadcast()
        }
        sent
    }

    /**
     * Runs on the events thread. The connector is tried only when no listener matched, and any
     * failure there is swallowed.
     */
    fun sendEvent(packageName: String, values: Map<String, String>) {
        events.execute {
            val event = Bundle()
            for ((key, value) in values) event.putString(key, value)
            if (toListeners(packageName, event) != 0) return@execute
            try {
                runBlocking { connector.deliverEvent(packageName, event) }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Unlike sendEvent, this runs in the caller's coroutine and reports whether something took the
     * event.
     */
    suspend fun deliverNow(packageName: String, event: Bundle): Boolean {
        if (toListeners(packageName, event) > 0) return true
        return connector.deliverEvent(packageName, event)
    }

    fun linksRemovedByUser(refs: Collection<ModuleHostCore.Ref>) {
        if (refs.isEmpty()) return
        // The collection is copied, so changes the caller makes later do not reach the queued
        // work.
        val snapshot = refs.toSet()
        events.execute {
            try {
                runBlocking { core.linksRemovedByUser(snapshot) }
            } catch (e: Exception) {
                Log.w(TAG, "links removed by the user could not be told: ${e.javaClass.simpleName}")
            }
        }
    }

    /**
     * Every request uses request code 0; the data URI keeps the PendingIntents apart, because
     * intent matching compares data.
     */
    fun launchHandle(packageName: String, kind: String, callback: IHostCallback, payload: Any? = null): PendingIntent {
        val pending = PendingIntent.getActivity(
            app, 0, handleIntent(register(packageName, kind, callback, payload)),
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
        )
        return pending
    }

    fun accessScreen(packageName: String, callback: IHostCallback): Intent =
        handleIntent(register(packageName, "access", callback, null))

    private fun register(
        packageName: String,
        kind: String,
        callback: IHostCallback,
        param: Any?,
    ): ModuleRequests.Pending<IHostCallback> {
        val added = requests.add(packageName, kind, callback, param)
        // Requests that add pushes out are answered with code 7 and their PendingIntents are
        // cancelled. Each registration moves the single sweep later, so it runs 300_050 ms after
        // the latest registration.
        added.dropped.forEach(::drop)
        main.removeCallbacks(dropExpired)
        // Runs just after the request's lifetime has passed.
        main.postDelayed(dropExpired, 300_050L)
        return added.request
    }

    private fun handleIntent(request: ModuleRequests.Pending<IHostCallback>) =
        Intent(app, ModuleBridgeActivity::class.java)
            .setData(Uri.Builder().scheme(HANDLE_SCHEME).authority(request.kind).appendPath(request.id).build())

    private val dropExpired = Runnable { requests.dropExpired().forEach(::drop) }

    private fun drop(request: ModuleRequests.Pending<IHostCallback>) {
        // Code 7 tells the module its request was dropped.
        answer(request, ModuleHostCore.Answer(7))
        // FLAG_NO_CREATE looks up the matching PendingIntent without making a new one. It returns
        // null if none exists, and otherwise the intent is cancelled so it can no longer open the
        // bridge.
        val intent = handleIntent(request)
        val stale = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        stale?.cancel()
    }

    internal val db: BastionDatabase by lazy { BastionDatabase.getInstance(app) }

    fun takeRequest(intent: Intent?): ModuleRequests.Pending<IHostCallback>? {
        // A wrong scheme or unknown kind leaves data null, so take gets a null id and an empty
        // kind.
        val data = intent?.data?.takeIf { it.scheme == HANDLE_SCHEME && it.authority in ModuleRequests.KINDS }
        val taken = requests.take(data?.lastPathSegment, data?.authority.orEmpty())
        taken.dropped.forEach(::drop)
        return taken.request
    }

    fun answer(request: ModuleRequests.Pending<IHostCallback>, answer: ModuleHostCore.Answer) {
        // claimAnswer lets the answer, drop and share paths reply at most once per request. A
        // RemoteException from a gone caller is ignored.
        if (!request.claimAnswer()) return
        try {
            request.callback.onResult(answer.toCallbackBundle())
        } catch (_: RemoteException) {
        }
    }

    /**
     * Maps a request id to the function that closes its share screen.
     */
    private val shareScreens = ConcurrentHashMap<String, () -> Unit>()

    fun shareScreen(request: ModuleRequests.Pending<IHostCallback>, close: () -> Unit) {
        shareScreens[request.id] = close
    }

    fun shareScreenGone(request: ModuleRequests.Pending<IHostCallback>, close: () -> Unit) {
        // Removes the entry only if it still holds this same function, so a newer screen for the
        // id stays registered.
        shareScreens.remove(request.id, close)
    }

    private val shares = ConcurrentHashMap<String, ShareInFlight>()

    private class ShareInFlight(
        val request: ModuleRequests.Pending<IHostCallback>,
        val moduleId: String,
        val summary: String,
        val openedAt: Long,
    )

    fun shareSheetOpening(
        request: ModuleRequests.Pending<IHostCallback>,
        moduleId: String,
        summary: String,
    ): PendingIntent {
        val now = SystemClock.elapsedRealtime()
        // Old entries are cleared only when a new share opens: anything opened more than 10
        // minutes ago is removed.
        shares.values.removeAll { now - it.openedAt > SHARE_MEMORY_MS }
        shares[request.id] = ShareInFlight(request, moduleId, summary, now)
        // On Android 12 and later the intent must be mutable so the system can add the chosen
        // target before the broadcast is sent.
        return PendingIntent.getBroadcast(
            app, 0,
            Intent(app, ModuleShareChoiceReceiver::class.java)
                .setData(Uri.Builder().scheme(HANDLE_SCHEME).authority(AUTHORITY_CHOSEN).appendPath(request.id).build()),
            PendingIntent.FLAG_ONE_SHOT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
        )
    }

    fun shareChosen(intent: Intent?, targetApp: String?) {
        val data = intent?.data
            ?.takeIf { it.scheme == HANDLE_SCHEME && it.authority == AUTHORITY_CHOSEN }
            ?: return
        // remove makes each hand-off count once; an unknown or repeated id returns here.
        val flight = shares.remove(data.lastPathSegment.orEmpty()) ?: return

        // The answer is sent after the recording attempt, even if recording failed, and the share
        // screen is then closed on the main looper.
        thread(isDaemon = true, name = "module-share") {
            try {
                runBlocking { core.rememberShare(flight.moduleId, "", targetApp, flight.summary) }
            } catch (e: Exception) {
                Log.w(TAG, "a share hand-off could not be recorded: ${e.javaClass.simpleName}")
            }
            answer(flight.request, core.shareOutcome(true, targetApp))
            main.post { shareScreens.remove(flight.request.id)?.invoke() }
        }
    }

    fun shareClosedWithoutChoice(request: ModuleRequests.Pending<IHostCallback>) {
        answer(request, core.shareOutcome(false))
    }

    /**
     * Pending requests from the package are dropped, each answered with code 7, before listeners
     * are told that access changed.
     */
    fun forget(packageName: String) {
        access.forget(packageName)
        requests.dropAll(packageName).forEach(::drop)
        accessChanged(packageName)
    }

    suspend fun removeRememberedKey(packageName: String): ModuleKeys.Removal {
        return withContext(Dispatchers.IO) {
            // If the scanner lookup throws or finds nothing, the result is NOT_CHANGED; forget is
            // passed on as the removal step.
            val module = runCatching { scanner.find(packageName) }.getOrNull()
                ?: return@withContext ModuleKeys.Removal.NOT_CHANGED
            val result = ModuleKeys.removeRememberedKey(
                module, access, System.currentTimeMillis(),
                { db.moduleActivityDao().insert(it) },
                ::forget,
            )
            if (result == ModuleKeys.Removal.NOT_RECORDED) {
                Log.w(TAG, "a removed key could not be recorded; nothing was removed")
            }
            result
        }
    }

    internal val tools: ToolsRepository by lazy {
        ToolsRepository(db.toolLoadoutDao(), db.toolShortcutDao(), db.categoryDao())
    }

    internal fun activeProfileId(): String = ProfileRepository(prefs).activeProfile().id

    suspend fun inTools(packageName: String): Boolean =
        withContext(Dispatchers.IO) { tools.isInActiveLoadout(activeProfileId(), packageName) }

    fun accessAnswered(
        module: ModuleScanner.InstalledModule,
        ending: ModuleAccessFlow.Ending,
        granted: Set<String>,
    ) {
        val packageName = module.packageName
        // If setGranted returns false, nothing is sent, handed over or added to Tools.
        if (!access.setGranted(module, granted)) return
        accessChanged(packageName)

        // The hand-over happens only for modules that have a moduleId.
        module.moduleId?.let { ModuleDataLetIn.handOver(app, it) }

        thread(isDaemon = true, name = "module-tools") {
            try {
                runBlocking { core.accessAnswered(packageName, ending) }
            } catch (e: Exception) {
                Log.w(TAG, "a module could not be added to Tools: ${e.javaClass.simpleName}")
            }
        }
    }

    val panel by lazy { ModulePanelController(app, this) }

    val linkWatch by lazy {
        ModuleLinkWatch(app, db, prefs, scanner, access, ::sendEvent)
    }

    /**
     * Created and started during construction; its work runs on the events thread.
     */
    private val roleWatch = ModuleRoleWatch(
        prefs, env::identity, scanner::scan, access,
        { work -> events.execute { work() } },
        ::sendEvent,
    ).also { it.start() }

    init {
        // Starting linkWatch on the events thread means its lazy creation, which opens the
        // database, does not happen on the caller's thread.
        events.execute { linkWatch.start() }
    }

    val data: ModuleDataCalls by lazy { ModuleDataCalls(scanner, access, connector, ::deliverNow) }

    val launcher: ToolLauncher by lazy { ToolLauncher(app, this) }

    companion object {
        private const val TAG = "ModuleHost"
        private const val POLL_MARGIN_MS = 50L

        const val ACTION_SHARE = "share"

        private const val HANDLE_SCHEME = "bastion-module"
        private const val AUTHORITY_CHOSEN = "chosen"

        /**
         * Ten minutes.
         */
        private const val SHARE_MEMORY_MS = 10 * 60_000L

        private const val MAX_LISTENERS_PER_PACKAGE = 8

        @Volatile private var instance: ModuleHost? = null

        /**
         * Volatile double-checked locking builds one instance. Keeping the application context
         * avoids holding on to an activity.
         */
        fun get(context: Context): ModuleHost = instance ?: synchronized(this) {
            instance ?: ModuleHost(context.applicationContext).also { instance = it }
        }
    }
}

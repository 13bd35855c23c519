package com.quamevio.bastion.modules

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import com.quamevio.bastion.contract.IHostCallback
import com.quamevio.bastion.core.security.DbBootState
import com.quamevio.bastion.core.security.SecureWindow
import com.quamevio.bastion.ui.theme.BastionTheme
import com.quamevio.bastion.ui.theme.ThemeController

/**
 * Shows a module's on-screen request (pick, open, share, missing item or
 * access) and answers it through [ModuleHost]. Request state that must survive
 * recreation lives in [BridgeModel].
 */
class ModuleBridgeActivity : FragmentActivity() {

    private lateinit var host: ModuleHost

    private lateinit var model: BridgeModel

    /** The request this activity answers, set once in [onCreate]. */
    private var request: ModuleRequests.Pending<IHostCallback>? = null

    private val main = Handler(Looper.getMainLooper())

    /**
     * A single instance, so the callback given to shareScreen in onCreate is the same one given to
     * shareScreenGone in onDestroy.
     */
    private val closeAfterShare: () -> Unit = { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        SecureWindow.apply(this)
        super.onCreate(savedInstanceState)
        host = ModuleHost.get(this)
        model = ViewModelProvider(this)[BridgeModel::class.java]
        // The request is taken from the intent only once; a recreated activity
        // reuses the copy kept in the model.
        if (!model.looked) { model.looked = true; model.request = host.takeRequest(intent) }
        val pending = model.request
        // No request came with the intent or survived recreation, so there is nothing to answer.
        if (pending == null) { finish(); return }
        request = pending
        // When the database failed to start, the request is answered with code 9 and no screen is
        // shown.
        if (DbBootState.failed.value) { close(ModuleHostCore.Answer(9)); return }
        if (pending.kind == "share") host.shareScreen(pending, closeAfterShare)
        enableEdgeToEdge()
        val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        setContent {
            val isDark = when (ThemeController.mode.collectAsState().value) {
                ThemeController.Mode.SYSTEM -> isSystemInDarkTheme()
                ThemeController.Mode.LIGHT -> false
                ThemeController.Mode.DARK -> true
            }
            BastionTheme(isDark) {
                // Test tags are exposed as resource ids only in debuggable builds.
                Box(modifier = if (debuggable) Modifier.semantics { testTagsAsResourceId = true } else Modifier, contentAlignment = Alignment.TopStart) {
                    when (val screen = pending.payload) {
                        is ModuleHostCore.Screen.Share -> RequestFlow(host, pending.packageName, "share", ::close) { module ->
                            ShareBackdrop(module, { startShareSheet(pending, module, screen) }, ::finish)
                        }
                        is ModuleHostCore.Screen.Open -> RequestFlow(host, pending.packageName, "links", ::close) { module ->
                            OpenFlow(host, module, screen.ref, model.opened.value, ::open, ::finish)
                        }
                        is ModuleHostCore.Screen.Missing -> RequestFlow(host, pending.packageName, "links", ::close) { module ->
                            // Report the request as opened, then open the chosen target.
                            MissingFlow(
                                host, module, screen, model.opened.value,
                                { ref ->
                                    host.answer(pending, host.core.missingOutcome("opened"))
                                    open(ref)
                                },
                                ::close,
                                ::finish,
                            )
                        }
                        is ModuleHostCore.Screen.Pick -> RequestFlow(host, pending.packageName, "links", ::close) { module ->
                            PickFlow(host, module, screen.itemKind, ::close)
                        }
                        else -> AccessFlow(host, pending.packageName, ::close)
                    }
                    // A notice from the tool launcher opens that module's details on the main
                    // screen.
                    ToolLaunchNotices(host.getLauncher()) { toMain(ModuleOpenHolder.Item.ModuleDetails(it)) }
                }
            }
        }
    }

    /**
     * Opens [ref] at most once; [BridgeModel.opened] records whether it was
     * opened, and a null target records false.
     */
    internal fun open(ref: AndroidHostItems.OpenTarget?) {
        // Kept in the model rather than the activity, so recomposition, repeated taps or
        // recreation never open a second target.
        if (model.openStarted) return
        model.openStarted = true
        val opened = model.opened
        if (ref == null) { opened.value = false; return }
        when (ref) {
            is AndroidHostItems.OpenTarget.Tool ->
                host.getLauncher().open(this, ref.packageName, request?.packageName) {
                    // Any launcher outcome except NOT_INSTALLED counts as opened.
                    opened.value = it != ToolLauncher.Outcome.NOT_INSTALLED
                }
            is AndroidHostItems.OpenTarget.Waypoint -> opened.value = runCatching { toMain(ModuleOpenHolder.Item.Waypoint(ref.id)) }.getOrDefault(false)
            is AndroidHostItems.OpenTarget.Document -> opened.value = runCatching { toMain(ModuleOpenHolder.Item.Document(ref.docId)) }.getOrDefault(false)
        }
    }

    /**
     * Hands [item] to the main screen and brings that screen to the front.
     */
    private fun toMain(item: ModuleOpenHolder.Item): Boolean {
        // Set before the main screen is started, so the item is already waiting when that screen
        // comes up.
        ModuleOpenHolder.pending.value = item
        startActivity(ModuleOpenHolder.mainScreenIntent(this))
        return true
    }

    /**
     * Coming back after the share sheet covered this screen: after a short
     * wait the sheet counts as closed without a choice.
     */
    override fun onResume() {
        super.onResume()
        // Posted only once the chooser has covered this screen. onPause cancels it, so leaving
        // again within SHEET_CLOSED_WAIT_MS keeps the sheet counted as open.
        if (model.sheetCovered) main.postDelayed(sheetClosed, SHEET_CLOSED_WAIT_MS)
    }

    override fun onPause() {
        super.onPause()
        main.removeCallbacks(sheetClosed)
        // A share sheet started from here now covers this screen.
        if (model.sheetStarted) model.sheetCovered = true
        // A finishing activity gives up its request.
        if (isFinishing) model.abandon()
    }

    /** Reports the share sheet as closed without a choice, then finishes. */
    private val sheetClosed = Runnable {
        if (request != null) host.shareClosedWithoutChoice(request!!)
        finish()
    }

    private fun startShareSheet(pending: ModuleRequests.Pending<IHostCallback>, module: ModuleScanner.InstalledModule, screen: ModuleHostCore.Screen.Share) {
        // Guards against a second chooser from repeated taps or recomposition.
        if (model.sheetStarted) return
        model.sheetStarted = true
        try {
            val callback = host.shareSheetOpening(pending, module.moduleId.orEmpty(), screen.summary)
            // The module's text, sent through the platform chooser; the chosen
            // component is reported through the intent-sender callback.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, screen.text)
            startActivity(Intent.createChooser(send, null, callback.intentSender))
        } catch (e: RuntimeException) {
            // Cleared so the model no longer records a sheet, then the request is answered with
            // code 9 and the screen closes.
            model.sheetStarted = false
            close(ModuleHostCore.Answer(9))
        }
    }
    /**
     * Paired with onStop, so the host sees this module's screen as shown only between start and
     * stop.
     */
    override fun onStart() { super.onStart(); request?.let { host.hostScreen(it.packageName, true) } }
    override fun onStop() { request?.let { host.hostScreen(it.packageName, false) }; super.onStop() }
    /** A share screen tells the host that it is gone. */
    override fun onDestroy() {
        // Stops a pending sheetClosed from reporting or finishing after destruction.
        main.removeCallbacks(sheetClosed)
        request?.let { if (it.kind == "share") host.shareScreenGone(it, closeAfterShare) }
        super.onDestroy()
    }

    private fun close(answer: ModuleHostCore.Answer) {
        request?.let { host.answer(it, answer) }
        finish()
    }

    /** Request state kept across recreation of the activity. */
    class BridgeModel(app: Application) : AndroidViewModel(app) {
        /**
         * Taken from the application, since the model outlives any one activity instance.
         */
        private val host: ModuleHost = ModuleHost.get(app)

        var looked = false
        var request: ModuleRequests.Pending<IHostCallback>? = null
        var sheetStarted = false
        var sheetCovered = false
        var openStarted = false
        /**
         * Null means no open has been tried yet. Otherwise it holds whether the target opened.
         */
        val opened: MutableState<Boolean?> = mutableStateOf(null)

        /** Answers a request that was left without a decision. */
        fun abandon() {
            val pending = request ?: return
            val answer = when (pending.kind) {
                "missing" -> host.core.missingOutcome(null)
                "share" -> host.core.shareOutcome(false)
                "access" -> host.core.accessOutcome(host.scanner.find(pending.packageName), true)
                else -> ModuleHostCore.Answer(7)
            }
            host.answer(pending, answer)
        }

        override fun onCleared() {
            abandon()
        }
    }

    private companion object {
        const val SHEET_CLOSED_WAIT_MS = 700L
    }
}

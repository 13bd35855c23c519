package com.quamevio.bastion.modules

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import com.quamevio.bastion.contract.IHostCallback
import com.quamevio.bastion.core.security.DbBootState
import com.quamevio.bastion.core.security.LockController
import com.quamevio.bastion.core.security.SecureWindow
import com.quamevio.bastion.ui.lock.LockLayer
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
                    ToolLaunchNotices(host.launcher) { toMain(ModuleOpenHolder.Item.ModuleDetails(it)) }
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
                host.launcher.open(this, ref.packageName, request?.packageName) {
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

/**
 * Runs one module through the bridge: unlock, outside-module warning, access
 * list. Every path ends with an answer handed to [onDone].
 */
@Composable
private fun AccessFlow(
    host: ModuleHost,
    packageName: String,
    onDone: (ModuleHostCore.Answer) -> Unit,
) {
    // Bumped after every step so the module and the next step are re-derived.
    var epoch by remember { mutableIntStateOf(0) }

    // A lock fired anywhere moves this flow with it.
    val locked by LockController.isLocked().collectAsState()

    // Re-scanned only when epoch changes, so each step works from the module as it stood after the
    // previous answer.
    val module = remember(epoch) { host.scanner.find(packageName) }
    val allowed = module?.standing as? ModuleStanding.Allowed
    // A null module is passed through as is, so the outcome is computed for an unknown package
    // too.
    if (module == null || allowed == null) {
        // Unknown or not allowed module: answer at once and end the flow.
        LaunchedEffect(Unit) { onDone(host.core.accessOutcome(module, false)) }
        return
    }

    // Keyed on locked as well as epoch, so a lock fired elsewhere re-derives the step without any
    // action in this flow.
    val step = remember(epoch, locked) {
        ModuleAccessFlow.next(
            locked,
            host.sessions.isLocked(packageName),
            allowed.needsWarning,
            host.access.decided(module),
        )
    }
    when (step) {
        ModuleAccessFlow.Step.UNLOCK -> {
            // The user unlocks before the module gets anything; then the
            // flow is re-derived from its first step.
            LockLayer {
                // The lock is lifted first and the session is opened next. The epoch bump comes
                // last, so the re-derived step already sees both.
                LockController.unlock()
                // The session opens from this unlock, for the signer the
                // module stands with right now.
                host.unlockedFor(packageName, allowed.signer)
                epoch++
            }
        }

        // ACCEPT records the module's current certificates and re-derives the step. DECLINE
        // answers at once with the same outcome as an unknown module.
        ModuleAccessFlow.Step.WARNING -> OutsideModuleWarning(
            module = module,
            holdsInternet = allowed.holdsInternet,
            onAccept = {
                host.access.accept(packageName, module.facts.certs)
                epoch++
            },
            onDecline = { onDone(host.core.accessOutcome(module, false)) },
        )

        ModuleAccessFlow.Step.ACCESS -> {
            // The module's declaration is read off the main thread, once per package.
            val described by produceState<ModuleConnector.Described?>(null, packageName) {
                value = host.connector.describe(packageName)
            }
            // Whether the module is already in Tools; null when it cannot be told.
            val inTools by produceState<Boolean?>(null, packageName) {
                // A throw from inTools becomes null rather than ending the flow.
                value = runCatching { host.inTools(packageName) }.getOrNull()
            }
            // Only the declaration gates this screen; the list can show before inTools is known.
            when (val d = described) {
                null -> Waiting()
                is ModuleConnector.Described.Failed -> {
                    // The declaration could not be read: nothing is allowed.
                    NoAnswer(module) { onDone(ModuleHostCore.Answer(9)) }
                }
                is ModuleConnector.Described.Ok -> {
                    val wanting = d.wanted
                    // Only the requests that ModuleGate.offerable keeps for this signer and SDK
                    // level are listed. Only those can end up granted; the rest of wanting never
                    // reaches the screen.
                    val offerable = ModuleGate.offerable(wanting, allowed.signer, Build.VERSION.SDK_INT)
                    // Asked as if the ending were ALLOWED, because the note describes what
                    // allowing would do. An unknown or failed Tools lookup hides the note.
                    val goesToTools = inTools
                        ?.let { ModuleAccessFlow.putsInTools(ModuleAccessFlow.Ending.ALLOWED, it) }
                        ?: false
                    AccessList(
                        module = module,
                        standing = allowed,
                        capabilities = offerable,
                        addsToTools = goesToTools,
                        onAnswer = { ending, granted ->
                            // Every ending is settled by ModuleHost.accessAnswered.
                            host.accessAnswered(module, ending, granted)
                            epoch++
                        },
                    )
                }
            }
        }

        // Nothing left to ask: answer with the module's current outcome.
        ModuleAccessFlow.Step.DONE -> LaunchedEffect(Unit) {
            onDone(host.core.accessOutcome(module, false))
        }
    }
}

/** The outside-module warning screen: only the danger; no capability list. */
@Composable
private fun OutsideModuleWarning(
    module: ModuleScanner.InstalledModule,
    holdsInternet: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    BridgeScreen(
        title = "OUTSIDE MODULE",
        actions = {
            OutlinedButton(
                onClick = onDecline,
                modifier = Modifier.weight(1f).testTag("module_warning_decline"),
            ) { Text("DECLINE") }
            Button(
                onClick = onAccept,
                modifier = Modifier.weight(1f).testTag("module_warning_accept"),
            ) { Text("ACCEPT") }
        },
    ) {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.height(8.dp))
        ModuleName(module)
        Text(
            "This module is not signed by Acme. BASTION cannot tell you who " +
                "made it or what it does with what you allow it.",
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        if (holdsInternet) InternetLine()
        // The key(s) that ACCEPT records for this module.
        val multiple = module.facts.certs.size > 1
        Text(
            if (multiple) "Its signing keys (SHA-256):" else "Its signing key (SHA-256):",
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each fingerprint gets its own line with the same tag, so tests can find all of them by
        // that tag.
        KeyFingerprints(ModuleDetails.keyFingerprints(module), tag = "module_warning_key")
        Text(
            "Accept it only if you know where it came from. BASTION " +
                "remembers ${if (multiple) "these keys" else "this key"} and " +
                "refuses the module if it comes back signed differently. " +
                "You choose what it may use on the next screen.",
            modifier = Modifier.padding(top = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Shared chrome of every bridge surface: themed background, a body region
 * that scrolls when [scroll] is true, and the action row pinned at the bottom
 * so a long list can never push the answer off screen. The screen stays
 * above the keyboard.
 */
@Composable
fun BridgeScreen(
    title: String,
    actions: @Composable RowScope.() -> Unit,
    scroll: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // systemBarsPadding consumes the bar insets before imePadding, so the keyboard adds only
        // the part of its height that reaches past the navigation bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .padding(24.dp),
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
            )
            Spacer(Modifier.height(16.dp))
            // The weighted body takes whatever height is left, which keeps the button row on
            // screen however long the content is.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .let { if (scroll) it.verticalScroll(rememberScrollState()) else it },
                content = content,
            )
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                content = actions,
            )
        }
    }
}

/** Name and identifier — every bridge surface that names a module shows both. */
@Composable
fun ModuleName(module: ModuleScanner.InstalledModule) {
    Text(
        text = module.label,
        modifier = Modifier.testTag("module_bridge_name"),
        style = MaterialTheme.typography.headlineSmall,
    )
    Text(
        text = module.packageName,
        modifier = Modifier.testTag("module_bridge_package"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** The transfers-on-its-own statement, in the error color. */
@Composable
fun InternetLine(tag: String = "module_bridge_internet") {
    Text(
        text = "This module can transfer data on its own. BASTION's Network Gate cannot shut that transfer off.",
        modifier = Modifier.padding(top = 12.dp).testTag(tag),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Signing-key fingerprints in monospace, one per line, selectable for copying. */
@Composable
fun KeyFingerprints(fingerprints: List<String>, tag: String) {
    SelectionContainer {
        Column {
            fingerprints.forEach { print ->
                Text(
                    text = print,
                    modifier = Modifier.padding(top = 4.dp).testTag(tag),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Everything the module asked for, in a single list. Every request starts
 * allowed; switching one off keeps it out of the granted set.
 */
@Composable
private fun AccessList(
    module: ModuleScanner.InstalledModule,
    standing: ModuleStanding.Allowed,
    capabilities: List<String>,
    addsToTools: Boolean,
    onAnswer: (ModuleAccessFlow.Ending, Set<String>) -> Unit,
) {
    // Requests the user switched off; survives rotation.
    var denied by rememberSaveable { mutableStateOf(emptyList<String>()) }
    BridgeScreen(
        title = "MODULE ACCESS",
        actions = {
            OutlinedButton(
                onClick = { onAnswer(ModuleAccessFlow.Ending.NOT_ALLOWED, emptySet()) },
                modifier = Modifier.weight(1f).testTag("module_access_deny"),
            ) { Text("NOT ALLOWED") }
            Button(
                onClick = {
                    onAnswer(ModuleAccessFlow.Ending.ALLOWED, capabilities.filter { it !in denied }.toSet())
                },
                modifier = Modifier.weight(1f).testTag("module_access_allow"),
            ) { Text("ALLOW") }
        },
    ) {
        ModuleName(module)
        // Outside modules are labelled in the error color; every other signer reads as an Acme
        // module.
        val outside = standing.signer == ModuleSigner.OUTSIDE
        Text(
            text = if (outside) "Outside module \u2014 not signed by Acme" else "Acme module",
            modifier = Modifier.padding(top = 8.dp).testTag("module_bridge_signer"),
            color = if (outside) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
        // On this screen the transfer warning appears only for outside modules.
        if (outside && standing.holdsInternet) {
            InternetLine()
        }
        Text(
            text = if (capabilities.isEmpty()) "This module asks for nothing from BASTION."
            else "This module asks to:",
            modifier = Modifier.padding(top = 20.dp, bottom = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // With an empty list no rows appear, and ALLOW hands over an empty set.
        capabilities.forEach { id ->
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = ModuleGate.describe(id),
                    modifier = Modifier.weight(1f).padding(end = 12.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Switch(
                    checked = id !in denied,
                    onCheckedChange = { checked -> denied = if (checked) denied - id else denied + id },
                    modifier = Modifier.testTag("module_access_switch_$id"),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = MaterialTheme.colorScheme.primary,
                        checkedTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
                    ),
                )
            }
        }
        // Shown only when allowing adds the module to Tools.
        if (addsToTools) {
            Text(
                text = "BASTION adds this module to Tools.",
                modifier = Modifier.padding(top = 16.dp).testTag("module_access_tools"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            text = "You can change this later in Tools: hold the module's card, " +
                "then Module details.",
            modifier = Modifier
                .padding(top = if (addsToTools) 4.dp else 16.dp)
                .testTag("module_access_later"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * A bare background with no buttons; nothing is answered until the declaration arrives.
 */
@Composable
fun Waiting() {
    // Shown while the module's declaration is being read.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {}
}

/** Shown when the module's declaration could not be read; nothing is allowed. */
@Composable
private fun NoAnswer(module: ModuleScanner.InstalledModule, onClose: () -> Unit) {
    // CLOSE is the only action here, and it always gives the same fixed answer.
    BridgeScreen(
        title = "MODULE ACCESS",
        actions = {
            Button(
                onClick = onClose,
                modifier = Modifier.weight(1f).testTag("module_bridge_close"),
            ) { Text("CLOSE") }
        },
    ) {
        ModuleName(module)
        Text(
            text = "BASTION could not ask this module what it needs, so nothing " +
                "was allowed. Open the module again; if this stays, reinstall it.",
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

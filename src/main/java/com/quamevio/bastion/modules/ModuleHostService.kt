/*
 * Serves the host's binder interface to modules, handing out one shared stub only for a single
 * intent action. Each stub method reads the caller's uid on the binder thread and lets host.core
 * decide, then turns its result into a Bundle. Calls that may need a screen go through handle,
 * which either passes the core's answer on or returns a launch handle tied to the caller's
 * callback. Every Bundle-returning method runs inside answer, so an exception becomes status 9
 * instead of reaching the caller. Panel actions pair the core's verdict with the package
 * host.panel reports as showing.
 */
package com.quamevio.bastion.modules

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import com.quamevio.bastion.contract.IBastionHost
import com.quamevio.bastion.contract.IHostCallback
import com.quamevio.bastion.contract.IHostListener
import kotlinx.coroutines.runBlocking

/**
 * Bound service through which modules talk to the host.
 *
 * Modules bind to this service via an implicit intent action; any other
 * action gets no binder.
 */
class ModuleHostService : Service() {

    /**
     * Resolved on first use from applicationContext, and Kotlin's default lazy is synchronized, so
     * concurrent binder threads share one instance.
     */
    private val host by lazy { ModuleHost.get(applicationContext) }

    private companion object {
        private const val TAG = "ModuleHostService"

        /**
         * Callback for calls whose interface method takes none; whatever it
         * receives is dropped.
         */
        val NOBODY = object : IHostCallback.Stub() {
            override fun onResult(result: Bundle?) = Unit
        }
    }

    /**
     * A missing or different action yields null, so the bind gets no interface at all.
     */
    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == "com.quamevio.bastion.host.SERVICE") binder else null

    /**
     * Initialized when the service is constructed, before onBind can run, so the matching action
     * never gets a null binder; all bound modules share this one stub and are told apart only by
     * calling uid.
     */
    private val binder = object : IBastionHost.Stub() {

        override fun hostInfo(): Bundle =
            answer("hostInfo") { host.core.hostInfo(Binder.getCallingUid()).toBundle() }

        override fun identity(): Bundle =
            answer("identity") { host.core.identity(Binder.getCallingUid()).toBundle() }

        override fun themeTokens(): Bundle =
            answer("themeTokens") { host.core.themeTokens(Binder.getCallingUid()).toBundle() }

        override fun resolve(refs: Bundle?): Bundle =
            answer("resolve") {
                // The uid is captured before runBlocking so it is read during the incoming
                // transaction, whatever thread the core's coroutine later runs on.
                val uid = Binder.getCallingUid()
                // refs are passed as a lambda, so the Bundle is decoded only if and when the core
                // invokes it.
                runBlocking { host.core.resolve(uid) { refs?.refs() } }.toBundle()
            }

        override fun open(ref: Bundle?): Bundle =
            answer("open") {
                val uid = Binder.getCallingUid()
                // open has no callback parameter, so NOBODY stands in. A Show from the core still
                // gets status 0 and a launch handle, but whatever the screen reports is dropped.
                handle(runBlocking { host.core.open(uid) { ref?.ref() } }, NOBODY)
            }

        override fun setLinks(recordId: String?, refs: Bundle?): Bundle =
            answer("setLinks") {
                val uid = Binder.getCallingUid()
                runBlocking {
                    val result = host.core.setLinks(uid, recordId) { refs?.refs() }
                    // Only a successful write makes the link watch look again; its failure is ignored.
                    if (result.ok) runCatching { host.linkWatch.look() }
                    result
                }.toBundle()
            }

        override fun forgetLinks(): Bundle =
            answer("forgetLinks") {
                val uid = Binder.getCallingUid()
                runBlocking {
                    val result = host.core.forgetLinks(uid)
                    // A failed forget makes the link watch look at nothing.
                    if (!result.ok) return@runBlocking result
                    // Only the row count is logged, not the links themselves.
                    Log.i(TAG, "forgetLinks: ${result.values["count"]} rows")
                    runCatching { host.linkWatch.look() }
                    result
                }.toBundle()
            }

        override fun registerListener(listener: IHostListener?) {
            try {
                // The return inside try leaves the method without registering anything; exceptions
                // from the core or host are logged by class name only.
                listener ?: return
                // Callers the core gives no listener package are ignored.
                val module = host.core.listenerPackage(Binder.getCallingUid()) ?: return
                host.addListener(module, listener)
            } catch (e: Exception) {
                Log.w(TAG, "registerListener failed: ${e.javaClass.simpleName}")
            }
        }

        override fun unregisterListener(listener: IHostListener?) {
            listener?.let { host.removeListener(it) }
        }

        override fun pickHostItem(kind: String?, callback: IHostCallback?): Bundle =
            answer("pickHostItem") {
                // callback != null tells the core whether a screen result can be delivered. If it
                // still answers Show with no callback, handle returns status 6.
                handle(host.core.pickHostItem(Binder.getCallingUid(), kind, callback != null), callback)
            }

        override fun share(text: String?, summary: String?, callback: IHostCallback?): Bundle =
            answer("share") {
                handle(host.core.share(Binder.getCallingUid(), text, summary, callback != null), callback)
            }

        override fun missingItemScreen(
            ref: Bundle?,
            title: String?,
            editable: Boolean,
            callback: IHostCallback?,
        ): Bundle =
            answer("missingItemScreen") {
                handle(
                    host.core.missingItemScreen(Binder.getCallingUid(), { ref?.ref() }, title, editable, callback != null),
                    callback,
                )
            }

        override fun requestAccess(callback: IHostCallback?): Bundle =
            answer("requestAccess") {
                val uid = Binder.getCallingUid()
                // Unlike handle, a needed screen without a callback gives status 9 here rather
                // than 6. An Answered with a null answer, or any other variant, also gives 9.
                when (val r = host.core.requestAccess(uid, callback != null)) {
                    is ModuleHostCore.AccessRequest.NeedsScreen ->
                        if (callback == null) status(9)
                        else status(0).apply {
                            putParcelable("launch", host.launchHandle(r.packageName, "access", callback))
                        }
                    is ModuleHostCore.AccessRequest.Answered -> r.answer?.toBundle() ?: status(9)
                    else -> status(9)
                }
            }

        override fun reportOnScreen(token: IBinder?, onScreen: Boolean): Bundle =
            answer("reportOnScreen") {
                val uid = Binder.getCallingUid()
                // A token is watched only if the core maps the caller to a listener package;
                // otherwise it is just reported to the core as present.
                token?.let { t -> host.core.listenerPackage(uid)?.let { host.watch(it, t) } }
                val reply = host.core.reportOnScreen(uid, onScreen, token != null).toBundle()
                // Runs after the reply is built and is skipped if the core threw, since answer
                // then returns status 9.
                host.sessionsTouched()
                reply
            }

        // MARK: - Panel quick actions

        // The showing package is always read on the host side, never taken
        // from the caller.
        override fun panelBack(): Bundle = answer("panelBack") {
            val uid = Binder.getCallingUid()
            val showing = host.panel.showingPackage
            // The showing package is read once and handed to the core as a lambda, so the core and
            // moduleBack below see the same value.
            val reply = host.core.panelBack(uid, Build.VERSION.SDK_INT) { showing }
            // Only a back the core accepted reaches the panel.
            if (reply.ok && showing != null) host.panel.moduleBack(showing)
            reply.toBundle()
        }

        override fun startFromPanel(handle: PendingIntent?): Bundle = answer("startFromPanel") {
            val uid = Binder.getCallingUid()
            val showing = host.panel.showingPackage
            val reply = host.core.startFromPanel(
                uid, Build.VERSION.SDK_INT, android.os.Process.myUid(),
                { showing },
                { handle?.let { host.panel.handleOf(it) } },
            )
            // A rejection, or nothing to start, returns the core's own reply. Otherwise the result
            // depends only on whether host.panel.start succeeded: 0 or 9.
            if (!reply.ok || handle == null || showing == null) return@answer reply.toBundle()
            if (host.panel.start(showing, handle)) status(0) else status(9)
        }
    }

    // MARK: - Mapping helpers

    private fun status(code: Int): Bundle = Bundle().apply { putInt("status", code) }

    /**
     * Maps a ScreenCall to the reply. Show with a callback gives status 0 plus a "launch"
     * PendingIntent-style parcelable built from the screen's package and request kind.
     */
    private fun handle(call: ModuleHostCore.ScreenCall, callback: IHostCallback?): Bundle = when (call) {
        // No screen needed: the core's answer passes through as is.
        is ModuleHostCore.ScreenCall.Answered -> call.answer.toBundle()
        is ModuleHostCore.ScreenCall.Show -> {
            // Status 6 means a screen was required but the caller supplied no way to receive its
            // result.
            if (callback == null) status(6)
            else status(0).apply {
                // The screen reports back through the caller's own callback.
                putParcelable(
                    "launch",
                    host.launchHandle(call.screen.packageName, call.screen.requestKind, callback, call.screen),
                )
            }
        }
    }

    /**
     * Run a handler; on an exception, log only the class name and return a
     * generic error status — never a stack trace or the message.
     */
    private inline fun answer(op: String, block: () -> Bundle): Bundle =
        try {
            // Only Exception is caught, so an Error still propagates.
            block()
        } catch (e: Exception) {
            Log.w(TAG, "$op failed: ${e.javaClass.simpleName}")
            status(9)
        }
}

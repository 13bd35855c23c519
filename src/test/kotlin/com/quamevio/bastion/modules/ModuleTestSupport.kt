package com.quamevio.bastion.modules

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.quamevio.bastion.contract.IBastionHost
import com.quamevio.bastion.contract.IHostCallback
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The module host that the start (BastionApplication) made, with its database and lock. */
internal fun startModules(app: Application): ModuleHost = ModuleHost.get(app)

/** Lets [packageName] in with [grants], as the bridge's access screen does. */
internal fun letIn(host: ModuleHost, packageName: String, grants: Set<String>) {
    val module = host.scanner.find(packageName)!!
    host.access.accept(packageName, module.facts.certs)
    host.access.setGranted(module, grants)
}

/** The host binder a module gets from binding ModuleHostService. */
internal fun bindHost(): IBastionHost {
    val service = Robolectric.buildService(ModuleHostService::class.java).create().get()
    return IBastionHost.Stub.asInterface(service.onBind(Intent("com.quamevio.bastion.host.SERVICE")))
}

/** A module-side callback that keeps what the host answers. */
internal class Answers : IHostCallback.Stub() {
    val got = mutableListOf<Bundle>()
    override fun onResult(result: Bundle?) { synchronized(got) { got += result!! } }
}

/** Waits (idling the main looper) until [done] holds. */
internal fun waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/*
 * Plain JVM tests of the panel rules and of ModulePanelMachine, with no Android runtime.
 * ModulePanel's pure functions decide when a panel may be used, which start handle is acceptable
 * and what Back does. The machine is driven through a fake Device that records each request as a
 * string. The recorded list is compared in order, so the tests pin down both what the machine asks
 * for and its sequence from entering to leaving. Flags on the fake make bind or attach fail to
 * reach the fallback paths.
 */
package com.quamevio.bastion.modules

import com.quamevio.bastion.modules.ModulePanel.Back
import com.quamevio.bastion.modules.ModulePanelMachine.Left
import com.quamevio.bastion.modules.ModulePanelMachine.Size
import com.quamevio.bastion.modules.ModulePanelMachine.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModulePanelRulesTest {
    /**
     * Reused as the allowed PTG standing; the tests copy it to vary the signer.
     */
    private val ptg = ModuleStanding.Allowed(ModuleSigner.PTG, 1, needsWarning = false, holdsInternet = false)

    @Test
    fun panelNeedsPtgAndroid14AndTheGrant() {
        // A panel needs all four: PTG signer, armed, the "panel" grant and SDK 34 or newer; each
        // following line removes exactly one of them.
        assertTrue(ModulePanel.used(ptg, armed = true, runtime = setOf("panel"), sdk = 34))
        assertFalse(ModulePanel.used(ptg, armed = true, runtime = setOf("panel"), sdk = 33))
        assertFalse(ModulePanel.used(ptg, armed = true, runtime = setOf("links"), sdk = 35))
        assertFalse(ModulePanel.used(ptg.copy(signer = ModuleSigner.OUTSIDE), true, setOf("panel"), 35))
        assertFalse(ModulePanel.used(null, true, setOf("panel"), 35))
        // A start handle must be the module's own activity handle, never one the host made.
        assertTrue(ModulePanel.mayStart(ModulePanel.Handle(10_001, true), 10_001, 10_000))
        // Refused when the handle is not an activity handle, even though its uid 10_001 is the
        // module's.
        assertFalse(ModulePanel.mayStart(ModulePanel.Handle(10_001, false), 10_001, 10_000))
        // Refused when the handle's uid is the host's 10_000, even though it matches the module
        // uid given.
        assertFalse(ModulePanel.mayStart(ModulePanel.Handle(10_000, true), 10_000, 10_000))
        assertFalse(ModulePanel.mayStart(null, 10_001, 10_000))
    }

    @Test
    fun backRules() {
        // An open keyboard takes Back first; otherwise a showing panel asks the module, and with
        // nothing showing the host leaves.
        assertEquals(Back.CLOSE_KEYBOARD, ModulePanel.onHostBack(keyboardUp = true, showing = true))
        assertEquals(Back.ASK_MODULE, ModulePanel.onHostBack(false, true))
        assertEquals(Back.LEAVE, ModulePanel.onHostBack(false, false))
        // After asking, a true answer keeps the panel, while no answer (null) leaves.
        assertEquals(Back.STAY, ModulePanel.afterModuleAnswer(true))
        assertEquals(Back.LEAVE, ModulePanel.afterModuleAnswer(null))
        // A Back from the module for a panel not showing is ignored, while one for the showing
        // panel leaves.
        assertEquals(Back.STAY, ModulePanel.onModuleBack(keyboardUp = false, showingThis = false))
        assertEquals(Back.LEAVE, ModulePanel.onModuleBack(false, true))
    }

    /** Records what the machine asks of the device. */
    private class Device : ModulePanelMachine.Device {
        val calls = mutableListOf<String>()
        var binds = true
        var attaches = true
        override fun openSession(packageName: String) { calls += "open $packageName" }
        override fun decide(attempt: Int, packageName: String) { calls += "decide $attempt" }
        override fun bind(binding: Int, packageName: String) = binds.also { calls += "bind $binding" }
        override fun unbind() { calls += "unbind" }
        override fun createPanel(attempt: Int, size: Size) { calls += "create $attempt ${size.width}" }
        override fun resizePanel(attempt: Int, panelId: String, size: Size) { calls += "resize ${size.width}" }
        override fun releasePanel(panelId: String) { calls += "release $panelId" }
        /**
         * Not recorded, unlike the others, so only its result shows up in the expected list.
         */
        override fun attach(surface: Any) = attaches
        override fun discard(surface: Any) { calls += "discard" }
        override fun askBack(attempt: Int, panelId: String) { calls += "askBack" }
        override fun closeKeyboard() { calls += "closeKeyboard" }
        override fun leave(why: Left, packageName: String) { calls += "leave $why" }
        /**
         * Timers are never started, so no timeout can fire during the machine test.
         */
        override fun startTimer(timer: ModulePanelMachine.Timer, attempt: Int, delayMs: Long) = Unit
        override fun cancelTimer(timer: ModulePanelMachine.Timer) = Unit
        override fun changed(state: State) = Unit
        override fun onScreen(packageName: String, onScreen: Boolean) { calls += "onScreen $onScreen" }
    }

    @Test
    fun machineShowsResizesAsksBackAndFallsBack() {
        val device = Device()
        val m = ModulePanelMachine(device)
        // Brings the machine through enter, the screen being started and resumed, and decision 1
        // with a panel, then a first frame of 100 by 200 and the connection.
        m.enter("p")
        m.screenStarted("p", true)
        m.screenResumed("p", true)
        m.decided(1, usePanel = true)
        m.frame(Size(100, 200))
        m.connected(1)
        assertFalse(m.created(2, ModulePanelMachine.Created(0, "main", Any()))) // stale attempt
        assertTrue(m.created(1, ModulePanelMachine.Created(0, "main", Any())))
        assertEquals("p", m.showing)
        m.frame(Size(100, 200)) // same size: no resize
        m.frame(Size(300, 200))
        m.hostBack(keyboardUp = false)
        // An unhandled answer makes the machine tear down in the order asserted below and end in
        // Idle.
        m.backAnswered(1, handled = false)
        assertEquals(State.Idle, m.state)
        // "decide 1" is recorded before "open p", so the decision request comes before the session
        // is opened.
        assertEquals(
            listOf("decide 1", "open p", "onScreen true", "bind 1", "create 1 100", "resize 300", "askBack",
                "discard", "release main", "unbind", "onScreen false", "leave BACK"),
            device.calls,
        )
        // Not offered a panel: the screen is left as unavailable; a failed bind falls back to the own app.
        val other = Device().apply { binds = false }
        // Declining the panel leaves with UNAVAILABLE, while a panel accepted but failing to bind
        // (binds = false) leaves with FALLBACK.
        ModulePanelMachine(other).apply { enter("q"); decided(1, usePanel = false) }
        ModulePanelMachine(other).apply { enter("q"); decided(1, usePanel = true) }
        assertEquals(listOf("leave UNAVAILABLE", "leave FALLBACK"), other.calls.filter { it.startsWith("leave") })
    }
}

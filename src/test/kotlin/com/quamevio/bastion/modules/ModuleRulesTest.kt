package com.quamevio.bastion.modules

import com.quamevio.bastion.modules.ModuleStanding.Allowed
import com.quamevio.bastion.modules.ModuleStanding.Refused
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules module jobs rest on: classification, the gate, the request ledger and sessions. */
class ModuleRulesTest {
    private val host = setOf("aa")
    private fun facts(pkg: String = "p", id: String? = "notes", min: Int? = 1, max: Int? = 1, certs: Set<String> = host) =
        ModuleFacts(pkg, id, min, max, certs, holdsInternet = true)

    @Test
    fun classifierSignerWarningAndRefusals() {
        assertEquals(Allowed(ModuleSigner.PTG, 1, false, true), ModuleClassifier.classify(facts(), host, null))
        assertEquals(Allowed(ModuleSigner.OUTSIDE, 1, true, true), ModuleClassifier.classify(facts(certs = setOf("bb")), host, null))
        assertFalse((ModuleClassifier.classify(facts(certs = setOf("bb")), host, setOf("bb")) as Allowed).needsWarning)
        val refusals = mapOf(
            facts(id = null) to RefusalReason.NO_MODULE_ID,
            facts(id = "Bad-Id") to RefusalReason.BAD_MODULE_ID,
            facts(min = 2, max = 3) to RefusalReason.NO_VERSION_IN_COMMON,
            facts(certs = emptySet()) to RefusalReason.NOT_SIGNED,
        )
        refusals.forEach { (f, why) -> assertEquals(Refused(why), ModuleClassifier.classify(f, host, null)) }
        assertEquals(Refused(RefusalReason.KEY_CHANGED), ModuleClassifier.classify(facts(certs = setOf("cc")), host, setOf("bb")))
        assertTrue(RefusalReason.NO_VERSION_IN_COMMON.sentence(facts(min = 2, max = 3)).endsWith("Update BASTION."))
    }

    @Test
    fun duplicateIdsKeepTheSinglePtgCopy() {
        val all = listOf(facts("a"), facts("b", certs = setOf("bb")), facts("c", id = "other", certs = setOf("bb")))
        val standing = ModuleClassifier.classifyAll(all, host, emptyMap())
        assertTrue(standing["a"] is Allowed)
        assertEquals(Refused(RefusalReason.DUPLICATE_ID), standing["b"])
        assertTrue(standing["c"] is Allowed)
    }

    @Test
    fun gateStatusPrecedence() {
        val outside = Allowed(ModuleSigner.OUTSIDE, 1, needsWarning = true, holdsInternet = false)
        val ptg = Allowed(ModuleSigner.PTG, 1, needsWarning = false, holdsInternet = false)
        assertEquals(4, ModuleGate.status(null, true, true, "links", setOf("links")))
        assertEquals(4, ModuleGate.status(Refused(RefusalReason.NOT_SIGNED), true, false, null, emptySet()))
        assertEquals(1, ModuleGate.status(ptg, true, true, "links", setOf("links")))
        assertEquals(0, ModuleGate.status(ptg, true, true, null, emptySet(), needsUnlocked = false))
        assertEquals(0, ModuleGate.status(outside, false, false, null, emptySet()))
        assertEquals(2, ModuleGate.status(outside, true, false, "links", setOf("links")))
        assertEquals(2, ModuleGate.status(ptg, false, false, "links", emptySet()))
        assertEquals(3, ModuleGate.status(ptg, true, false, "share", setOf("links")))
        assertEquals(listOf("links"), ModuleGate.offerable(listOf("panel", "links", "views"), ModuleSigner.OUTSIDE, 35))
        assertEquals(listOf("links"), ModuleGate.offerable(listOf("panel", "links"), ModuleSigner.PTG, 33))
    }

    @Test
    fun requestsExpireAtTheirTtlAndKeepTheNewestFourPerPackage() {
        var now = 0L
        var n = 0
        val ledger = ModuleRequests<String>({ now }, newId = { "r${n++}" })
        val first = ledger.add("p", "pick", "cb").request
        repeat(3) { ledger.add("p", "pick", "cb") }
        val fifth = ledger.add("p", "open", "cb")
        assertEquals(listOf(first.id), fifth.dropped.map { it.id })
        assertNull(ledger.take(fifth.request.id, "pick").request) // kind mismatch finds nothing
        assertEquals(fifth.request, ledger.take(fifth.request.id, "open").request)
        now = ModuleRequests.TTL_MS
        assertEquals(3, ledger.dropExpired().size)
        assertTrue(fifth.request.claimAnswer())
        assertFalse(fifth.request.claimAnswer())
    }

    @Test
    fun sessionsLockWhenTheGateIsOnAndExpireOffScreen() {
        var now = 0L
        var gate = true
        val told = mutableListOf<String>()
        val sessions = ModuleSessions({ gate }, { 1_000L }, { now })
        sessions.listener = object : ModuleSessions.Listener {
            override fun onLockChanged(packageName: String, locked: Boolean) { told += "$packageName:$locked" }
            override fun onHoldChanged(holds: Int) { told += "holds:$holds" }
        }
        assertTrue(sessions.isLocked("p"))
        sessions.unlockedFor("p", ModuleSigner.PTG)
        assertFalse(sessions.isLocked("p"))
        sessions.onScreen("p", true)
        assertEquals(1, sessions.holdCount())
        sessions.onScreen("p", false)
        now = 999
        assertFalse(sessions.isLocked("p"))
        now = 1_000
        assertTrue(sessions.isLocked("p"))
        assertEquals(listOf("p:false", "holds:1", "holds:0", "p:true"), told)
        sessions.unlockedFor("p", ModuleSigner.OUTSIDE)
        gate = false // turning the gate off closes every session, and nothing is locked
        assertFalse(sessions.isLocked("p"))
        assertFalse(sessions.hasOpenSession("p"))
    }
}

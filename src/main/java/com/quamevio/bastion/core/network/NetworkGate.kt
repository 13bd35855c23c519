package com.quamevio.bastion.core.network

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Network Gate: BASTION stays radio-dark until the user arms it. Every client checks
 * [checkArmed] before it connects.
 *
 * While armed, the gate disarms itself once nothing has moved for the [policy]'s idle time
 * (when the policy asks for it); a transfer or a running sync holds the timer off, and the quiet
 * period counts from the later of arming and the end of the last transfer.
 */
object NetworkGate {

    /** Why the gate last disarmed. */
    enum class DisarmReason { USER, LEFT_SYNC_SCREEN, BACKGROUND, IDLE }

    private val _armed = MutableStateFlow(false)
    val armed: StateFlow<Boolean> = _armed.asStateFlow()

    private val _transferring = MutableStateFlow(false)
    /** A transfer is in flight (the top bar shows TX). */
    val transferring: StateFlow<Boolean> = _transferring.asStateFlow()

    private val _syncing = MutableStateFlow(false)
    /** A sync is running (the screen may be held on, leaving Sync asks first). */
    val syncing: StateFlow<Boolean> = _syncing.asStateFlow()

    private val _policy = MutableStateFlow(NetworkGatePolicy())
    val policyFlow: StateFlow<NetworkGatePolicy> = _policy.asStateFlow()
    val policy: NetworkGatePolicy get() = _policy.value

    /** Set before [armed] turns false, so a collector of [armed] reads the cause. */
    @Volatile
    var lastDisarmReason: DisarmReason = DisarmReason.USER
        private set

    private val main: Handler? by lazy { Looper.getMainLooper()?.let { Handler(it) } }
    private val idleDisarm = Runnable { disarm(DisarmReason.IDLE) }

    fun setPolicy(p: NetworkGatePolicy) {
        _policy.value = p
        restartIdleTimer()
    }

    fun arm() {
        _armed.value = true
        restartIdleTimer()
    }

    fun disarm(reason: DisarmReason = DisarmReason.USER) {
        main?.removeCallbacks(idleDisarm)
        lastDisarmReason = reason
        _armed.value = false
    }

    /** Success while armed, else a failure holding [NetworkGateDisarmedException]. */
    fun checkArmed(): Result<Unit> =
        if (_armed.value) Result.success(Unit) else Result.failure(NetworkGateDisarmedException())

    fun setTransferring(on: Boolean) {
        _transferring.value = on
        restartIdleTimer()
    }

    fun setSyncing(on: Boolean) {
        _syncing.value = on
        restartIdleTimer()
    }

    private fun restartIdleTimer() {
        val handler = main ?: return
        handler.removeCallbacks(idleDisarm)
        val p = _policy.value
        if (_armed.value && p.disarmAfterTransmit && !_transferring.value && !_syncing.value) {
            handler.postDelayed(idleDisarm, p.idleMillis)
        }
    }
}

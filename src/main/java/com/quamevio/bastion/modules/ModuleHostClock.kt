package com.quamevio.bastion.modules

// Wall-clock source for the host's timestamps.
internal object ModuleHostClock : () -> Long {
    /**
     * Epoch milliseconds from the device clock, which the user can change.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}

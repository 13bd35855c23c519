package com.quamevio.bastion.modules

/** Who signed a module. */
enum class ModuleSigner {
    /**
     * Only this signer holds PTG's server open; see holdsHostOpen.
     */
    PTG,
    OUTSIDE,
}

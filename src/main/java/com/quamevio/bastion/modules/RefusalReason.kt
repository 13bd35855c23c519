package com.quamevio.bastion.modules

/**
 * Why a module is kept out, each with a sentence that explains it.
 */
enum class RefusalReason(
    val text: String,
) {
    NO_MODULE_ID("It does not say which module it is."),
    BAD_MODULE_ID("Its module name is not a valid one."),
    /**
     * Unlike the other texts, this one tells the user what to update.
     */
    NO_VERSION_IN_COMMON("It was built for a different version of BASTION's module interface. Update BASTION or the module."),
    NOT_SIGNED("Its signature could not be read."),
    /**
     * This one warns the user to check before going on.
     */
    KEY_CHANGED("It is signed with a different key than the one you let it in with. Find out why before you go on."),

    /** Another installed module already has this name. */
    DUPLICATE_ID("Another installed module uses the same module name."),
}

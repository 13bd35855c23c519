package com.quamevio.bastion.modules

/**
 * What the owner must see, and in what order, before a module gets in.
 *
 * Unlocking comes first, then the warning when one is needed, then the access question.
 */
object ModuleAccessFlow {

    /** Where to stand next; [Step.DONE] when the flow is finished. */
    fun next(
        hostLocked: Boolean,
        moduleLocked: Boolean,
        needsWarning: Boolean,
        decided: Boolean,
    ): Step = when {
        // Either lock holds the flow here; the warning and the access question wait until both are
        // open.
        hostLocked || moduleLocked -> Step.UNLOCK
        // The warning comes before the access question even when an answer is already stored.
        needsWarning -> Step.WARNING
        !decided -> Step.ACCESS
        else -> Step.DONE
    }

    /**
     * Whether the resource moves into Tools once the flow has ended.
     *
     * Only an answered access question does so, and only when the resource is not in the active
     * loadout.
     */
    fun putsInTools(ending: Ending, inActiveLoadout: Boolean): Boolean =
        (ending == Ending.ALLOWED || ending == Ending.NOT_ALLOWED) && !inActiveLoadout

    enum class Step { UNLOCK, WARNING, ACCESS, DONE }

    /** Where the flow left the user. */
    enum class Ending {
        ALLOWED,
        NOT_ALLOWED,
        WARNING_DECLINED,
        CLOSED,
    }
}

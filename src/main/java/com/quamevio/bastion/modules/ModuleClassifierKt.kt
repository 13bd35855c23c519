package com.quamevio.bastion.modules

/**
 * Turns a refusal into a sentence for the user. When no contract version is in
 * common and the module states a sane range, it names which side to update;
 * otherwise it says that the module does not state its version.
 */
fun RefusalReason.sentence(
    facts: ModuleFacts,
    hostMin: Int = 1,
    hostMax: Int = 1,
): String {
    // Every other reason uses its own text unchanged.
    if (this != RefusalReason.NO_VERSION_IN_COMMON) return text
    val mMin = facts.contractMin
    val mMax = facts.contractMax
    // For example, min 3 and max 2 state no usable range.
    if (mMin == null || mMax == null || mMin < 1 || mMin > mMax) {
        // Without a sane range there is no telling which side is behind.
        return "It does not say which version of BASTION's module interface it was built for."
    }
    // For example, module 2..4 against host 1..1 gives "Update BASTION". Overlapping ranges fall
    // back to text.
    return when {
        mMin > hostMax ->
            "It was built for a newer version of BASTION's module interface than this BASTION serves. Update BASTION."
        mMax < hostMin ->
            "It was built for an older version of BASTION's module interface, which this BASTION no longer serves. Update the module."
        else -> text
    }
}

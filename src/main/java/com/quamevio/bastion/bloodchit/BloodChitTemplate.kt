package com.quamevio.bastion.bloodchit

import com.quamevio.bastion.core.profile.AOR
import com.quamevio.bastion.core.profile.BloodChitNationality

/** A single country's blood chit: the source text + translations per AOR. */
data class BloodChitTemplate(
    val nationality: BloodChitNationality,
    val sourceText: String,
    val translations: Map<AOR, List<TranslatedMessage>>,
)

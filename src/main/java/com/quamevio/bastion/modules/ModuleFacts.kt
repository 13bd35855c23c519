package com.quamevio.bastion.modules

// What is known about the package asking for permission - facts, never a verdict.
//  moduleId null means the package declared no module id.
//  certs holds the package's signing-certificate digests.
data class ModuleFacts(
    val packageName: String,
    val moduleId: String?,
    val contractMin: Int?,
    val contractMax: Int?,
    val certs: Set<String>,
    val holdsInternet: Boolean,
)

package com.quamevio.bastion.modules

/** An installed module that was looked up. */
private class Looked(
    val module: ModuleScanner.InstalledModule,
)

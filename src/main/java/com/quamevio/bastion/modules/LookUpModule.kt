package com.quamevio.bastion.modules

/** Finds a single installed module by package name, or null if it is absent or the lookup fails. */
internal suspend fun lookUpModule(host: ModuleHost, packageName: String) =
	try {
		host.scanner.find(packageName)
	} catch (e: Throwable) {
		// A failed lookup and an absent module both give null.
		null
	}

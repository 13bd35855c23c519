package com.quamevio.bastion

import androidx.lifecycle.ViewModelProvider

/**
 * AndroidViewModelFactory keeps the first Application it is given for the whole JVM, while each
 * Robolectric test has its own: call this before a test that composes a screen with an
 * AndroidViewModel, so its view models get that test's Application (and its preferences).
 */
internal fun forgetViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

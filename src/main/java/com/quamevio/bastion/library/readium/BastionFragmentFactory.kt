package com.quamevio.bastion.library.readium

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import org.readium.r2.navigator.epub.EpubNavigatorFragment

/**
 * Builds [EpubNavigatorFragment] through the session's factory, or a dummy
 * factory when none is set. All other fragments are built as usual.
 */
class BastionFragmentFactory : FragmentFactory() {
    /**
     * A null session factory falls back to the dummy factory, so the fragment manager can still
     * recreate the navigator by class name.
     */
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
        if (className == EpubNavigatorFragment::class.java.name) {
            (ReadiumSession.factory ?: EpubNavigatorFragment.createDummyFactory())
                .instantiate(classLoader, className)
        } else {
            super.instantiate(classLoader, className)
        }
}

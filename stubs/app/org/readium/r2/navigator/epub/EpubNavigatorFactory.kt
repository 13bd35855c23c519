// Stand-in for Readium's EpubNavigatorFactory: builds the FragmentFactory that makes the EPUB
// navigator fragment for one publication.
package org.readium.r2.navigator.epub

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class EpubNavigatorFactory(private val publication: Publication) {

    fun createFragmentFactory(
        initialLocator: Locator?,
        initialPreferences: EpubPreferences = EpubPreferences(),
        listener: EpubNavigatorFragment.Listener? = null,
        configuration: EpubNavigatorFragment.Configuration = EpubNavigatorFragment.Configuration(),
    ): FragmentFactory = navigatorFactory {
        EpubNavigatorFragment(publication, initialLocator, initialPreferences, listener, configuration)
    }
}

/** A FragmentFactory that makes [EpubNavigatorFragment]s with [make], and other fragments as usual. */
internal fun navigatorFactory(make: () -> EpubNavigatorFragment): FragmentFactory = object : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
        if (className == EpubNavigatorFragment::class.java.name) make() else super.instantiate(classLoader, className)
}

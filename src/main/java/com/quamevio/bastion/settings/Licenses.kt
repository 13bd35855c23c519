/*
 * Holds a fixed catalogue of credit entries, each pairing three display strings with one or more
 * asset paths, and turns an entry's paths into one readable text. NOTICES is built once, when the
 * object is first used. Several entries reuse the shared APACHE path, and one entry takes the
 * whole PDFIUM_LIBRARIES list, which is built by prefixing each bare file name with the PDFIUM
 * folder. fullText opens each path through the AssetManager the caller passes in, decodes it as
 * UTF-8, normalises it and joins the sections with blank lines. A missing or unreadable asset
 * becomes a placeholder line naming its path rather than an exception, so one bad path never hides
 * the other sections.
 */
package com.quamevio.bastion.settings

import android.content.res.AssetManager

/**
 * The app's open-source credits and licences (Settings → Licenses).
 * Each notice points to the full licence / notice text bundled in the assets
 * (under licenses/ or readium/), which is read with [fullText].
 */
object Licenses {
    /** Shared full-text assets. */
    private const val APACHE = "licenses/apache-2.0.txt"

    /**
     * Folder prefix joined to file names by plain string concatenation in the map below, so it
     * must keep its trailing slash: "zlib.txt" becomes "licenses/pdfium/zlib.txt". The two core
     * entries in NOTICES spell this folder out in full instead of using the constant, so moving
     * the folder means changing those literals as well.
     */
    private const val PDFIUM = "licenses/pdfium/"

    /** Licence/notice texts of the libraries bundled inside PDFium (under [PDFIUM]). */
    private val PDFIUM_LIBRARIES: List<String> =
        listOf(
            "freetype.txt",
            "harfbuzz.txt",
            "icu.txt",
            "libjpeg_turbo.md",
            "libjpeg_turbo.ijg", // two notice variants
            "libopenjpeg.txt",
            "lcms.txt",
            "libpng.txt",
            "zlib.txt",
            "abseil.txt",
            "fast_float.txt",
            "simdutf.txt",
            "highway.txt",
            "dragonbox-Apache2-LLVM.txt",
            "dragonbox-Boost.txt",
            "agg23.txt",
            "libunwind.txt",
            "llvm-libc.txt",
            "cpu_features.txt",
            "catapult.txt",
        ).map { "$PDFIUM$it" }

    /** The credits shown on the Licenses screen. */
    val NOTICES: List<Notice> =
        listOf(
            Notice(
                "AndroidX & Jetpack Compose",
                "Apache License 2.0",
                "© The Android Open Source Project",
                listOf(APACHE),
            ),
            Notice(
                "Kotlin, kotlinx.coroutines, kotlinx.serialization, kotlinx-datetime",
                "Apache License 2.0",
                "© Kotlin Foundation / JetBrains s.r.o.",
                listOf(APACHE),
            ),
            Notice(
                "MapLibre Native (android-sdk)",
                "BSD-2-Clause",
                "© MapLibre contributors (derived from Mapbox GL Native)",
                listOf("licenses/maplibre-native.txt"),
            ),
            Notice(
                "SQLCipher for Android",
                "BSD-style (SQLCipher)",
                "© Zetetic LLC",
                listOf("licenses/sqlcipher.txt"),
            ),
            Notice(
                "JSch (mwiede fork)",
                "BSD-style (JSch)",
                "© Atsuhiko Yamanaka / JCraft & contributors",
                listOf("licenses/jsch.txt"),
            ),
            Notice(
                "ZXing Android Embedded + core",
                "Apache License 2.0",
                "© JourneyApps / ZXing authors",
                listOf(APACHE),
            ),
            Notice(
                "Readium Kotlin Toolkit (the book reader)",
                "BSD-3-Clause",
                "© 2017 Readium",
                listOf("licenses/readium.txt"),
            ),
            Notice(
                "Readium CSS",
                "BSD-3-Clause",
                "© 2017 Readium",
                listOf("licenses/readium-css.txt"),
            ),
            // The PDF engine: the PDFium core, its build, and the third-party libraries bundled in it.
            Notice(
                "PDFium (the PDF engine)",
                "BSD-3-Clause",
                "© The PDFium Authors",
                listOf("licenses/pdfium/pdfium.txt"),
            ),
            Notice(
                "pdfium-binaries (the build of PDFium)",
                "MIT",
                "© Benoit Blanchon",
                listOf("licenses/pdfium/pdfium-binaries.txt"),
            ),
            Notice(
                "Libraries inside PDFium: FreeType, HarfBuzz, ICU, libjpeg-turbo, OpenJPEG, Little CMS, libpng, zlib, Abseil, fast_float, simdutf, Highway, dragonbox, AGG, libunwind, LLVM libc, cpu_features, Catapult",
                "Each its own (FreeType License, MIT, Unicode, IJG + BSD-3, BSD-2, libpng, zlib, Apache 2.0, …)",
                "Portions of this software are copyright © The FreeType Project (www.freetype.org). All rights reserved.",
                PDFIUM_LIBRARIES,
            ),
            Notice(
                "RE2/J (search by pattern)",
                "BSD-3-Clause (Go licence)",
                "© The Go Authors",
                listOf("licenses/re2j.txt"),
            ),
            Notice(
                "jsoup",
                "MIT",
                "© Jonathan Hedley",
                listOf("licenses/jsoup.txt"),
            ),
            Notice(
                "Timber, koi (used by Readium)",
                "Apache License 2.0",
                "© Jake Wharton · © mcxiaoke",
                listOf(APACHE),
            ),
            // ── Typefaces ──────────────────
            Notice(
                "OpenDyslexic (typeface)",
                "SIL Open Font License 1.1",
                "© Abbie Gonzalez, Reserved Font Name OpenDyslexic",
                listOf("readium/fonts/LICENSE-OpenDyslexic.txt"),
            ),
            Notice(
                "AccessibleDfA (typeface)",
                "SIL Open Font License 1.1",
                "© Orange SA",
                listOf("readium/readium-css/fonts/LICENSE-AccessibleDfa"),
            ),
            Notice(
                "iA Writer Duospace (typeface)",
                "SIL Open Font License 1.1",
                "© Information Architects Inc. (IBM Plex Mono)",
                listOf("readium/readium-css/fonts/LICENSE-IaWriterDuospace.md"),
            ),
            Notice(
                "Open Sans (typeface)",
                "Apache License 2.0",
                "© Google / Steve Matteson",
                listOf(APACHE),
            ),
            Notice(
                "Noto Sans (typeface)",
                "SIL Open Font License 1.1",
                "© The Noto Project Authors",
                listOf("licenses/noto-sans-ofl.txt"),
            ),
            // ── Map data and map styles ──────────────────
            Notice(
                "Natural Earth (basemap data)",
                "Public Domain",
                "Made with Natural Earth — naturalearthdata.com",
                listOf("licenses/natural-earth.txt"),
            ),
            Notice(
                "OpenMapTiles map styles (OSM Bright, Dark Matter)",
                "BSD-3-Clause (code) + CC-BY 4.0 (design)",
                "© 2024 MapTiler.com & OpenMapTiles contributors — openmaptiles.org",
                listOf(
                    "licenses/openmaptiles-osm-bright.txt",
                    "licenses/openmaptiles-dark-matter.txt",
                    "licenses/cc-by-4.0.txt",
                ),
            ),
            Notice(
                "Vector map data (OpenMapTiles tiles)",
                "CC-BY 4.0 (OpenMapTiles) · ODbL (OpenStreetMap)",
                "© OpenMapTiles — openmaptiles.org · © OpenStreetMap contributors — openstreetmap.org/copyright",
                listOf("licenses/cc-by-4.0.txt", "licenses/odbl-1.0.txt"),
            ),
        )

    /** Full licence/notice text for [notice], joined section-by-section (single body or headed). */
    fun fullText(
        assets: AssetManager,
        notice: Notice,
    ): String =
        notice.texts.joinToString("\n\n") { path ->
            val body =
                runCatching {
                    // runCatching catches any exception from open or from reading, such as a path
                    // absent from the assets, and getOrElse turns it into a message that names the
                    // path. use closes the stream whether or not the read succeeds. readBytes
                    // loads the whole file into memory before it is decoded as UTF-8.
                    assets.open(path).use { it.readBytes().toString(Charsets.UTF_8) }
                }.getOrElse { "(This text could not be read: $path)" }
            // Converting CRLF to LF makes files saved with Windows line endings look like the
            // rest. trim drops leading and trailing blank lines, so the "\n\n" separator leaves
            // exactly one blank line between sections. The placeholder text goes through the same
            // cleanup.
            val cleaned = body.replace("\r\n", "\n").trim()
            // A heading is added only when the entry has more than one path. For example, the
            // map-style entry with three paths gives three sections, the first headed "──
            // openmaptiles-osm-bright.txt ──". A single-path entry, such as any APACHE one,
            // returns the bare body. The test counts paths, not successful reads, so a failed file
            // still gets its heading. substringAfterLast returns the whole path if it has no
            // slash, and an empty texts list gives an empty string.
            if (notice.texts.size > 1) "── ${path.substringAfterLast('/')} ──\n\n$cleaned" else cleaned
        }
}

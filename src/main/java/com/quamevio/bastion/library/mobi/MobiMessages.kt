package com.quamevio.bastion.library.mobi

/**
 * Error text for MOBI/AZW3 problems. Each message names the technical failure
 * in plain words.
 */
object MobiMessages {
    const val NOT_MOBI = "Not a MOBI file"
    const val DRM =
        "This book is copy-protected (DRM). BASTION can't open protected " +
            "books; use a DRM-free copy."
    const val TRUNCATED = "File is missing or truncated"
    const val MALFORMED = "Could not parse MOBI structure"
    const val NO_TEXT = "No readable text found in this MOBI"
    const val KF8_FALLBACK =
        "This Kindle (KF8/AZW3) book is shown as extracted text — formatting " +
            "and images are not preserved"

    /**
     * Carries the raw compression code, so an unsupported value can be told apart in the message
     * shown.
     */
    fun unknownCompression(code: Int) = "Unknown MOBI compression ($code)"
}

package org.readium.r2.navigator.epub

import android.annotation.SuppressLint
import android.view.textclassifier.TextClassifier
import android.webkit.WebView

/**
 * Turns the WebView's text classifier off, unless smart selection is wanted.
 */
public object BastionSelection {

    /** Any failure to set the classifier is ignored. */
    @SuppressLint("NewApi")
    public fun apply(webView: WebView, smartSelection: Boolean) {
        runCatching {
            webView.setTextClassifier(if (smartSelection) null else TextClassifier.NO_OP)
        }
    }
}

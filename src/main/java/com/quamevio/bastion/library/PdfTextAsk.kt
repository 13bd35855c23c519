package com.quamevio.bastion.library

/**
 * Private to this file, so only code here can create or match these cases.
 */
private sealed interface PdfTextAsk {
    data class Make(val counts: Triple<Int, Int, Int>) : PdfTextAsk
    data class Remove(val books: Int) : PdfTextAsk
}

package com.quamevio.bastion.sync

import android.content.Context
import android.net.Uri
import com.quamevio.bastion.core.qr.QrPicture

/** Reads a server setup code out of a picture (a photo or a screenshot of the code's QR). */
object AssembleSetupCode {
    /** The setup code's text, or null when the picture holds no readable code. */
    suspend fun fromPicture(context: Context, uri: Uri): String? =
        (QrPicture.read(context, uri) as? QrPicture.Outcome.Found)?.text
}

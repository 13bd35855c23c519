/*
 * Turns a picked image into license text: it waits on QrPicture.read and passes decoded text to
 * the callback, while the two failure outcomes show a long toast instead.
 */
package com.quamevio.bastion.core.enterprise

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.quamevio.bastion.core.qr.QrPicture

/** Decode a picked license-QR image and hand its text to [useLicense]. */
suspend fun readLicensePicture(
    context: Context,
    uri: Uri,
    useLicense: (String) -> Unit,
) {
    // The when covers all three outcomes, so useLicense runs at most once and never when decoding
    // fails.
    when (val outcome = QrPicture.read(context, uri)) {
        is QrPicture.Outcome.Found -> useLicense(outcome.text)
        QrPicture.Outcome.NoCode ->
            Toast.makeText(context, "No QR code found in that picture.", Toast.LENGTH_LONG).show()
        QrPicture.Outcome.Unreadable ->
            Toast.makeText(context, "Couldn't open that picture.", Toast.LENGTH_LONG).show()
    }
}

/*
 * Turns a picked picture into form input. QrPicture.read sorts the image into Found, NoCode or
 * Unreadable, and only Found text reaches useCode, which fills the shared form states with
 * fromPicture set. The other two outcomes leave every form field alone and only set scanError.
 */
package com.quamevio.bastion.sync

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.quamevio.bastion.core.qr.QrPicture
import com.quamevio.bastion.sync.model.AuthType
import com.quamevio.bastion.sync.model.SourceKind
import com.quamevio.bastion.sync.model.Transport

/**
 * Reads a QR code from the picture at [uri] with [QrPicture] and feeds its text
 * through the same [useCode] path the live QR scan uses, marking the form as
 * filled from a picture. When the picture has no code or can't be opened, the
 * matching message goes to [scanError].
 */
internal suspend fun readPictureIntoForm(
    context: Context,
    uri: Uri,
    scanError: MutableState<String>,
    filledFromPicture: MutableState<Boolean>,
    name: MutableState<String>,
    transport: MutableState<Transport>,
    host: MutableState<String>,
    port: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    authType: MutableState<AuthType>,
    remotePath: MutableState<String>,
    sourceKind: MutableState<SourceKind>,
    lane: MutableState<String>,
) {
    when (val outcome = QrPicture.read(context, uri)) {
        is QrPicture.Outcome.Found ->
            useCode(
                context, scanError, filledFromPicture,
                name, transport, host, port, username, password, authType, remotePath,
                sourceKind, lane,
                code = outcome.text,
                fromPicture = true,
            )
        // Both failure branches overwrite scanError but leave filledFromPicture and the fields as
        // they were, so a form filled earlier survives a bad picture.
        QrPicture.Outcome.NoCode -> scanError.value = "No QR code found in that picture."
        QrPicture.Outcome.Unreadable -> scanError.value = "Couldn't open that picture."
    }
}

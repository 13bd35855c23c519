package com.quamevio.bastion.core.ui

import android.net.Uri

/**
 * Document URI of the root of the primary shared storage volume.
 */
val STORAGE_ROOT_URI: Uri =
    Uri.parse("content://com.android.externalstorage.documents/document/primary%3A")

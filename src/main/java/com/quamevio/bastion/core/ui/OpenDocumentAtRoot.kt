package com.quamevio.bastion.core.ui

import android.content.Context
import android.content.Intent
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts

/** The system's open-document picker, starting at the root of the shared storage ([STORAGE_ROOT_URI]). */
class OpenDocumentAtRoot : ActivityResultContracts.OpenDocument() {
    override fun createIntent(context: Context, input: Array<String>): Intent =
        super.createIntent(context, input).putExtra(DocumentsContract.EXTRA_INITIAL_URI, STORAGE_ROOT_URI)
}

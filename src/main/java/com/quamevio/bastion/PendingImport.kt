/*
 * Bundles a Uri with a MapFormat as one read-only value compared by content.
 */
package com.quamevio.bastion

import android.net.Uri
import com.quamevio.bastion.maps.model.MapFormat

data class PendingImport(val uri: Uri, val format: MapFormat)

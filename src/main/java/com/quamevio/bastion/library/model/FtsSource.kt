/*
 * Ranks the sources of a document's full-text index; only NONE is unsearchable.
 */
package com.quamevio.bastion.library.model

enum class FtsSource(val rank: Int) {
    NONE(0),
    DEVICE_EXTRACTED(1),
    COMPANION(2),
    NATIVE(3);

    val searchable: Boolean get() = this != NONE
}

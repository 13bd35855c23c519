/*
 * Lookup states: Looking, then Done with an optional Ask.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.modules.LinkedDelete

sealed interface LinkedLookup {
    data object Looking : LinkedLookup
    data class Done(val ask: LinkedDelete.Ask?) : LinkedLookup
}

/*
 * Supplies a grid content-type function that returns null for any item it is given.
 */
package com.quamevio.bastion.library

@Suppress("unused", "UNUSED_PARAMETER")
public object LazyGridNoContentType : Function1<Any?, Nothing?> {
  public override fun invoke(item: Any?): Nothing? = null
}

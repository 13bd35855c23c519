/*
 * Distinguishes PIN entry from emergency entry within this lock UI package.
 */
package com.quamevio.bastion.ui.lock

private enum class LockEntryMode { PIN, EMERGENCY }

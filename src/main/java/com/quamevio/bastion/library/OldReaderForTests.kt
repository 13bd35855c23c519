package com.quamevio.bastion.library

/**
 * Test-only switch for the old reader. `@Volatile` so a write from a test is
 * visible to readers on other threads.
 */
internal object OldReaderForTests {
    /**
     * Starts false and keeps whatever value a test last wrote.
     */
    @Volatile var on = false
}

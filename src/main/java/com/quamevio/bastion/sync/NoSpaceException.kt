/*
 * Signals, as an IOException, that the server lacks enough space.
 */
package com.quamevio.bastion.sync

import java.io.IOException

/**
 * Code that catches IOException also catches this; its message never varies.
 */
class NoSpaceException :
        IOException("Not enough space on the server")

package com.quamevio.bastion.library.mobi

/** A MOBI/PDB structure that can't be read; the message is shown to the user. */
class MobiFormatException(message: String) : Exception(message)

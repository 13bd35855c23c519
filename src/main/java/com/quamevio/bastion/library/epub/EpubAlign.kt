/*
 * Lists the four horizontal alignments that paragraph and heading blocks can carry.
 */
package com.quamevio.bastion.library.epub

enum class EpubAlign { START, CENTER, END, JUSTIFY }

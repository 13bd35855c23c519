/*
 * Pairs a title and a publication Link with an integer depth.
 */
package com.quamevio.bastion.library.readium

import org.readium.r2.shared.publication.Link

data class ContentsLine(val title: String, val link: Link, val depth: Int)

package com.quamevio.bastion.maps

import com.quamevio.bastion.database.MapPackageEntity

/** Converts [doc] into an overlay keyed by the package's md5, or by its id when there is none. */
@Suppress("unused")
private fun convertResult(doc: KmlParser.KmlDocument, pkg: MapPackageEntity, model: MapsViewModel, palette: List<Pair<String, Int>>) =
    OverlayConverter.convert(
        doc,
        pkg.md5 ?: pkg.id,
        pkg.name,
        model.activeAor.value,
        palette,
    )

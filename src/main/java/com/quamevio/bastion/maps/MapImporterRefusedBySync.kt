package com.quamevio.bastion.maps

fun MapImporter.refusedBySyncCheck(fileName: String, md5: String?): Boolean {
        // Either bundled base file name is always refused.
        if (fileName == "world_base.mbtiles" || fileName == "base_natural_earth.mbtiles") return true
        if (md5 == null) return false
        return md5 == bundledBaseMd5() || md5 == "a2ae45588ae6a8adbf3fdc02dbb19281" || revocationStore.isBlocked(md5)
    }

// Stand-in for MapLibre Native Android's entry point (org.maplibre.android.MapLibre). The real one
// loads the native renderer; here it only keeps the application context.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        @Volatile private var instance: MapLibre? = null

        @JvmStatic
        fun getInstance(context: Context): MapLibre = instance ?: synchronized(this) {
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
        }
    }
}

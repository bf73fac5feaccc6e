// Stand-in for Google Play services' fused location provider, which needs Play services on a device: only
// the members that the app's LocationManager calls. It answers with the position that Android's own
// LocationManager holds (GPS first, then network), which Robolectric lets a test or a try set.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun known(): Location? = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstNotNullOfOrNull { locationManager.getLastKnownLocation(it) }

    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken): Task<Location?> =
        Task.of { if (cancellationToken.isCancellationRequested) null else known() }

    val lastLocation: Task<Location?> get() = Task.of { known() }
}

object LocationServices {
    @JvmStatic fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

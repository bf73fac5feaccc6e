package com.example.oriondating.libs

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * Manager class for handling location-related operations.
 * 
 * Manages getting the user's current location using Google Play Services' Fused Location Provider.
 * 
 * @property context Context used for permission checks and location services
 */
class LocationManager(private val context: Context) {

    // Fused location provider client for access to location services
    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        // Created on first use, so constructing this class does not touch Play Services.
        LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Checks if required location permissions are granted.
     * 
     * @return True if either fine or coarse location permission is granted, false otherwise
     */
    fun hasLocationPermissions(): Boolean {
        // This only reads the current grant state and never prompts the user.
        val fineLocationGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarseLocationGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        Timber.tag("LocationManager").d("Fine location permission granted: $fineLocationGranted")
        Timber.tag("LocationManager").d("Coarse location permission granted: $coarseLocationGranted")

        // Coarse permission alone passes this check, so a high-accuracy request may still return
        // only approximate positions.
        return fineLocationGranted || coarseLocationGranted
    }

    /**
     * Checks if location services (GPS/network location providers) are enabled on the device.
     * 
     * @return True if location services are enabled, false otherwise
     */
    fun isLocationEnabled(): Boolean {
        // When reached from getCurrentLocation, a failed cast here is caught there and reported as
        // UnknownError.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        val gpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
        
        Timber.tag("LocationManager").d("GPS provider enabled: $gpsEnabled")
        Timber.tag("LocationManager").d("Network provider enabled: $networkEnabled")
        
        // Either provider being on counts as enabled, even if it cannot deliver the requested
        // accuracy.
        return gpsEnabled || networkEnabled
    }

    /**
     * Gets the user's current location.
     * 
     * Falls back to the last known location when the current location is unavailable.
     * 
     * @return LocationResult.Success with the location, or a LocationResult.Failure describing what went wrong
     */
    suspend fun getCurrentLocation(): LocationResult = suspendCancellableCoroutine { continuation ->
        try {
            // Check for permissions first
            if (!hasLocationPermissions()) {
                continuation.resume(LocationResult.Failure.PermissionDenied())
                // Returning right after resuming keeps the continuation from being resumed a
                // second time below.
                return@suspendCancellableCoroutine
            }
            
            // Check if location services are enabled
            if (!isLocationEnabled()) {
                continuation.resume(LocationResult.Failure.LocationDisabled())
                return@suspendCancellableCoroutine
            }

            Timber.tag("LocationManager").d("Starting location fetch")
            
            // Create cancellation token for the location request
            val cancellationTokenSource = CancellationTokenSource()
            
            // Set up cancellation handler
            continuation.invokeOnCancellation {
                // Cancelling the token stops the pending fused request once the calling coroutine
                // is cancelled.
                cancellationTokenSource.cancel()
                Timber.tag("LocationManager").d("Location request cancelled")
            }

            // Request current location with high accuracy
            fusedLocationClient.getCurrentLocation(
                Priority.PRIORITY_HIGH_ACCURACY,
                cancellationTokenSource.token
            ).addOnSuccessListener { location: Location? ->
                if (location != null) {
                    Timber.tag("LocationManager").d("Location fetched successfully - " +
                            "Latitude: ${location.latitude}, " +
                            "Longitude: ${location.longitude}, " +
                            "Accuracy: ${location.accuracy}m")
                    // Success and failure listeners are exclusive, so each path resumes the
                    // continuation exactly once.
                    continuation.resume(LocationResult.Success(location))
                } else {
                    Timber.tag("LocationManager").w("Current location is null, falling back to last known location")
                    // Try to get last known location as fallback
                    tryLastLocation(continuation)
                }
            }.addOnFailureListener { exception ->
                Timber.tag("LocationManager").e("Failed to get current location: ${exception.message}")
                // Try to get last known location as fallback
                tryLastLocation(continuation)
            }
        } catch (e: SecurityException) {
            Timber.tag("LocationManager").e("Security exception while fetching location: ${e.message}")
            // Permission can be revoked between the check above and the request, which surfaces as
            // this exception.
            continuation.resume(LocationResult.Failure.PermissionDenied("Security exception: ${e.message}"))
        } catch (e: Exception) {
            Timber.tag("LocationManager").e("Error fetching location: ${e.message}")
            continuation.resume(LocationResult.Failure.UnknownError(e))
        }
    }
    
    /**
     * Attempts to get the last known location as a fallback.
     * 
     * @param continuation The coroutine continuation to resume with the result
     */
    private fun tryLastLocation(continuation: CancellableContinuation<LocationResult>) {
        try {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    if (location != null) {
                        // Check if the location is too old (more than 1 hour)
                        val timeNow = System.currentTimeMillis()
                        val locationTime = location.time
                        // 60 * 60 * 1000 = 3,600,000 ms.
                        val oneHourMs = 60 * 60 * 1000L
                        
                        // A fix 61 minutes old gives 3,660,000 > 3,600,000 and is stale; exactly
                        // one hour old is still accepted. A timestamp ahead of the device clock
                        // gives a negative difference and counts as fresh.
                        if (timeNow - locationTime > oneHourMs) {
                            Timber.tag("LocationManager").w("Last known location is stale")
                            continuation.resume(LocationResult.Failure.StaleLocation())
                        } else {
                            Timber.tag("LocationManager").d("Last known location - " +
                                    "Latitude: ${location.latitude}, " +
                                    "Longitude: ${location.longitude}")
                            continuation.resume(LocationResult.Success(location))
                        }
                    } else {
                        Timber.tag("LocationManager").e("Last known location was also null")
                        // No cached fix at all is reported as UnknownError, not StaleLocation.
                        continuation.resume(LocationResult.Failure.UnknownError(Exception("Unable to get location")))
                    }
                }
                .addOnFailureListener { exception ->
                    Timber.tag("LocationManager").e("Failed to get last location: ${exception.message}")
                    // The fallback's own failure is returned as-is with no further retry.
                    continuation.resume(LocationResult.Failure.UnknownError(exception))
                }
        } catch (e: SecurityException) {
            Timber.tag("LocationManager").e("Security exception while fetching last location: ${e.message}")
            continuation.resume(LocationResult.Failure.PermissionDenied("Security exception: ${e.message}"))
        }
    }

    /**
     * Location result type for handling different outcomes.
     */
    sealed class LocationResult {
        /**
         * Success result containing the location data.
         */
        data class Success(val location: Location) : LocationResult()
        
        /**
         * Failure result with different failure causes.
         */
        sealed class Failure : LocationResult() {
            /**
             * The default reason is replaced with the exception message when a SecurityException
             * is caught.
             */
            data class PermissionDenied(val reason: String = "Location permission denied") : Failure()
            data class LocationDisabled(val reason: String = "Location services disabled") : Failure()
            data class StaleLocation(val reason: String = "Last known location is too old") : Failure()
            data class NetworkError(val exception: Exception) : Failure()
            data class GPSError(val exception: Exception) : Failure()
            data class UnknownError(val exception: Exception) : Failure()
        }
    }
    
    /**
     * Callers can use this code to match a permission request with its result.
     */
    companion object {
        /**
         * Request code for location permissions
         */
        const val LOCATION_PERMISSION_REQUEST_CODE = 1001
    }
}

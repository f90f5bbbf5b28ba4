/*
 * Wraps Android's LocationManager to deliver GPS and, optionally, network fixes plus GNSS
 * satellite statistics to a single Callback. start checks permissions and provider state, calls
 * stop to clear any earlier session, can start a foreground service, then registers a listener and
 * GNSS callbacks on the main looper. Each satellite update recomputes the public satellite counts
 * and signal-strength fields, which status() bundles into a LocationEngineStatus snapshot. stop
 * unregisters everything it registered, resets the statistics and stops the foreground service.
 * The engine is stateful, so at most one session's registrations are held at a time.
 */
package cn.elrozo.coach.location

import android.content.Context
import android.location.GnssMeasurementsEvent
import android.location.GnssNavigationMessage
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class LocationEngine {
    /**
     * Written only by the location listener and not cleared by stop(), so it can still hold the
     * last fix of an earlier session.
     */
    var lastLocation: Location? = null
        private set

    var visibleSatellites: Int = 0
        private set

    var usedSatellites: Int = 0
        private set

    /**
     * These three stay null until a satellite update has at least one finite, positive C/N0
     * reading, and are reset to null by stop().
     */
    var maxCn0DbHz: Float? = null
        private set

    var meanCn0DbHz: Float? = null
        private set

    /**
     * Average of the four strongest readings among satellites used in the fix, not among all
     * visible ones.
     */
    var top4Cn0DbHz: Float? = null
        private set

    private var locationManager: LocationManager? = null
    private var listener: LocationListener? = null
    private var gnssCallback: GnssStatus.Callback? = null
    private var measurementsCallback: GnssMeasurementsEvent.Callback? = null
    private var navigationMessageCallback: GnssNavigationMessage.Callback? = null
    private var serviceContext: Context? = null
    /**
     * Set only after the foreground service start call returns without throwing, and cleared when
     * stop() stops it.
     */
    var foregroundServiceActive = false
        private set

    /**
     * All of these are invoked on the main looper, because every registration in start passes the
     * main Looper or a Handler on it.
     */
    interface Callback {
        fun onLocation(location: Location)
        fun onStatus(status: LocationEngineStatus)
        fun onError(error: LocationEngineError)
        fun onRawMeasurements(event: GnssMeasurementsEvent)
        fun onNavigationMessage(message: GnssNavigationMessage)
    }

    fun start(
        context: Context,
        options: LocationEngineOptions,
        callback: Callback
    ): LocationEngineError? {
        val hasFinePermission = LocationPermissionChecker.hasFineLocation(context)
        val hasCoarsePermission = LocationPermissionChecker.hasCoarseLocation(context)
        // Coarse permission alone is enough only when network fixes are allowed, e.g. fine denied,
        // coarse granted and allowNetwork true passes, but then only the network provider is used.
        if (!hasFinePermission && !(options.allowNetwork && hasCoarsePermission)) {
            return LocationEngineError("NO_FINE_LOCATION_PERMISSION", "请在应用权限中开启精确位置")
        }

        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return LocationEngineError("NO_LOCATION_MANAGER", "系统定位服务不可用")

        // GPS is used only with fine permission, whatever allowNetwork says.
        val gpsEnabled = hasFinePermission && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = options.allowNetwork &&
            (hasFinePermission || hasCoarsePermission) &&
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // The error code depends on the options, so a GPS-only caller is told to enable GPS
        // specifically.
        if (!gpsEnabled && !networkEnabled) {
            return if (options.allowNetwork) {
                LocationEngineError("LOCATION_PROVIDER_DISABLED", "请开启手机定位服务")
            } else {
                LocationEngineError("GPS_PROVIDER_DISABLED", "请开启手机GPS定位")
            }
        }

        // Must run before the fields are reassigned: stop() unregisters through the old manager
        // and uses the old serviceContext to stop the previous foreground service.
        stop()
        locationManager = manager
        serviceContext = context.applicationContext
        if (options.foregroundService) {
            // On failure this returns before any listener is created, so nothing is left
            // registered.
            startForegroundLocationService(context.applicationContext)?.let { return it }
        }

        val newListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                lastLocation = location
                callback.onLocation(location)
            }

            @Deprecated("Deprecated by Android framework")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                callback.onStatus(status("GPS状态变化", context))
            }

            override fun onProviderEnabled(provider: String) {
                callback.onStatus(status("GPS已开启", context))
            }

            override fun onProviderDisabled(provider: String) {
                callback.onError(LocationEngineError("GPS_PROVIDER_DISABLED", "请开启手机GPS定位"))
            }
        }

        val newGnssCallback = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                // Counts are rebuilt from scratch on every update rather than accumulated.
                visibleSatellites = status.satelliteCount
                usedSatellites = 0
                val visibleCn0 = mutableListOf<Float>()
                val usedCn0 = mutableListOf<Float>()

                for (index in 0 until status.satelliteCount) {
                    val used = status.usedInFix(index)
                    if (used) usedSatellites += 1
                    val cn0 = status.getCn0DbHz(index)
                    // NaN, infinite and non-positive values are excluded from all three signal
                    // statistics, but those satellites still count toward visible and used totals.
                    if (!cn0.isNaN() && !cn0.isInfinite() && cn0 > 0) {
                        visibleCn0.add(cn0)
                        if (used) usedCn0.add(cn0)
                    }
                }

                // With valid readings 45, 40, 35, 30 and 20, all used in the fix: max is 45, mean
                // is 170/5 = 34, and the top-four average is 150/4 = 37.5.
                maxCn0DbHz = visibleCn0.maxOrNull()
                meanCn0DbHz = visibleCn0.average()
                top4Cn0DbHz = usedCn0.averageTop(4)
                callback.onStatus(status("GPS卫星状态更新", context))
            }
        }

        // Raw measurement and navigation message callbacks are only built, and later registered,
        // when the options request them.
        val activeMeasurementsCallback = if (options.rawMeasurements) {
            object : GnssMeasurementsEvent.Callback() {
                override fun onGnssMeasurementsReceived(eventArgs: GnssMeasurementsEvent) {
                    callback.onRawMeasurements(eventArgs)
                }
            }
        } else {
            null
        }

        val activeNavigationMessageCallback = if (options.navigationMessages) {
            object : GnssNavigationMessage.Callback() {
                override fun onGnssNavigationMessageReceived(event: GnssNavigationMessage) {
                    callback.onNavigationMessage(event)
                }
            }
        } else {
            null
        }

        // Stored before any registration so that stop() in the catch blocks can undo whatever was
        // registered before an exception.
        listener = newListener
        gnssCallback = newGnssCallback
        measurementsCallback = activeMeasurementsCallback
        navigationMessageCallback = activeNavigationMessageCallback

        try {
            // Satellite status, raw measurement and navigation message callbacks are registered
            // only when GPS is usable, so a network-only session leaves the satellite fields at
            // their reset values.
            if (gpsEnabled) {
                injectAgps(manager)
                manager.registerGnssStatusCallback(newGnssCallback, Handler(Looper.getMainLooper()))
                activeMeasurementsCallback?.let {
                    manager.registerGnssMeasurementsCallback(it, Handler(Looper.getMainLooper()))
                }
                activeNavigationMessageCallback?.let {
                    manager.registerGnssNavigationMessageCallback(it, Handler(Looper.getMainLooper()))
                }
                manager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    options.intervalMs,
                    options.minDistanceM,
                    newListener,
                    Looper.getMainLooper()
                )
            }
            // Both providers feed the same listener, so lastLocation holds whichever provider
            // reported most recently.
            if (networkEnabled) {
                manager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    options.intervalMs,
                    options.minDistanceM,
                    newListener,
                    Looper.getMainLooper()
                )
            }
        } catch (_: SecurityException) {
            // Unwinds any partial registration, including the foreground service, before reporting
            // the error.
            stop()
            return LocationEngineError("NO_LOCATION_PERMISSION", "请在应用权限中开启定位权限")
        } catch (_: IllegalArgumentException) {
            stop()
            return LocationEngineError("LOCATION_PROVIDER_UNAVAILABLE", "定位源不可用")
        }

        // Null signals success; any non-null error means no updates are registered.
        return null
    }

    /**
     * Can be called repeatedly or before any start; each removal is skipped when its field is
     * null.
     */
    fun stop() {
        val manager = locationManager
        val oldListener = listener
        val oldGnssCallback = gnssCallback
        val oldMeasurementsCallback = measurementsCallback
        val oldNavigationMessageCallback = navigationMessageCallback
        // Exceptions are swallowed so one failed removal does not stop the remaining callbacks
        // from being unregistered.
        if (manager != null && oldListener != null) {
            try {
                manager.removeUpdates(oldListener)
            } catch (_: SecurityException) {
            } catch (_: IllegalArgumentException) {
            }
        }
        if (manager != null && oldGnssCallback != null) {
            try {
                manager.unregisterGnssStatusCallback(oldGnssCallback)
            } catch (_: IllegalArgumentException) {
            }
        }
        if (manager != null && oldMeasurementsCallback != null) {
            try {
                manager.unregisterGnssMeasurementsCallback(oldMeasurementsCallback)
            } catch (_: IllegalArgumentException) {
            }
        }
        if (manager != null && oldNavigationMessageCallback != null) {
            try {
                manager.unregisterGnssNavigationMessageCallback(oldNavigationMessageCallback)
            } catch (_: IllegalArgumentException) {
            }
        }
        listener = null
        gnssCallback = null
        measurementsCallback = null
        navigationMessageCallback = null
        visibleSatellites = 0
        usedSatellites = 0
        maxCn0DbHz = null
        meanCn0DbHz = null
        top4Cn0DbHz = null
        stopForegroundLocationService()
    }

    /**
     * Provider flags read the live LocationManager state and are false when no session has set a
     * manager; the background permission check falls back to the context saved by start.
     */
    fun status(message: String, context: Context?): LocationEngineStatus {
        val effectiveContext = context ?: serviceContext
        return LocationEngineStatus(
            message = message,
            provider = LocationManager.GPS_PROVIDER,
            providerEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true,
            networkProviderEnabled = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true,
            foregroundService = foregroundServiceActive,
            backgroundPermission = effectiveContext?.let { LocationPermissionChecker.hasBackgroundLocation(it) } == true,
            visibleSatellites = visibleSatellites,
            usedSatellites = usedSatellites,
            maxCn0DbHz = maxCn0DbHz,
            meanCn0DbHz = meanCn0DbHz,
            top4Cn0DbHz = top4Cn0DbHz
        )
    }

    // Asks the GPS provider to refresh its assistance data and time before the fix starts.
    private fun injectAgps(manager: LocationManager) {
        try {
            manager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", null)
            manager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", null)
        } catch (_: SecurityException) {
        } catch (_: IllegalArgumentException) {
        }
    }

    /**
     * Returns null for an empty list instead of dividing by zero; for 30 and 40 it gives 35.
     */
    private fun List<Float>.average(): Float? = if (isEmpty()) null else sum() / size

    /**
     * When fewer than limit values exist, all of them are averaged, e.g. three readings of 30, 36
     * and 42 give 36.
     */
    private fun List<Float>.averageTop(limit: Int): Float? {
        if (isEmpty()) return null
        return sortedDescending().take(limit).average()
    }

    /**
     * Returns an error instead of throwing, and leaves foregroundServiceActive false on failure.
     */
    private fun startForegroundLocationService(context: Context): LocationEngineError? {
        return try {
            CoachLocationForegroundService.start(context)
            foregroundServiceActive = true
            null
        } catch (_: SecurityException) {
            LocationEngineError("FOREGROUND_SERVICE_PERMISSION", "请允许前台定位服务权限")
        } catch (_: IllegalStateException) {
            LocationEngineError("FOREGROUND_SERVICE_FAILED", "前台定位服务启动失败")
        }
    }

    private fun stopForegroundLocationService() {
        // Without a saved context there is nothing to stop with, so the active flag is left
        // unchanged.
        val context = serviceContext ?: return
        if (foregroundServiceActive) {
            CoachLocationForegroundService.stop(context)
            foregroundServiceActive = false
        }
    }
}

/*
 * A suspending contract that maps one phone GPS measurement to an administrative resolution.
 */
package cn.elrozo.coach.location

/**
 * Offline reverse-geocoding port.
 */
interface OfflineAdministrativeResolver {
    suspend fun resolve(measurement: PhoneGpsMeasurement): AdministrativeResolution
}

/*
 * Asset name and format tag for offline administrative data, under a fixed JVM class name.
 */
@file:JvmName("OfflineAdministrativeResolverKt")

package cn.elrozo.coach.location

internal const val PHONE_GPS_ADMIN_ASSET = "phone_gps_admin_wgs84.ndjson"
internal const val PHONE_GPS_ADMIN_FORMAT = "coach-phone-gps-admin-ndjson-v1"

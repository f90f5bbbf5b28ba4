/*
 * Pure selection and state rules for RTK devices, CORS auto-connect and status messages.
 */
@file:JvmName("RoadHardwareControllerKt")

package cn.elrozo.coach.location

private const val PHONE_SENSOR_PROFILE_VERSION = 1

private const val RTK_TRACE_TAG = "CoachRtkTrace"

/**
 * Prefers an address match ignoring case, then a name containing RTK, then the first device; null
 * for an empty list.
 */
fun preferredRtkDevice(
    devices: List<RtkBluetoothDevice>,
    preferredAddress: String? = null,
): RtkBluetoothDevice? =
    devices.firstOrNull { it.address.equals(preferredAddress, ignoreCase = true) }
        ?: devices.firstOrNull { it.name?.contains("RTK", ignoreCase = true) == true }
        ?: devices.firstOrNull()

/**
 * True only when enabled, RTK is connected and CORS is not already connecting, connected or
 * reconnecting.
 */
fun shouldAutoConnectCors(
    enabled: Boolean,
    rtkConnectionState: String,
    corsConnectionState: String,
): Boolean =
    enabled &&
        rtkConnectionState == "connected" &&
        corsConnectionState !in setOf("connecting", "connected", "reconnecting")

/**
 * Once connected, a message equal to the previous link error becomes empty.
 */
fun messageAfterRtkLinkChange(
    message: String,
    previousLinkError: String?,
    connectionState: String,
): String =
    if (connectionState == "connected" && message == previousLinkError) "" else message

/**
 * Keeps the selection while still listed, else falls back to the first id.
 */
fun preferredAvailableId(selectedId: String?, availableIds: List<String>): String? =
    selectedId?.takeIf { it in availableIds } ?: availableIds.firstOrNull()

/*
 * Shows consent and denial dialogs for runtime permissions, lists the permission sets the app
 * requests, and keeps a per-consent confirmation flag in private shared preferences. A caller
 * shows PermissionConsentDialog and, on confirm, calls confirmPermissionConsent before requesting
 * the system permission. If the permission is refused, it shows PermissionDeniedDialog, whose
 * confirm button opens the app's settings page. PermissionResumeEffect lets the caller re-check
 * grants with hasPermissions when the user comes back from settings.
 */
package cn.elrozo.coach.ui.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Every consent read, write and clear goes through this single preferences file, so clearing it
 * drops every flag and every timestamp together.
 */
private const val PERMISSION_CONSENT_PREFERENCES = "permission_consent"

@Composable
fun PermissionConsentDialog(
    consent: AppPermissionConsent,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Both buttons only forward to the callbacks and nothing is saved here, so the caller must
    // record consent itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(consent.confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("暂不开启") } },
        title = { Text(consent.title) },
        text = { Text(consent.description, modifier = Modifier.verticalScroll(rememberScrollState())) },
    )
}

@Composable
fun PermissionDeniedDialog(
    consent: AppPermissionConsent,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDismiss(); context.openAppPermissionSettings() }) { Text("打开设置") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("稍后") } },
        title = { Text("需要系统授权") },
        text = { Text(consent.deniedDescription) },
    )
}

@Composable
fun PermissionResumeEffect(onResume: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is registered once per lifecycle owner, but through this state it always calls
    // the newest onResume lambda without re-registering.
    val latestOnResume = rememberUpdatedState(onResume)
    // Keyed on the owner, so a new owner removes the old observer and adds a new one; adding to an
    // already resumed lifecycle delivers ON_RESUME at once.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) latestOnResume.value()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

fun preciseLocationPermissions(): Array<String> = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

fun approximateLocationPermissions(): Array<String> = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)

// Android 12 (API 31) introduced dedicated Bluetooth permissions; older versions need fine location to scan.
fun rtkBluetoothPermissions(sdkInt: Int = Build.VERSION.SDK_INT): Array<String> = if (sdkInt >= 31) {
    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
} else {
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
}

fun Context.hasFineLocationPermission(): Boolean = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * True if either the fine or the coarse location grant is held.
 */
fun Context.hasAnyLocationPermission(): Boolean = hasFineLocationPermission() ||
    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * An empty array returns true, because all() holds on no elements.
 */
fun Context.hasPermissions(permissions: Array<String>): Boolean =
    permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

/**
 * A null confirmationKey, or a key never written, reads as false.
 */
fun Context.hasConfirmedPermissionConsent(consent: AppPermissionConsent): Boolean =
    consent.confirmationKey?.let { key ->
        getSharedPreferences(PERMISSION_CONSENT_PREFERENCES, Context.MODE_PRIVATE).getBoolean(key, false)
    } ?: false

fun Context.confirmPermissionConsent(consent: AppPermissionConsent) {
    // With no key nothing is saved, so that consent is never seen as confirmed.
    val key = consent.confirmationKey ?: return
    getSharedPreferences(PERMISSION_CONSENT_PREFERENCES, Context.MODE_PRIVATE).edit()
        .putBoolean(key, true)
        .putLong("${key}_confirmed_at_ms", System.currentTimeMillis())
        .apply()
}

/**
 * Clears only the saved flags; grants already given by the system stay in place.
 */
fun Context.revokePermissionConsents() {
    getSharedPreferences(PERMISSION_CONSENT_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply()
}

fun Context.openAppPermissionSettings() {
    // FLAG_ACTIVITY_NEW_TASK lets this start from any Context, including one that is not an
    // Activity.
    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

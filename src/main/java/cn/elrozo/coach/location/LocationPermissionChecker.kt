/*
 * Answers whether the app holds fine, coarse or background location permission; each of the three
 * named checks delegates to hasPermission, which asks the Context for the permission's current
 * grant state.
 */
package cn.elrozo.coach.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object LocationPermissionChecker {
    fun hasFineLocation(context: Context): Boolean =
        hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasCoarseLocation(context: Context): Boolean =
        hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun hasBackgroundLocation(context: Context): Boolean =
        hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /**
     * Only PERMISSION_GRANTED yields true; a denial gives false.
     */
    fun hasPermission(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

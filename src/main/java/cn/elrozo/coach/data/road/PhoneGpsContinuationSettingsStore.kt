/*
 * Persists the continuation thresholds as two double preferences in the shared DataStore. load
 * reads the current snapshot once and builds thresholds from it, using the default for any missing
 * key. save writes both fields in one edit.
 */
package cn.elrozo.coach.data.road

import android.content.Context

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.flow.first

class PhoneGpsContinuationSettingsStore(
    context: Context,
) : PhoneGpsContinuationSettingsStorage {
    private val dataStore = context.phoneGpsContinuationDataStore

    override suspend fun load(): PhoneGpsContinuationThresholds {
        val preferences = dataStore.data.first()
        // 已保存的值越界时回退到默认阈值
        return runCatching {
            // One invalid field makes the constructor throw, and then both fields reset: for
            // example, a stored 150 m with 20° yields 30 m and 45°.
            PhoneGpsContinuationThresholds(
                distanceMeters = preferences[DISTANCE_METERS]
                    ?: PhoneGpsContinuationThresholds.DEFAULT_DISTANCE_METERS,
                directionDegrees = preferences[DIRECTION_DEGREES]
                    ?: PhoneGpsContinuationThresholds.DEFAULT_DIRECTION_DEGREES,
            )
        }.getOrDefault(PhoneGpsContinuationThresholds())
    }

    override suspend fun save(value: PhoneGpsContinuationThresholds) {
        dataStore.edit { preferences ->
            preferences[DISTANCE_METERS] = value.distanceMeters
            preferences[DIRECTION_DEGREES] = value.directionDegrees
        }
    }

    private companion object {
        val DISTANCE_METERS = doublePreferencesKey("distance_meters")
        val DIRECTION_DEGREES = doublePreferencesKey("direction_degrees")
    }
}

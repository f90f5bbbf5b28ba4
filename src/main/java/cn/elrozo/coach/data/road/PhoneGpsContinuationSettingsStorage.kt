/*
 * Contract for loading and saving the continuation distance and direction thresholds.
 */
package cn.elrozo.coach.data.road

interface PhoneGpsContinuationSettingsStorage {
    suspend fun load(): PhoneGpsContinuationThresholds
    suspend fun save(value: PhoneGpsContinuationThresholds)
}

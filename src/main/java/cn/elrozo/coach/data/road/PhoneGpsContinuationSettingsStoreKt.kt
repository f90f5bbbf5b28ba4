/*
 * Declares the DataStore that backs the continuation settings.
 */
@file:JvmName("PhoneGpsContinuationSettingsStoreKt")

package cn.elrozo.coach.data.road

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate creates the DataStore on first access and reuses it afterwards, so all settings
 * stores share one preferences file.
 */
internal val Context.phoneGpsContinuationDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "phone_gps_continuation_settings",
)

/*
 * Provides the single preferences DataStore, stored under the name coach_session, that the session
 * store reads and writes.
 */
@file:JvmName("DataStoreSessionStoreKt")

package cn.elrozo.coach.data.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "coach_session")

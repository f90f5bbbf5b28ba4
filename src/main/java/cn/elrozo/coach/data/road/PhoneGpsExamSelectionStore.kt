/*
 * Remembers the exam field chosen for each city in private shared preferences, keyed by city id.
 */
package cn.elrozo.coach.data.road

import android.content.Context
import android.content.SharedPreferences

class PhoneGpsExamSelectionStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "phone_gps_exam_selection",
        Context.MODE_PRIVATE,
    )

    /**
     * Returns 0 when nothing has been saved for the city.
     */
    fun loadFieldId(cityId: Long): Long = preferences.getLong("field:$cityId", 0L)

    fun saveFieldId(cityId: Long, fieldId: Long) {
        // Zero or negative ids are ignored, so 0 keeps meaning that no field is selected.
        if (cityId > 0L && fieldId > 0L) {
            preferences.edit().putLong("field:$cityId", fieldId).apply()
        }
    }
}

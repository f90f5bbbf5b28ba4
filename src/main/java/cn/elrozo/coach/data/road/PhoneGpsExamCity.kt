/*
 * Holds a city's administrative code together with its display name.
 */
package cn.elrozo.coach.data.road

data class PhoneGpsExamCity(
    val cityAdcode: String,
    val cityName: String,
)

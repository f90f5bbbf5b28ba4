package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsExamCity
import cn.elrozo.coach.data.road.PhoneGpsExamDirectory

/**
 * Prepends the city only when no entry shares its cityAdcode; a null or duplicate city returns the
 * list unchanged, e.g. [B] plus A gives [A, B], plus B gives [B].
 */
private fun List<PhoneGpsExamCity>.including(city: PhoneGpsExamCity?): List<PhoneGpsExamCity> =
    city?.takeUnless { item -> any { it.cityAdcode == item.cityAdcode } }?.let { listOf(it) + this } ?: this

private fun List<PhoneGpsExamCity>.including(
    directory: PhoneGpsExamDirectory,
): List<PhoneGpsExamCity> = including(
    PhoneGpsExamCity(directory.cityAdcode, directory.cityName),
)

package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.field.FieldRepository
import cn.elrozo.coach.data.field.RoadAddressSelection

/**
 * Resolves one subject's province, city and field, preferring the saved ids and falling back to
 * the first entry at each level.
 */
private suspend fun FieldRepository.loadSubject(
    km: Int,
    preferred: RoadAddressSelection
): RoadAddressSubjectState {
    val snapshot = loadInitialAddress(km)
    val province = snapshot.provinces.firstOrNull { it.id == preferred.provinceId }
        ?: snapshot.provinces.firstOrNull()
    // The initial snapshot already holds the cities and fields of the first entries, so those are reused
    val provinceUsesInitialCities = province?.id == snapshot.provinces.firstOrNull()?.id
    val cities = when {
        province == null -> emptyList()
        provinceUsesInitialCities -> snapshot.cities
        else -> loadCities(province.id, km)
    }
    val city = cities.firstOrNull { it.id == preferred.cityId } ?: cities.firstOrNull()
    // Snapshot fields belong to the first city of the first province, so both conditions must hold
    // before reusing them.
    val cityUsesInitialFields = provinceUsesInitialCities && city?.id == snapshot.cities.firstOrNull()?.id
    val fields = when {
        city == null -> emptyList()
        cityUsesInitialFields -> snapshot.fields
        else -> loadFields(city.id, km)
    }
    // No fallback here: a stale or missing field id leaves the field null.
    val field = fields.firstOrNull { it.id == preferred.fieldId }
    return RoadAddressSubjectState(
        km,
        RoadAddressSelection(province, city, field),
        snapshot.provinces,
        cities,
        fields
    )
}

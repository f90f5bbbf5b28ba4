/*
 * Province, city and school ids with their names, plus a combined display label.
 */
package cn.elrozo.coach.data.user

data class UserAddressSnapshot(
    val provinceId: String,
    val provinceName: String,
    val cityId: String,
    val cityName: String,
    val schoolId: String,
    val schoolName: String,
) {
    /**
     * Blank parts are skipped, so "A", a blank city and "C" give "A-C", and all blank gives an
     * empty string.
     */
    val displayName: String
        get() = listOf(provinceName, cityName, schoolName)
            .filter { it.isNotBlank() }
            .joinToString("-")
}

/*
 * Keeps separate address states for subjects 2 and 3 and sends reads and copy-based updates to one
 * of them by number. Any other number throws IllegalStateException.
 */
package cn.elrozo.coach.ui.main

data class RoadAddressUiState(
    val initialized: Boolean = false,
    val km2: RoadAddressSubjectState = RoadAddressSubjectState(km = 2),
    val km3: RoadAddressSubjectState = RoadAddressSubjectState(km = 3),
) {
    fun forKm(km: Int): RoadAddressSubjectState = when (km) {
        2 -> km2
        3 -> km3
        else -> error("不支持的科目：$km")
    }

    /**
     * Only the chosen subject's state is transformed, and the other keeps its existing instance.
     */
    internal fun updateKm(km: Int, transform: (RoadAddressSubjectState) -> RoadAddressSubjectState): RoadAddressUiState = when (km) {
        2 -> copy(km2 = transform(km2))
        3 -> copy(km3 = transform(km3))
        else -> error("不支持的科目：$km")
    }
}

/*
 * Holds one owner's saved road address choices, with one selection each for km2 and km3.
 */
package cn.elrozo.coach.data.field

data class PersistedRoadAddresses(
    val ownerId: String,
    val km2: RoadAddressSelection,
    val km3: RoadAddressSelection
)

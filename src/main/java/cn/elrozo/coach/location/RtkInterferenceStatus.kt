/*
 * Holds a strength and a level value for each of L1, L2 and L5, plus a position type label.
 */
package cn.elrozo.coach.location

/**
 * Every field is required and non-null.
 */
data class RtkInterferenceStatus(
    val positionType: String,
    val l1Strength: Int,
    val l1Level: Int,
    val l2Strength: Int,
    val l2Level: Int,
    val l5Strength: Int,
    val l5Level: Int
)

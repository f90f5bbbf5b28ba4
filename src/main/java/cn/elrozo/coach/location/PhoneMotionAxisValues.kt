/*
 * Holds one three-axis reading as float x, y and z.
 */
package cn.elrozo.coach.location

data class PhoneMotionAxisValues(
    val x: Float,
    val y: Float,
    val z: Float,
)

/*
 * Carries the coach details passed to the personalized poster save and share calls.
 */
package cn.elrozo.coach.ui.main

data class HomePosterCoachInfo(
    val nickname: String,
    val phone: String,
    val schoolName: String,
    val address: String,
)

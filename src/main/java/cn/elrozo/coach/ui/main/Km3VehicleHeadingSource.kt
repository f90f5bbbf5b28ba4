/*
 * Distinguishes the two origins that a Km3VehicleHeading can record for its degrees.
 */
package cn.elrozo.coach.ui.main

enum class Km3VehicleHeadingSource { RTK_BODY, COURSE_OVER_GROUND }

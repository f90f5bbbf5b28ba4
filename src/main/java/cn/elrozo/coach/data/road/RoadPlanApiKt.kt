/*
 * Defines the start, end and broadcast road point role strings, which Java sees through the
 * RoadPlanApiKt class.
 */
@file:JvmName("RoadPlanApiKt")

package cn.elrozo.coach.data.road

const val ROAD_POINT_ROLE_START = "start"

const val ROAD_POINT_ROLE_END = "end"

const val ROAD_POINT_ROLE_BROADCAST = "broadcast"

/*
 * Seven collection states; declaration order fixes each constant's ordinal and compareTo result.
 */
package cn.elrozo.coach.data.road

enum class RoadCollectionIntent {
    NO_SELECTION,
    PAUSED,
    RUNNING,
    EDITING,
    COMPLETING,
    COMPLETED,
    CONFLICT
}

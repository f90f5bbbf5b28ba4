/*
 * Roles an annotation can take, from route start and end to parking points.
 */
package cn.elrozo.coach.data.road

/** KM3 标注角色。 */
enum class Km3AnnotationRole {
    START,
    END,
    STOP_LINE,
    ENTRY_CANDIDATE,
    PARKING_START,
    PARKING_END,
}

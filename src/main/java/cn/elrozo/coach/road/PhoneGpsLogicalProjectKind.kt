/*
 * Group category, chosen from the type of the group's first step.
 */
package cn.elrozo.coach.road

enum class PhoneGpsLogicalProjectKind { PROJECT, STANDALONE_VOICE, MANUAL_FINISH }

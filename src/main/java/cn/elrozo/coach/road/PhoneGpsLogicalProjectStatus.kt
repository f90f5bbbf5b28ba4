/*
 * Display progress of a group, derived from the voice session state.
 */
package cn.elrozo.coach.road

enum class PhoneGpsLogicalProjectStatus { PENDING, ACTIVE, COMPLETED }

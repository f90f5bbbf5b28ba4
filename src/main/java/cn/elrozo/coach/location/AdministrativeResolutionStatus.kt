/*
 * Lists the outcomes a reverse boundary lookup can report.
 */
package cn.elrozo.coach.location

enum class AdministrativeResolutionStatus { MATCHED, NOT_FOUND, INVALID_MEASUREMENT }

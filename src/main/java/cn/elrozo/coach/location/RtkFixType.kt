/*
 * Lists the fix quality states that a position snapshot can report.
 */
package cn.elrozo.coach.location

/**
 * Declaration order sets ordinal and compareTo, from NONE lowest to DR highest.
 */
enum class RtkFixType {
    NONE,
    SINGLE,
    DGPS,
    FLOAT,
    FIX,
    DR
}

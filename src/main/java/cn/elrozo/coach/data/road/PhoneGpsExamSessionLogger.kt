/*
 * Contract for storing exam log entries. Recording may suspend.
 */
package cn.elrozo.coach.data.road

interface PhoneGpsExamSessionLogger {
    suspend fun record(entry: PhoneGpsExamLogEntry)
}

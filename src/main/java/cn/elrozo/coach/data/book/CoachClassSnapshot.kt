/*
 * Holds one coach's booked hours and derives its counts and first-booking details on every read,
 * because each property is a getter and not a stored value.
 */
package cn.elrozo.coach.data.book

data class CoachClassSnapshot(
    val hours: List<BookHour>,
    val coachName: String,
    val isSelf: Boolean
) {
    val hourCount: Int get() = hours.size
    /**
     * Counts bookings across all hours, so hours holding 2 and 1 bookings give a bookingCount of 3
     * while hourCount is 2.
     */
    val bookingCount: Int get() = hours.sumOf { it.bookings.size }

    // The first* values come from the earliest hour that has a booking, or "" when none does.
    val firstNickname: String get() = hours.asSequence().mapNotNull { it.bookings.firstOrNull() }.firstOrNull()?.nickname ?: ""
    /**
     * Each first* getter scans the hours again on every call.
     */
    val firstKmText: String get() = hours.asSequence().mapNotNull { it.bookings.firstOrNull() }.firstOrNull()?.kmText ?: ""
    val firstMessage: String get() = hours.asSequence().mapNotNull { it.bookings.firstOrNull() }.firstOrNull()?.message ?: ""
    val firstStatusText: String get() = hours.asSequence().mapNotNull { it.bookings.firstOrNull() }.firstOrNull()?.statusText ?: ""

    /**
     * Matches on the hour value and uses only the first entry if several share it. An unknown hour
     * gives an empty list, not null.
     */
    fun bookingsAt(hour: Int): List<BookClassItem> = hours.firstOrNull { it.hour == hour }?.bookings ?: emptyList()
}

/*
 * Groups the booking entries that fall under one hour value.
 */
package cn.elrozo.coach.data.book

data class BookHour(val hour: Int, val bookings: List<BookClassItem>)

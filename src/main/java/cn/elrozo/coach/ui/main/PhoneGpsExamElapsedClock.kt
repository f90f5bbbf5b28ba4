/*
 * Supplies monotonic nanoseconds since boot as a no-argument Long function.
 */
package cn.elrozo.coach.ui.main

import android.os.SystemClock

/** 设备开机以来的单调时间，单位纳秒。 */
internal object PhoneGpsExamElapsedClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtimeNanos()
}

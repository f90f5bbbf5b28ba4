/*
 * Supplies wall-clock milliseconds as a no-argument Long function, matching nowMs's type.
 */
package cn.elrozo.coach.ui.main

/** 墙钟时间，单位毫秒。 */
internal object PhoneGpsExamWallClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

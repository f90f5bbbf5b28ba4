/*
 * Wraps the system wall clock as a () -> Long, read afresh on each call.
 */
package cn.elrozo.coach.ui.main

/**
 * 默认的当前时间来源，返回 [System.currentTimeMillis]。
 */
internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

/*
 * Turns the server's track-access reply into a TrackOrderAccessResult: it checks the reported
 * statistics period, maps allowed to Granted or NoPreviousMonthOrder, and reports other errors as
 * CheckFailed.
 */
package cn.elrozo.coach.data.road

import java.util.concurrent.CancellationException

class PhoneGpsTrackAccessRepository(
    private val api: PhoneGpsTrackAccessApi
) : TrackOrderAccessChecker {
    override suspend fun check(): TrackOrderAccessResult {
        return try {
            val data = api.check().requireData()
            // Accepts only the previous_calendar_month period with statMonth as four digits, a
            // dash and a month 01–12. A null statMonth becomes empty and fails the match.
            if (data.periodType != PREVIOUS_CALENDAR_MONTH || !STAT_MONTH_PATTERN.matches(data.statMonth.orEmpty())) {
                return TrackOrderAccessResult.CheckFailed("轨迹权限统计周期配置错误")
            }
            if (data.allowed) {
                TrackOrderAccessResult.Granted
            } else {
                TrackOrderAccessResult.NoPreviousMonthOrder
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Exception) {
            TrackOrderAccessResult.CheckFailed(error.message ?: "订单权限校验失败")
        }
    }

    private companion object {
        const val PREVIOUS_CALENDAR_MONTH = "previous_calendar_month"
        val STAT_MONTH_PATTERN = Regex("\\d{4}-(0[1-9]|1[0-2])")
    }
}

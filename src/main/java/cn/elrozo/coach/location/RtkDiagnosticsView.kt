/*
 * A tabbed diagnostics panel for an RTK receiver link: a row of four buttons picks a page, and a
 * skyplot and a text area below show that page. Callers push a whole RtkDiagnosticsSnapshot
 * through render, which stores it and redraws; tab clicks redraw from the stored snapshot, so both
 * paths end in renderCurrent. The skyplot gets the snapshot's satellites on every redraw but is
 * visible only on the third tab. Text pages are lists of lines joined with newlines, and small
 * formatters turn missing values into placeholder text.
 */
package cn.elrozo.coach.location

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

class RtkDiagnosticsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * Filled in init in tab order, so a button's index in this list equals the tab index that
     * renderCurrent compares with selectedTab.
     */
    private val tabButtons = mutableListOf<Button>()
    private val skyplot = RtkSkyplotView(context)
    private val details = TextView(context).apply {
        textSize = 14f
        setPadding(dp(12), dp(12), dp(12), dp(12))
    }
    /**
     * Tab index: 0 device info, 1 data quality, 2 skyplot, 3 satellites. Starts on the first tab.
     */
    private var selectedTab = 0
    /**
     * Starts as a default snapshot, so the renderCurrent call in init has data to read before any
     * render call.
     */
    private var snapshot = RtkDiagnosticsSnapshot()

    init {
        orientation = VERTICAL
        val row = LinearLayout(context).apply { orientation = HORIZONTAL }
        listOf("设备信息", "数据质量", "星空图", "卫星").forEachIndexed { index, title ->
            val button = Button(context).apply {
                text = title
                // A click only changes the tab and redraws. The stored snapshot stays as it is.
                setOnClickListener {
                    selectedTab = index
                    renderCurrent()
                }
            }
            tabButtons.add(button)
            // Zero width with weight 1 on each button makes the four buttons share the row width
            // equally.
            row.addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(row)
        addView(skyplot, LayoutParams(LayoutParams.MATCH_PARENT, dp(260)))
        addView(details, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Draws once at construction, so the first tab is highlighted before any data arrives.
        renderCurrent()
    }

    /**
     * Replaces the stored snapshot entirely and redraws whichever tab is selected.
     */
    fun render(snapshot: RtkDiagnosticsSnapshot) {
        this.snapshot = snapshot
        renderCurrent()
    }

    private fun renderCurrent() {
        tabButtons.forEachIndexed { index, button ->
            val selected = index == selectedTab
            button.backgroundTintList = ColorStateList.valueOf(if (selected) SELECTED_TAB_COLOR else UNSELECTED_TAB_COLOR)
            button.setTextColor(if (selected) Color.WHITE else Color.BLACK)
        }
        // GONE rather than INVISIBLE, so on the other tabs the text moves up into the skyplot's
        // space.
        skyplot.visibility = if (selectedTab == 2) VISIBLE else GONE
        // Assigned even while hidden, so switching to the skyplot tab shows the latest satellites
        // at once.
        skyplot.satellites = snapshot.satellites
        details.text = when (selectedTab) {
            0 -> deviceInfoText()
            1 -> qualityText()
            2 -> "星空图\n可见卫星 ${snapshot.satellites.size}，参与解算 ${snapshot.satellites.count { it.usedInFix }}"
            3 -> satellitesText()
            else -> ""
        }
    }

    private fun deviceInfoText(): String {
        val link = snapshot.linkState
        val connectedAt = link.connectedAt
        val elapsed = connectedAt?.let {
            // Wall-clock difference, clamped at 0 so a clock set backwards shows no negative time.
            // For example, 125000 ms gives 125 s, shown as "2m 5s".
            val seconds = ((System.currentTimeMillis() - it) / 1000).coerceAtLeast(0)
            "${seconds / 60}m ${seconds % 60}s"
        } ?: "-"
        return listOf(
            "设备信息",
            "设备名: ${link.deviceName ?: "-"}",
            "地址: ${link.deviceAddress ?: "-"}",
            "传输: ${link.transport ?: "-"}",
            "状态: ${link.connectionState}",
            "连接时长: $elapsed",
            "型号: ${link.receiverModel ?: "未知"}",
            "固件: ${link.firmwareVersion ?: "未知"}",
            "工作模式: ${link.receiverMode ?: "未知"}",
            "授权: ${link.authorization ?: "未知"}",
            "产品PN/SN: ${link.productSerialNumber ?: "未知"}",
            "板卡ID: ${link.boardId ?: "未知"}",
            "固件日期: ${link.firmwareCompileDate ?: "未知"}",
            "蓝牙收/发: ${link.bytesRead} B / ${link.bytesWritten} B"
        ).joinToString("\n")
    }

    private fun qualityText(): String {
        val fix = snapshot.rawFix
        val selection = snapshot.selection
        val link = snapshot.linkState
        val solution = link.rtkSolutionStatus
        // Keeps the heading only if it has a value, a positive timestamp and an age of at most 3 s
        // on the elapsed-realtime clock. Otherwise body heading, pitch and roll all show "-",
        // while ground track still comes from the fix.
        val heading = link.headingStatus?.takeIf {
            it.headingDegrees != null &&
                it.elapsedRealtimeNanos > 0 &&
                SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos <= HEADING_FRESHNESS_NANOS
        }
        return listOf(
            "数据质量",
            "NMEA/GGA: ${nmeaGgaSummary(link)}",
            "GGA历元: ${fix?.sourceTime ?: "-"}",
            "解/业务: ${fix?.fixType ?: "-"} / ${selection?.status?.state ?: "-"}",
            "用途/原因: ${selection?.currentSample?.usage ?: "-"} / ${selection?.status?.reason ?: "-"}",
            "经纬度: ${fix?.let { "${it.latitude}, ${it.longitude}" } ?: "-"}",
            "高程/速度: ${meters(fix?.altitude)} / ${speed(fix?.speedMetersPerSecond)}",
            "地面航迹/车身航向: ${degrees(fix?.headingDegrees)} / ${degrees(heading?.headingDegrees)}",
            "俯仰/横滚: ${degrees(heading?.pitchDegrees)} / ${degrees(heading?.rollDegrees)}",
            "卫星: ${fix?.numSvUsed ?: 0}/${fix?.numSv ?: 0}",
            "水平/垂直精度: ${meters(fix?.hAcc)} / ${meters(fix?.vAcc)}",
            "DOP: H ${fix?.hdop.valueText()} / V ${fix?.vdop.valueText()} / P ${fix?.pdop.valueText()}",
            "差分/样本龄期: ${age(fix?.ageOfCorrectionSec)} / ${sampleAge(fix)}",
            "RTK原因: ${solution?.calculationMessage ?: "未收到 RTKSTATUS"}",
            "RTK内部: ${solution?.positionType ?: "-"} / code ${solution?.calculationCode ?: "-"} / 载波 ${solution?.carrierPhaseObservations ?: 0}",
            "天线频点组: ${link.receiverSignalGroup ?: "未收到 ANT2GROUP"}",
            "改正卫星: ${correctionSummary(solution)}",
            "接收机RTCM: ${rtcmSummary(link.rtcmMessageStatuses)}",
            "射频干扰: ${interferenceSummary(link.interferenceStatus)}",
            "CORS下发: ${snapshot.corsConnectionState} / ${snapshot.corsBytesReceived} B / ${snapshot.corsFramesForwarded} 帧",
            "数据链错误: ${snapshot.corsLastError ?: "-"}"
        ).joinToString("\n")
    }

    private fun satellitesText(): String {
        // An empty list shows the title and a placeholder instead of an empty table header.
        if (snapshot.satellites.isEmpty()) return "卫星\n暂无卫星数据"
        return buildString {
            appendLine("卫星")
            appendLine("PRN  星座  仰角  方位  信噪比  已用")
            snapshot.satellites.forEach { satellite ->
                appendLine(
                    "${satellite.prn}  ${satellite.constellation}  ${satellite.elevation.valueText()}  ${satellite.azimuth.valueText()}  ${satellite.snr.valueText()}  ${if (satellite.usedInFix) "是" else "否"}"
                )
            }
        }.trimEnd()
    }

    /**
     * Always one decimal with a dot separator, whatever the device locale. Null becomes "-".
     */
    private fun Double?.valueText(): String = this?.let { String.format(Locale.US, "%.1f", it) } ?: "-"

    private fun nmeaGgaSummary(link: RtkLinkState): String {
        if (!link.nmeaGgaReceived) return "未收到"
        // The null case and the non-zero case give the same text. Only quality 0 adds the antenna
        // hint, and there a missing satellite count shows as 0.
        return when (link.nmeaFixQuality) {
            null -> "已收到 / 质量${link.nmeaFixQuality ?: "-"} / ${link.nmeaSatelliteCount ?: "-"}星"
            0 -> "已收到 / 无定位 / ${link.nmeaSatelliteCount ?: 0}星（检查主天线与露天环境）"
            else -> "已收到 / 质量${link.nmeaFixQuality ?: "-"} / ${link.nmeaSatelliteCount ?: "-"}星"
        }
    }

    /**
     * Unlike the other formatters, a missing distance shows "不支持" rather than "-".
     */
    private fun meters(value: Double?) = value?.let { String.format(Locale.US, "%.2f m", it) } ?: "不支持"
    private fun degrees(value: Double?) = value?.let { String.format(Locale.US, "%.1f°", it) } ?: "-"
    /**
     * Converts m/s to km/h. For example, 10 m/s gives "36.0 km/h".
     */
    private fun speed(value: Double?) = value?.let { String.format(Locale.US, "%.1f km/h", it * 3.6) } ?: "-"
    private fun age(value: Double?) = value?.let { String.format(Locale.US, "%.1fs", it) } ?: "-"

    private fun sampleAge(fix: RtkFixSnapshot?): String {
        if (fix == null) return "-"
        // Uses the same monotonic clock as the heading freshness check, clamped at 0. For example,
        // 2,500,000,000 ns gives "2.5s".
        val seconds = (SystemClock.elapsedRealtimeNanos() - fix.elapsedRealtimeNanos)
            .coerceAtLeast(0L) / 1_000_000_000.0
        return String.format(Locale.US, "%.1fs", seconds)
    }

    private fun correctionSummary(status: RtkSolutionStatus?): String {
        if (status == null) return "-"
        // One count per constellation letter, always in the order G, B, R, E, Q.
        return "G${status.gpsCorrectionSatellites}/B${status.bdsCorrectionSatellites}/R${status.glonassCorrectionSatellites}/E${status.galileoCorrectionSatellites}/Q${status.qzssCorrectionSatellites}"
    }

    private fun rtcmSummary(statuses: List<RtkRtcmMessageStatus>): String {
        if (statuses.isEmpty()) return "未收到 RTCMSTATUS"
        // Every message id is listed, but the base station and satellite count come only from the
        // last entry.
        val latest = statuses.last()
        return "${statuses.joinToString("/") { it.messageId.toString() }}；基站${latest.baseStationId}/${latest.satellites}星"
    }

    private fun interferenceSummary(status: RtkInterferenceStatus?): String {
        if (status == null) return "未收到干扰状态"
        // Maps level codes 0, 1 and 2; any other value shows "未知".
        fun jam(level: Int) = when (level) {
            0 -> "无"
            1 -> "有"
            2 -> "强"
            else -> "未知"
        }
        return "L1 ${status.l1Strength}/${jam(status.l1Level)}，L2 ${status.l2Strength}/${jam(status.l2Level)}，L5 ${status.l5Strength}/${jam(status.l5Level)}"
    }

    /**
     * Converts dp to pixels and truncates. For example, 12 dp at density 2.75 gives 33 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        // 3 seconds in nanoseconds, compared against the elapsedRealtimeNanos difference in
        // qualityText.
        const val HEADING_FRESHNESS_NANOS = 3_000_000_000L
        val SELECTED_TAB_COLOR = Color.rgb(53, 120, 229)
        val UNSELECTED_TAB_COLOR = Color.rgb(224, 224, 224)
    }
}

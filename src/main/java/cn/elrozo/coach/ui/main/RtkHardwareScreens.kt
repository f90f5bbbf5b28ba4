/*
 * Three Compose screens show the receiver, phone GPS, Bluetooth and CORS parts of a
 * RoadHardwareState and turn every button or tap into a call on RoadHardwareController. They only
 * read state, so what they show changes only when the caller passes a new state. The only local
 * state is the 5Hz switch, the CORS profile being edited and the editor's typed fields. Every
 * screen is built from HardwarePage, which draws the header and the controller's message, then
 * HardwareSection blocks of HardwareLine label/value rows. Saving a CORS profile is the one round
 * trip: the editor hands its result to the controller and keeps or closes itself by the answer.
 */
package cn.elrozo.coach.ui.main

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.elrozo.coach.location.CorsProfile
import cn.elrozo.coach.location.RoadHardwareController
import cn.elrozo.coach.location.RoadHardwareState
import cn.elrozo.coach.location.RtkDiagnosticsView

/**
 * Page colour behind the sections; it also fills the 12dp gaps that HardwareSection leaves between
 * them.
 */
private val HardwarePageBackground = Color(0xFFF7F7F7)
/**
 * Primary colour for titles and values; the secondary colour below is for labels, addresses and
 * the edit and delete actions.
 */
private val HardwareTextPrimary = Color(0xFF333333)
private val HardwareTextSecondary = Color(0xFF777777)

/**
 * Route 5: Bluetooth and phone hardware diagnostics — paired and nearby Bluetooth devices, the
 * receiver link, the phone's GPS status and its motion sensors.
 */
@Composable
fun BluetoothDiagnosticScreen(
    state: RoadHardwareState,
    controller: RoadHardwareController,
    onBack: () -> Unit,
) {
    // Keyed on controller, so the effect runs when the screen enters composition and again only if
    // another controller is passed, never on a mere state change.
    LaunchedEffect(controller) { controller.ensurePhoneMotionSensorCapabilities() }
    HardwarePage("蓝牙诊断", state.message, onBack) {
        HardwareSection("蓝牙设备") {
            // Only BOND_BONDED counts as paired, so a device still in BOND_BONDING shows 未配对; a
            // null name shows the unnamed placeholder.
            state.rtkDevices.forEach { device ->
                HardwareLine(device.name ?: "未命名设备", "${device.address} · ${if (device.bondState == BluetoothDevice.BOND_BONDED) "已配对" else "未配对"}")
            }
            // Shown whenever the list is empty, including while the first search is still running.
            if (state.rtkDevices.isEmpty()) HardwareLine("设备", "尚未搜索")
            // Disabled while a search is marked running, so repeated taps cannot start another
            // one; the label shows the searching text meanwhile.
            Button(onClick = controller::refreshRtkDevices, enabled = !state.rtkDeviceScanRunning) {
                Text(if (state.rtkDeviceScanRunning) "正在搜索…" else "搜索附近蓝牙设备")
            }
        }
        HardwareSection("RTK 链路") {
            val link = state.rtkLinkState
            HardwareLine("状态", link.connectionState)
            // Falls back from name to address to a dash.
            HardwareLine("设备", link.deviceName ?: link.deviceAddress ?: "—")
            // Bytes read first, then bytes written, e.g. "5120 / 340".
            HardwareLine("收发字节", "${link.bytesRead} / ${link.bytesWritten}")
            // Quality and satellite count are shown only after a GGA sentence has arrived; each
            // missing field prints a dash, e.g. quality 4 with no count gives "质量 4，卫星 —".
            HardwareLine("GGA", if (link.nmeaGgaReceived) "质量 ${link.nmeaFixQuality ?: "—"}，卫星 ${link.nmeaSatelliteCount ?: "—"}" else "未收到")
            // This row appears only while lastError is non-null.
            link.lastError?.let { HardwareLine("错误", it) }
        }
        HardwareSection("手机 GPS") {
            val status = state.gpsStatus
            HardwareLine("定位", if (state.locationRunning) "运行中" else "未开启")
            // A null status prints a dash; otherwise visible and used counts, e.g. 20 and 12 give
            // "可见 20，参与定位 12".
            HardwareLine("卫星", status?.let { "可见 ${it.visibleSatellites}，参与定位 ${it.usedSatellites}" } ?: "—")
            // One decimal, e.g. 41.26 shows as "前四均值 41.3 dB-Hz"; no status or no value prints a
            // dash.
            HardwareLine("信号 C/N0", status?.top4Cn0DbHz?.let { "前四均值 %.1f dB-Hz".format(it) } ?: "—")
            HardwareLine("可用性", state.phoneGps.reason)
        }
        HardwareSection("手机传感器") {
            val sensors = state.phoneMotionSensors
            // Null means no capability scan has run yet; the rescan button below shows in both
            // cases.
            if (sensors == null) {
                HardwareLine("传感器", "尚未扫描")
            } else {
                HardwareLine("绝对航向", if (sensors.hasAbsoluteHeadingInput) "支持" else "不支持")
                HardwareLine("相对姿态", if (sensors.hasRelativeMotionInput) "支持" else "不支持")
                HardwareLine("陀螺仪", if (sensors.hasGyroscope) "有" else "无")
                HardwareLine("磁力计", if (sensors.hasMagneticField) "有" else "无")
            }
            OutlinedButton(onClick = controller::rescanPhoneMotionSensorCapabilities) { Text("重新扫描") }
        }
    }
}

/**
 * Route 39: find and pick the RTK receiver (paired first, then nearby), connect or disconnect it,
 * and open its status page. Special users may also switch the receiver's position output rate.
 */
@Composable
fun RtkDeviceScreen(
    state: RoadHardwareState,
    controller: RoadHardwareController,
    specialUser: Boolean,
    onBack: () -> Unit,
    onOpenStatus: () -> Unit,
) {
    // Saveable, so the switch survives recreation; it starts off and is never read back from the
    // controller, so it shows the last toggle made on this screen.
    var fastOutput by rememberSaveable { mutableStateOf(false) }
    val link = state.rtkLinkState
    HardwarePage("RTK 设备", state.message, onBack) {
        HardwareSection("当前连接") {
            HardwareLine("状态", link.connectionState)
            HardwareLine("设备", link.deviceName ?: link.deviceAddress ?: "未连接")
            // The model row appears only when receiverModel is known; a null firmware version adds
            // nothing after the model.
            link.receiverModel?.let { HardwareLine("型号", "$it ${link.firmwareVersion.orEmpty()}") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = controller::connectSavedRtkAndCors) { Text("连接已保存设备") }
                // Enabled for every connectionState except the exact string "disconnected"; the
                // comparison is case-sensitive.
                OutlinedButton(onClick = controller::disconnectRtk, enabled = link.connectionState != "disconnected") { Text("断开") }
                OutlinedButton(onClick = onOpenStatus) { Text("定位状态") }
            }
            if (specialUser) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("5Hz 输出", color = HardwareTextPrimary, modifier = Modifier.weight(1f))
                    // The local flag changes first and the controller then gets the same value, so
                    // the switch moves before any new state comes back.
                    Switch(checked = fastOutput, onCheckedChange = {
                        fastOutput = it
                        controller.setCollectionSamplingEnabled(it)
                    })
                }
            }
        }
        HardwareSection("选择设备") {
            // Tapping a row connects to that device's address; rows follow the order of
            // state.rtkDevices.
            state.rtkDevices.forEach { device ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { controller.connectRtk(device.address) }
                        .padding(vertical = 8.dp),
                ) {
                    Text(device.name ?: "未命名设备", color = HardwareTextPrimary, modifier = Modifier.weight(1f))
                    // The connected device shows 当前 instead of its address; matching ignores case,
                    // so aa:bb:… equals AA:BB:…, and a null link address never matches.
                    Text(
                        if (device.address.equals(link.deviceAddress, ignoreCase = true)) "当前" else device.address,
                        color = HardwareTextSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
            Button(onClick = controller::refreshRtkDevices, enabled = !state.rtkDeviceScanRunning) {
                Text(if (state.rtkDeviceScanRunning) "正在搜索…" else "搜索设备")
            }
        }
    }
}

/**
 * Route 40: the receiver's fix, satellites and diagnostics (RtkDiagnosticsView), the CORS link and
 * the saved CORS accounts with create, edit, delete, connect and clipboard import.
 */
@Composable
fun RtkStatusScreen(
    state: RoadHardwareState,
    controller: RoadHardwareController,
    onBack: () -> Unit,
) {
    // Non-null opens the editor below; plain remember, so an open editor is lost when the activity
    // is recreated, unlike fastOutput.
    var editing by remember { mutableStateOf<CorsProfile?>(null) }
    HardwarePage("RTK 状态", state.message, onBack) {
        HardwareSection("定位") {
            val fix = state.rtkFix
            // Without a position solution this prints 无; otherwise the enum constant's name.
            HardwareLine("解状态", fix?.fixType?.name ?: "无")
            // Seven decimal places of degrees, roughly a centimetre on the ground.
            HardwareLine("坐标", fix?.let { "%.7f, %.7f".format(it.latitude, it.longitude) } ?: "—")
            HardwareLine("差分龄期", fix?.ageOfCorrectionSec?.let { "%.1f s".format(it) } ?: "—")
            // Satellites used in the solution over all satellites in state, e.g. "14 / 22";
            // without a solution the left side is a dash.
            HardwareLine("卫星", "${fix?.numSvUsed ?: "—"} / ${state.rtkSatellites.size}")
            HardwareLine("采用", "${state.activeSource} · ${state.selection.status.reason}")
        }
        // factory builds the view once; update renders it again whenever the diagnostics it reads
        // change on recomposition.
        AndroidView(
            factory = { RtkDiagnosticsView(it) },
            update = { it.render(state.diagnostics) },
            modifier = Modifier.fillMaxWidth(),
        )
        HardwareSection("CORS") {
            val cors = state.corsLinkState
            HardwareLine("状态", cors.connectionState)
            HardwareLine("账号", cors.profileName ?: "未选择")
            HardwareLine("接收 / 转发", "${cors.bytesReceived} B / ${cors.framesForwarded} 帧")
            cors.lastError?.let { HardwareLine("错误", it) }
            state.corsProfiles.forEach { profile ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The ● marks the profile the CORS link is using; tapping the name connects
                    // that profile.
                    Text(
                        (if (profile.id == cors.profileId) "● " else "") + profile.name,
                        color = HardwareTextPrimary,
                        modifier = Modifier.weight(1f).clickable { controller.connectCors(profile.id) },
                    )
                    Text("编辑", color = HardwareTextSecondary, modifier = Modifier.clickable { editing = profile }.padding(8.dp))
                    // Delete calls the controller at once, with no confirmation step.
                    Text("删除", color = HardwareTextSecondary, modifier = Modifier.clickable { controller.deleteCorsProfile(profile.id) }.padding(8.dp))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A new profile starts with blank text fields; id, port and the two switches take
                // CorsProfile's defaults.
                Button(onClick = { editing = CorsProfile(name = "", host = "", mountpoint = "", username = "", password = "") }) { Text("添加") }
                OutlinedButton(onClick = controller::importCorsProfileFromClipboard) { Text("从剪贴板导入") }
                OutlinedButton(onClick = controller::disconnectCors, enabled = cors.connectionState != "disconnected") { Text("断开") }
            }
        }
        // The editor stays open while onSave returns a message and closes when it returns null.
        editing?.let { profile ->
            CorsProfileEditor(profile, onCancel = { editing = null }) { edited ->
                controller.saveCorsProfile(edited).also { if (it == null) editing = null }
            }
        }
    }
}

/**
 * Edits one CORS account; the port must be a number before saving, the rest is checked by the
 * controller, whose refusal onSave returns and the editor shows.
 */
@Composable
private fun CorsProfileEditor(
    profile: CorsProfile,
    onCancel: () -> Unit,
    onSave: (CorsProfile) -> String?,
) {
    // Keyed on profile.id: opening a profile with another id resets every field and the error,
    // while the same id keeps what was typed.
    var name by remember(profile.id) { mutableStateOf(profile.name) }
    var host by remember(profile.id) { mutableStateOf(profile.host) }
    // The port is edited as text and parsed only on save.
    var port by remember(profile.id) { mutableStateOf(profile.port.toString()) }
    var mountpoint by remember(profile.id) { mutableStateOf(profile.mountpoint) }
    var username by remember(profile.id) { mutableStateOf(profile.username) }
    var password by remember(profile.id) { mutableStateOf(profile.password) }
    var useTls by remember(profile.id) { mutableStateOf(profile.useTls) }
    var sendGga by remember(profile.id) { mutableStateOf(profile.sendGga) }
    var error by remember(profile.id) { mutableStateOf("") }
    // An existing profile whose name is empty is titled as an addition.
    HardwareSection(if (profile.name.isEmpty()) "添加 CORS 账号" else "编辑 CORS 账号") {
        OutlinedTextField(name, { name = it }, label = { Text("名称") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(host, { host = it }, label = { Text("服务地址") }, modifier = Modifier.fillMaxWidth())
        // Non-digits are dropped as they are typed, e.g. pasting "2,101" leaves 2101.
        OutlinedTextField(
            port,
            { port = it.filter(Char::isDigit) },
            label = { Text("端口") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(mountpoint, { mountpoint = it }, label = { Text("挂载点") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(username, { username = it }, label = { Text("用户名") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            password,
            { password = it },
            label = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("TLS", color = HardwareTextPrimary, modifier = Modifier.weight(1f))
            Switch(checked = useTls, onCheckedChange = { useTls = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("上传 GGA", color = HardwareTextPrimary, modifier = Modifier.weight(1f))
            Switch(checked = sendGga, onCheckedChange = { sendGga = it })
        }
        if (error.isNotBlank()) Text(error, color = Color(0xFFB26A00))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Host and mountpoint are trimmed, other text is kept as typed; an empty port, or one
            // too large for Int such as 99999999999, becomes 0. A null answer turns into an empty
            // error, which hides the message.
            Button(onClick = {
                error = onSave(
                    profile.copy(
                        name = name,
                        host = host.trim(),
                        port = port.toIntOrNull() ?: 0,
                        mountpoint = mountpoint.trim(),
                        username = username,
                        password = password,
                        useTls = useTls,
                        sendGga = sendGga,
                    )
                ).orEmpty()
            }) { Text("保存") }
            // Cancel drops the typed values without calling the controller.
            OutlinedButton(onClick = onCancel) { Text("取消") }
        }
    }
}

/** Routes 5, 39 and 40 are not self-scrolling: the shell scrolls the page. */
@Composable
private fun HardwarePage(
    title: String,
    message: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HardwarePageBackground),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow is a clickable text; because padding follows clickable, the 12dp gap is
            // part of the tap area.
            Text("‹", fontSize = 24.sp, color = HardwareTextPrimary, modifier = Modifier.clickable(onClick = onBack).padding(end = 12.dp))
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = HardwareTextPrimary)
        }
        // A blank or whitespace-only message hides the banner.
        if (message.isNotBlank()) {
            Text(message, color = Color(0xFFB26A00), modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        }
        content()
    }
}

/**
 * Modifier order matters: the top padding comes before the white background, leaving a 12dp gap of
 * page colour between sections, and the second padding insets the content inside the white.
 */
@Composable
private fun HardwareSection(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .background(Color.White)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, fontWeight = FontWeight.Bold, color = HardwareTextPrimary)
        content()
    }
}

/**
 * The label takes 35% of the width and the value 65%, e.g. 100dp and about 186dp of a 286dp row;
 * long text wraps within its share.
 */
@Composable
private fun HardwareLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, color = HardwareTextSecondary, fontSize = 13.sp, modifier = Modifier.weight(0.35f))
        Text(value, color = HardwareTextPrimary, fontSize = 13.sp, modifier = Modifier.weight(0.65f))
    }
}

/*
 * Renders the account settings page as a column of titled sections. Each row in a section does one
 * of three things: it calls a callback supplied by the caller, launches a system settings screen,
 * or opens a route looked up by a numeric id. Two remembered booleans decide whether the
 * consent-withdrawal dialog or the account-cancellation dialog is shown, and
 * onRevokePermissionConsents and onLogOff are called only from those dialogs' confirm buttons.
 * MainUiState is read only for its status message and its saving flag.
 */
package cn.elrozo.coach.ui.main

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.R

@Composable
fun UserSettingsScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onLogOff: () -> Unit,
    onOpenRoute: (RouteSpec) -> Unit,
    onRevokePermissionConsents: () -> Unit
) {
    val context = LocalContext.current
    // Both flags use remember rather than rememberSaveable, so a configuration change or leaving
    // the screen resets them to false. Setting one to true is what makes its dialog appear below.
    var confirmLogOff by remember { mutableStateOf(false) }
    var confirmPermissionRevoke by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(Color(0xFFF7F7F7))) {
        LegacyPageHeader("设置", onBack)

        SettingsSection("退出登录") {
            // Logging out calls onLogout directly with no confirmation, unlike the two
            // dialog-guarded actions further down.
            SettingsRow("退出登录") { onLogout() }
        }
        SettingsSection("基础设置") {
            SettingsRow("开启系统消息") {
                // Opens the system notification settings page, identifying this app by its package
                // name through the standard extra.
                context.startActivity(
                    Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
                )
            }
            // Route rows pass a fixed id to routeById and forward the resulting RouteSpec to
            // onOpenRoute, leaving the navigation itself to the caller.
            SettingsRow("通知设置") { onOpenRoute(routeById(59)) }
        }
        SettingsSection("隐私与权限") {
            // Tapping only raises the flag. onRevokePermissionConsents waits for the dialog's
            // confirm button.
            SettingsRow("撤回定位与 RTK 业务同意") { confirmPermissionRevoke = true }
            SettingsRow("系统权限管理") { context.openAppPermissionSettings() }
            SettingsRow("隐私政策") { onOpenRoute(routeById(60)) }
            SettingsRow("用户服务协议") { onOpenRoute(routeById(21)) }
            SettingsRow("第三方SDK收集使用信息说明") { onOpenRoute(routeById(61)) }
        }
        SettingsSection("关于我们") {
            SettingsRow("关于我们") { onOpenRoute(routeById(19)) }
        }
        // The red colour overrides SettingsSection's default dark grey title colour.
        SettingsSection("注销账号", Color(0xFFE45656)) {
            SettingsRow("注销账号") { confirmLogOff = true }
        }

        // Messages that are empty or contain only whitespace are not shown.
        if (state.userProfileMessage.isNotBlank()) {
            Text(
                state.userProfileMessage,
                Modifier.padding(14.dp),
                color = Color(0xFF777777),
                fontSize = 13.sp
            )
        }
    }

    // The confirm button clears the flag before calling onRevokePermissionConsents, so the dialog
    // closes in the same click. The toast is shown right after the callback returns. Tapping
    // outside the dialog or pressing Cancel only clears the flag.
    if (confirmPermissionRevoke) {
        AlertDialog(
            onDismissRequest = { confirmPermissionRevoke = false },
            title = {
                Text("撤回定位与 RTK 同意", fontWeight = FontWeight.Bold)
            },
            text = {
                Text("撤回后，定位轨迹上传、车辆状态采集和 RTK 服务相关业务将停止使用；如需重新使用，需要再次完成同意确认。确认撤回吗？")
            },
            confirmButton = {
                Button(
                    onClick = {
                        confirmPermissionRevoke = false
                        onRevokePermissionConsents()
                        Toast.makeText(context, "已撤回定位与 RTK 业务同意", Toast.LENGTH_SHORT).show()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE45656))
                ) { Text("确认撤回") }
            },
            dismissButton = {
                Button(
                    onClick = { confirmPermissionRevoke = false },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF27C27E))
                ) { Text("取消") }
            }
        )
    }

    // The confirm button is disabled while state.userProfileSaving is true, so onLogOff cannot be
    // triggered during that time. Cancel and tapping outside still close the dialog.
    if (confirmLogOff) {
        AlertDialog(
            onDismissRequest = { confirmLogOff = false },
            title = {
                Text(
                    text = "\u6ce8\u9500\u8d26\u53f7",
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text("\u6ce8\u9500\u540e\uff0c\u8d26\u53f7\u5c06\u4e0b\u7ebf\u5e76\u8fdb\u5165\u9ed1\u540d\u5355\u4fdd\u62a4\u7ef4\u6301\u7ea6 606 \u5c0f\u65f6\uff0c\u671f\u95f4\u4e0d\u80fd\u76f4\u63a5\u767b\u5f55\u3002")
            },
            confirmButton = {
                Button(
                    onClick = {
                        confirmLogOff = false
                        onLogOff()
                    },
                    enabled = !state.userProfileSaving,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE45656))
                ) { Text("\u786e\u8ba4\u6ce8\u9500") }
            },
            dismissButton = {
                Button(
                    onClick = { confirmLogOff = false },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF27C27E))
                ) { Text("\u53d6\u6d88") }
            }
        )
    }
}

/**
 * Draws a bold 47dp header line, then wraps the rows in a white column, so each block of rows
 * stands out against the page's grey background.
 */
@Composable
private fun SettingsSection(
    title: String,
    color: Color = Color(0xFF333333),
    content: @Composable () -> Unit
) {
    Text(
        title,
        Modifier
            .fillMaxWidth()
            .height(47.dp)
            .padding(horizontal = 15.dp, vertical = 14.dp),
        color = color,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
    Column(Modifier.fillMaxWidth().background(Color.White)) { content() }
}

/**
 * Builds a 53dp tappable row with the title on the left and an arrow icon on the right, followed
 * by a divider. The divider is drawn under every row, including the last in a section.
 */
@Composable
private fun SettingsRow(title: String, onClick: () -> Unit) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .height(53.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 23.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title, color = Color(0xFF333333), fontSize = 16.sp)
            // The weighted Spacer takes all remaining width, pushing the icon to the row's end
            // whatever the title length.
            Spacer(Modifier.weight(1f))
            // A null contentDescription marks the arrow as decorative for accessibility services.
            Image(
                painter = painterResource(R.drawable.user_right),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }
        // The divider sits outside the clickable Row, so it is not part of the tap area. Its 18dp
        // inset is narrower than the row's 23dp padding.
        HorizontalDivider(Modifier.padding(horizontal = 18.dp), color = Color(0xFFF0F0F0))
    }
}

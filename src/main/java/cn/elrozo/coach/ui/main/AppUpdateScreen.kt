/*
 * Shows an app-update page and a new-version dialog, downloads an APK through the system
 * DownloadManager and hands it to the package installer. AppUpdateScreen reads version status from
 * MainUiState and keeps its own download flag, progress, downloaded Uri and error text. One button
 * changes role as that state moves: it checks for updates through onRefresh, then downloads via
 * downloadApk, then installs via openApkInstaller. downloadApk polls the download and pushes
 * progress back to the screen on the main thread.
 */
package cn.elrozo.coach.ui.main

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.version.VersionPackage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accent color shared by the screen's header text, progress bar and button and by the prompt
 * dialog.
 */
private val UpdatePurple = Color(0xFF6526F3)

@Composable
fun AppUpdateScreen(state: MainUiState, onBack: () -> Unit, onRefresh: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var downloading by remember { mutableStateOf(false) }
    // Progress and the message text use rememberSaveable, so they survive activity recreation. The
    // downloading flag and the downloaded Uri use plain remember and do not.
    var progress by rememberSaveable { mutableFloatStateOf(0f) }
    var downloadedUri by remember { mutableStateOf<Uri?>(null) }
    var localMessage by rememberSaveable { mutableStateOf("") }
    val availableApk = state.availableApk

    Column(Modifier.fillMaxWidth().background(Color.White)) {
        LegacyPageHeader("APP更新", onBack)
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp, vertical = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("百分教练", color = Color(0xFF333333), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("当前版本 V1.6.160", color = Color(0xFF888888), modifier = Modifier.padding(top = 8.dp))
            Spacer(Modifier.height(28.dp))

            // Loading takes priority: while versionLoading is true, any known update is hidden
            // behind the spinner.
            when {
                state.versionLoading -> CircularProgressIndicator(color = UpdatePurple)
                availableApk != null -> {
                    Text(
                        "发现新版本 V${availableApk.version}",
                        color = UpdatePurple,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    if (availableApk.message.isNotBlank()) {
                        Text(availableApk.message, color = Color(0xFF666666), lineHeight = 22.sp, modifier = Modifier.fillMaxWidth().padding(top = 18.dp))
                    }
                }
                else -> Text(state.versionMessage.ifBlank { "点击下方按钮检查更新" }, color = Color(0xFF666666))
            }

            if (downloading) {
                // Passing progress as a lambda makes the indicator read the state when it draws,
                // not when this composable runs.
                LinearProgressIndicator({ progress }, color = UpdatePurple, modifier = Modifier.fillMaxWidth().padding(top = 28.dp))
                // toInt truncates, so 0.999 shows as 99% until the final 1f is set.
                Text("下载进度 ${(progress * 100).toInt()}%", color = Color(0xFF5674E5), modifier = Modifier.padding(top = 8.dp))
            }

            if (localMessage.isNotBlank()) {
                Text(localMessage, color = Color(0xFFE45656), modifier = Modifier.padding(top = 16.dp))
            }

            // The elvis chain fixes the priority. A downloaded file is installed first, otherwise
            // an available update is downloaded, and only with neither does it call onRefresh.
            // Each let block returns a non-null value (Unit or a Job), so a later branch never
            // runs after an earlier one matched.
            Button(
                onClick = {
                    downloadedUri?.let { apkUri ->
                        if (!openApkInstaller(context, apkUri)) {
                            // Reached when install permission is missing. openApkInstaller has
                            // already opened the settings screen, and since downloadedUri stays
                            // set, the next tap retries the install without downloading again.
                            localMessage = "请允许安装未知应用后，再点击安装更新"
                        }
                    } ?: availableApk?.let { update ->
                        scope.launch {
                            downloading = true
                            localMessage = ""
                            // Any require or error failure inside downloadApk lands in onFailure,
                            // and its message is shown to the user.
                            runCatching { downloadApk(context, update) { progress = it } }
                                .onSuccess { apkUri ->
                                    downloading = false
                                    // Forces the bar to full, because the last polled fraction may
                                    // be below 1 or may never have been reported when the total
                                    // size was unknown.
                                    progress = 1f
                                    downloadedUri = apkUri
                                    if (!openApkInstaller(context, apkUri)) {
                                        localMessage = "安装包已下载，请允许安装未知应用后再点击安装更新"
                                    }
                                }
                                .onFailure { error ->
                                    downloading = false
                                    localMessage = error.message ?: "更新包下载失败"
                                }
                        }
                    } ?: onRefresh()
                },
                enabled = !downloading && !state.versionLoading,
                modifier = Modifier.fillMaxWidth().padding(top = 30.dp).height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = UpdatePurple)
            ) {
                Text(
                    when {
                        downloadedUri != null -> "安装更新"
                        availableApk != null -> "立即升级"
                        else -> "检查更新"
                    },
                    color = Color.White
                )
            }
        }
    }
}

@Composable
fun AppUpdatePrompt(update: VersionPackage, onDismiss: () -> Unit, onOpenUpdate: () -> Unit) {
    // Dismissing by back press or an outside tap and pressing the later button both call
    // onDismiss. Only the confirm button calls onOpenUpdate.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("发现新版本 V${update.version}", color = UpdatePurple, fontWeight = FontWeight.Bold) },
        text = { Text(update.message.ifBlank { "发现可用的原生 APK 更新包。" }, color = Color(0xFF666666)) },
        confirmButton = { Button(onClick = onOpenUpdate, colors = ButtonDefaults.buttonColors(containerColor = UpdatePurple)) { Text("去更新") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("稍后") } }
    )
}

/**
 * Runs on the IO dispatcher and suspends until the download succeeds or fails. It returns the
 * DownloadManager's Uri for the finished file.
 */
private suspend fun downloadApk(
    context: Context,
    update: VersionPackage,
    onProgress: (Float) -> Unit
): Uri = withContext(Dispatchers.IO) {
    val remote = Uri.parse(update.path)
    require(remote.scheme.equals("https", true)) { "更新包地址必须使用 HTTPS" }
    // The query string is cut off before the extension check, so a path ending in app.apk?v=2 is
    // checked as app.apk and passes.
    require(update.path.substringBefore('?').endsWith(".apk", true)) { "服务端返回的不是 APK 更新包" }

    // Enqueueing hands the transfer to the system service. The id it returns is the only handle
    // used for polling and for fetching the file.
    val manager = context.getSystemService(DownloadManager::class.java) ?: error("系统下载服务不可用")
    val id = manager.enqueue(
        DownloadManager.Request(remote)
            .setTitle("百分教练 V${update.version}")
            .setDescription("正在下载应用更新")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                "coach-update-${update.version}-${System.currentTimeMillis()}.apk"
            )
    )

    // Poll the download every 500 ms until it succeeds or fails.
    while (true) {
        // A null cursor counts as not finished and polling continues. An empty cursor means the
        // entry is gone, for example after the user removes the download, and ends with an error.
        val finished = manager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (!cursor.moveToFirst()) error("更新下载任务不存在")
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // Progress is reported only when the total size is known. For example, 3,000,000 of
            // 12,000,000 bytes gives 0.25, clamped to 0..1.
            if (total > 0) {
                // The callback writes Compose state owned by the screen, so it is switched onto
                // the main thread.
                withContext(Dispatchers.Main) { onProgress((downloaded.toFloat() / total).coerceIn(0f, 1f)) }
            }
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> true
                // The DownloadManager reason code is put into the error message that the screen
                // will display.
                DownloadManager.STATUS_FAILED -> error(
                    "更新包下载失败（${cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))}）"
                )
                else -> false
            }
        } ?: false
        if (finished) break
        delay(500)
    }

    // After success, the DownloadManager is asked for a readable Uri. A null result becomes an
    // error, which the screen shows instead of trying to install.
    manager.getUriForDownloadedFile(id) ?: error("更新包下载完成但无法读取")
}

/**
 * Returns false after sending the user to this app's unknown-sources setting when installs are not
 * allowed yet. Returns true once the installer activity has been started.
 */
private fun openApkInstaller(context: Context, apkUri: Uri): Boolean {
    if (!context.packageManager.canRequestPackageInstalls()) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        )
        return false
    }

    val installIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        // NEW_TASK allows starting from a non-activity context. The read grant lets the installer
        // open the file through the DownloadManager's Uri.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(installIntent)
    return true
}

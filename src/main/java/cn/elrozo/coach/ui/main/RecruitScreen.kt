/*
 * Shows a recruitment-lead screen that gets a one-shot device location, reports it through
 * onLocation, and draws leads, status lines and a phone dialog from MainUiState. Control runs from
 * the consent dialog to the permission launcher, which sets permissionGranted and
 * consentConfirmed. A LaunchedEffect then bumps locationRequest, which keys both a timeout effect
 * and a DisposableEffect that registers a single-update listener. The local flags live in
 * rememberSaveable, so they survive recreation. Phone lookups leave through onLoadPhone, and the
 * dialog stays up while state holds a loading flag, a phone or a message.
 */
package cn.elrozo.coach.ui.main

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.elrozo.coach.R
import cn.elrozo.coach.data.recruit.RecruitLead
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * Entry point of the screen; onLocation receives latitude then longitude, onLoadPhone receives a
 * lead id, and onClearPhone is wired to the phone dialog's dismiss.
 */
@Composable
fun RecruitScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onLocation: (Double, Double) -> Unit,
    onLoadPhone: (String) -> Unit,
    onClearPhone: () -> Unit
) {
    val context = LocalContext.current
    // True when either fine or coarse location is held; it is refreshed after the permission
    // request and in PermissionResumeEffect.
    var permissionGranted by rememberSaveable { mutableStateOf(context.hasAnyLocationPermission()) }
    var consentConfirmed by rememberSaveable {
        mutableStateOf(context.hasConfirmedPermissionConsent(AppPermissionConsent.APPROXIMATE_LOCATION))
    }
    // Opens on first composition when either permission or consent is missing. If the user
    // dismisses it without confirming, it stays closed, consentConfirmed stays false and no
    // location attempt starts.
    var showConsentDialog by rememberSaveable {
        mutableStateOf(!permissionGranted || !consentConfirmed)
    }
    var showPermissionDialog by rememberSaveable { mutableStateOf(false) }
    // Zero means no attempt yet, and only the LaunchedEffect below increments it, so at most one
    // automatic attempt is made per saved state.
    var locationRequest by rememberSaveable { mutableIntStateOf(0) }
    var locating by rememberSaveable { mutableStateOf(false) }
    var locationMessage by rememberSaveable { mutableStateOf("") }
    // The listener registered in the DisposableEffect reads this, so it calls the latest
    // onLocation without re-registering when the lambda changes.
    val currentOnLocation by rememberUpdatedState(onLocation)
    // The result map is ignored and the real permission state is re-read, so a partial grant of
    // coarse only still counts as granted.
    val requestPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) {
        permissionGranted = context.hasAnyLocationPermission()
        if (!permissionGranted) {
            locationMessage = "未获得大致位置权限，无法自动定位招生线索地区"
            showPermissionDialog = true
        }
    }
    // Re-reads permissions whenever this effect runs its block, so a grant made outside the app
    // can flip permissionGranted and restart the effects keyed on it.
    PermissionResumeEffect {
        permissionGranted = context.hasAnyLocationPermission()
    }
    // Runs when either gate changes. For example, the user confirms consent (consentConfirmed
    // true) and then grants permission: the rerun sees no snapshot and a request count of 0, so it
    // sets locating and moves locationRequest from 0 to 1.
    LaunchedEffect(permissionGranted, consentConfirmed) {
        if (permissionGranted && consentConfirmed && state.recruitSnapshot == null && locationRequest == 0) {
            locating = true
            locationRequest++
        }
    }
    // Give up on locating if no fix arrives within 15 seconds
    LaunchedEffect(locationRequest) {
        // Without this return, the first composition would start a timer with no attempt running.
        // A new locationRequest value cancels the previous delay.
        if (locationRequest == 0) return@LaunchedEffect
        delay(15_000L)
        // A fix that already arrived has cleared locating, so the timeout message only appears
        // while the attempt is still pending.
        if (locating) {
            locating = false
            locationMessage = "定位超时，请确认系统定位已开启后重试"
        }
    }
    // Any change of the three keys disposes the previous registration first, removing its
    // listener, and then registers again. The gated-off case returns an empty disposer.
    DisposableEffect(permissionGranted, consentConfirmed, locationRequest) {
        if (!permissionGranted || !consentConfirmed || locationRequest == 0) return@DisposableEffect onDispose { }
        val locationManager = context.getSystemService(LocationManager::class.java)!!
        // The first callback clears this flag, so later or duplicate deliveries and callbacks
        // arriving after dispose never reach onLocation.
        var active = true
        lateinit var listener: LocationListener
        listener = LocationListener { location ->
            if (!active) return@LocationListener
            active = false
            locating = false
            locationMessage = ""
            // The callback receives latitude first and longitude second, the order the view
            // model's loadRecruit reads them in.
            currentOnLocation(location.latitude, location.longitude)
        }
        // Any failure here, from a disabled location provider, missing permissions or a throwing
        // requestSingleUpdate, ends locating at once and shows the exception text instead of
        // waiting for the timeout.
        val error = runCatching {
            // Both permissions are checked again at registration time, since either one may have
            // been revoked after permissionGranted was last refreshed. Approximate location alone
            // takes the network provider, as the satellite provider needs fine location.
            val canUseFineLocation = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            val canUseCoarseLocation = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            // Fine location chooses GPS_PROVIDER; coarse only chooses NETWORK_PROVIDER, and the
            // enabled check then applies to that provider.
            val provider = if (canUseFineLocation) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
            check(locationManager.isProviderEnabled(provider)) {
                "系统定位未开启"
            }
            check(canUseFineLocation || canUseCoarseLocation) { "未授予定位权限" }
            locationManager.requestSingleUpdate(
                provider,
                listener,
                Looper.getMainLooper()
            )
        }.exceptionOrNull()
        // An exception without a message falls back to a generic failure text.
        if (error != null) {
            locating = false
            locationMessage = error.message ?: "定位失败"
        }
        // Clearing active as well as removing the listener keeps a fix already queued on the main
        // looper from reporting after the screen leaves.
        onDispose {
            active = false
            locationManager.removeUpdates(listener)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F7)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LegacyPageHeader("招生线索", onBack)

        // A running attempt hides any earlier location message; the message shows only once
        // locating is false.
        if (locating) {
            RecruitStatus("正在获取定位...")
        } else if (locationMessage.isNotBlank()) {
            RecruitStatus(locationMessage)
        }

        // Leads render only after a snapshot exists, in snapshot order, one card per item.
        state.recruitSnapshot?.let { snapshot ->
            Spacer(modifier = Modifier.height(14.dp))
            snapshot.items.forEach { lead ->
                RecruitLeadCard(lead, onLoadPhone)
            }
        }

        when {
            // Only the first matching branch shows, so loading beats an error message, and the end
            // marker needs both a snapshot and the finished flag.
            state.recruitLoading -> RecruitStatus("加载中...")
            state.recruitMessage.isNotBlank() -> RecruitStatus(state.recruitMessage)
            state.recruitSnapshot != null && state.recruitFinished -> RecruitStatus("没有更多了")
        }
    }

    // Confirming stores the consent and sets consentConfirmed before launching the request, so
    // consent stays recorded even if the user then denies the permission.
    if (showConsentDialog) {
        PermissionConsentDialog(
            consent = AppPermissionConsent.APPROXIMATE_LOCATION,
            onDismiss = { showConsentDialog = false },
            onConfirm = {
                showConsentDialog = false
                context.confirmPermissionConsent(AppPermissionConsent.APPROXIMATE_LOCATION)
                consentConfirmed = true
                requestPermission.launch(approximateLocationPermissions())
            }
        )
    }
    // Shown only after a request returns without either location permission, and closed only by
    // its own dismiss.
    if (showPermissionDialog) {
        PermissionDeniedDialog(
            consent = AppPermissionConsent.APPROXIMATE_LOCATION,
            onDismiss = { showPermissionDialog = false }
        )
    }

    // The dialog stays open while any of the three phone fields is set, and closing it depends on
    // onClearPhone. Loading takes precedence over the error message; the phone itself is passed
    // separately.
    if (state.recruitPhoneLoading || state.recruitPhone.isNotBlank() || state.recruitPhoneMessage.isNotBlank()) {
        RecruitPhoneDialog(
            phone = state.recruitPhone,
            message = when {
                state.recruitPhoneLoading -> "加载中..."
                state.recruitPhoneMessage.isNotBlank() -> state.recruitPhoneMessage
                else -> ""
            },
            onDismiss = onClearPhone,
            onCopy = {
                val manager = context.getSystemService(ClipboardManager::class.java)
                manager?.setPrimaryClip(ClipData.newPlainText("phone", state.recruitPhone))
                Toast.makeText(context, "已复制成功", Toast.LENGTH_SHORT).show()
            }
        )
    }
}

/**
 * Draws one lead as a card at 87% width, with an avatar, three single-line fields and a call
 * button on the right. The button is disabled for a blank id, so onLoadPhone never receives an
 * empty id.
 */
@Composable
private fun RecruitLeadCard(lead: RecruitLead, onLoadPhone: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth(0.87f)
            .padding(bottom = 14.dp)
            .shadow(3.dp, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFCCCCCC), RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weight lets the avatar and text take the leftover width, so the fixed 52dp call
            // target stays pinned to the right edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                AsyncImage(
                    model = lead.avatarUrl,
                    contentDescription = lead.name,
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .size(60.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFF2F2F2))
                        .border(1.dp, Color(0xFFCCCCCC), CircleShape),
                    contentScale = ContentScale.Crop
                )
                Column(
                    modifier = Modifier.padding(start = 10.dp, top = 9.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    RecruitLeadText("姓名：${lead.name}")
                    RecruitLeadText("类型：${lead.driverType}")
                    RecruitLeadText("地址：${lead.address}")
                }
            }

            Box(
                modifier = Modifier
                    .size(width = 52.dp, height = 86.dp)
                    .clickable(enabled = lead.id.isNotBlank()) { onLoadPhone(lead.id) },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.recruit_call),
                    contentDescription = "查看电话",
                    modifier = Modifier.size(24.dp)
                )
            }
        }
        Spacer(modifier = Modifier.height(9.dp))
    }
}

/**
 * One line with an ellipsis keeps a long name or address from growing the card's height.
 */
@Composable
private fun RecruitLeadText(text: String) {
    Text(
        text = text,
        color = Color(0xFF333333),
        fontSize = 12.sp,
        lineHeight = 20.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * Modal phone dialog that shows the phone when one is present, or the message otherwise; the copy
 * button appears only with a phone.
 */
@Composable
private fun RecruitPhoneDialog(
    phone: String,
    message: String,
    onDismiss: () -> Unit,
    onCopy: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.82f)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "×",
                modifier = Modifier
                    .align(Alignment.End)
                    .clickable(onClick = onDismiss),
                color = Color(0xFF999999),
                fontSize = 28.sp
            )
            // While the phone is blank this shows the loading or error text, and it may be empty
            // if both are blank.
            Text(
                text = phone.ifBlank { message },
                color = Color(0xFF333333),
                fontSize = 18.sp,
                textAlign = TextAlign.Center
            )
            if (phone.isNotBlank()) {
                Spacer(modifier = Modifier.height(13.dp))
                Box(
                    modifier = Modifier
                        .size(width = 125.dp, height = 35.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFFFD102))
                        .clickable(onClick = onCopy),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = "点击电话复制", color = Color.Black, fontSize = 14.sp)
                }
            }
            Spacer(modifier = Modifier.height(13.dp))
        }
    }
}

/**
 * Centred grey full-width line used for both the location status and the list status.
 */
@Composable
private fun RecruitStatus(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        color = Color(0xFF969799),
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )
}

/*
 * Renders a screen for applying to manage a field from a nullable FieldManagerSnapshot and the
 * loading, applying and message values the caller passes in; the composables keep no state of
 * their own. FieldManagerScreen draws the header, the field switcher row and any message, then
 * picks one body: a loading line, a no-snapshot line, EmptyManagerContent when snapshot.manager is
 * null, or ManagerContent otherwise. Both content composables end in ApplyButton, which reads
 * snapshot.applied and the applying flag to decide whether taps reach onApply. User actions leave
 * only through onBack, onSwitchField and onApply, so the caller must change the arguments to show
 * any result.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.field.FieldManagerSnapshot
import coil.compose.AsyncImage

/**
 * 申请管理人 Screen.
 *
 * 1. Header: LegacyPageHeader with a back action.
 * 2. Current field switcher row: shows field name + "切换 ›" link; tapping calls onSwitchField.
 * 3. Optional message line.
 * 4. Body depends on state:
 *    - loading: "加载中..."
 *    - no snapshot: "请先选择考场"
 *    - no manager: "本考场暂无管理人" + "申请成为该考场负责人后，可编辑…" + apply button.
 *    - manager exists:
 *        a. Manager info card (avatar circle + nickname + "已通过" badge if isManager + phone + time).
 *        b. When the current user is NOT the manager, shows "该考场标准暂由他人维护，可申请成为负责人进行编辑"
 *           before the apply button.
 *    - apply button:
 *        - unapplied: "申请负责人" (no manager) or "申请" (has manager), disabled while applying.
 *        - applied:   disabled.
 */
@Composable
fun FieldManagerScreen(
    snapshot: FieldManagerSnapshot?,
    loading: Boolean,
    applying: Boolean,
    message: String,
    fieldName: String,
    defaultFieldId: String,
    onBack: () -> Unit,
    onSwitchField: () -> Unit,
    onApply: () -> Unit,
) {
    LaunchedEffect(defaultFieldId) {
        if (defaultFieldId.isBlank()) {
            // No action.
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        LegacyPageHeader(title = "申请管理人", onBack = onBack)

        // Switcher row — tapping calls onSwitchField.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFAFAFA))
                .clickable(onClick = onSwitchField)
                .padding(horizontal = 15.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the field name all width left in the row, which keeps the "切换 ›"
            // link at the right edge; a blank name shows the placeholder "请选择考场" instead.
            Text(
                text = if (fieldName.isBlank()) "请选择考场" else fieldName,
                modifier = Modifier.weight(1f),
                color = Color(0xFF333333),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "切换 ›",
                color = Color(0xFFE6A23C),
                fontSize = 13.sp,
            )
        }
        HorizontalDivider(color = Color(0xFFEDEDED))

        // Optional message
        if (message.isNotBlank()) {
            // The message sits above the state-dependent body, so it stays visible in every state,
            // including while loading.
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp, vertical = 8.dp),
                color = Color(0xFFE45656),
                fontSize = 13.sp,
            )
        }

        // Body depends on state
        when {
            // Branch order matters: loading is tested first, so while loading is true nothing from
            // snapshot is drawn, even if a non-null snapshot is passed in.
            loading -> {
                Text(
                    text = "加载中...",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 40.dp),
                    color = Color(0xFF999999),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
            snapshot == null -> {
                Text(
                    text = "请先选择考场",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 40.dp),
                    color = Color(0xFF999999),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // After the null branch above, snapshot is smart-cast to non-null here, so its manager
            // can be read; a null manager sends the user to the empty content with its apply
            // button.
            snapshot.manager == null -> {
                EmptyManagerContent(
                    snapshot = snapshot,
                    applying = applying,
                    onApply = onApply,
                )
            }
            else -> {
                // This branch is only reached with a non-null manager, and ManagerContent relies
                // on that through its own null check.
                ManagerContent(
                    snapshot = snapshot,
                    applying = applying,
                    onApply = onApply,
                )
            }
        }
    }
}

/**
 * Centered block for a field with no manager; it still reads snapshot.applied so a user who
 * already applied sees the disabled button.
 */
@Composable
private fun EmptyManagerContent(
    snapshot: FieldManagerSnapshot,
    applying: Boolean,
    onApply: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "本考场暂无管理人",
            color = Color(0xFF666666),
            fontSize = 15.sp,
        )
        Text(
            text = "申请成为该考场负责人后，可编辑灯光、科三评判、起步前语音等标准",
            modifier = Modifier.padding(top = 8.dp),
            color = Color(0xFF999999),
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(20.dp))
        // noManager = true makes the enabled label read "申请负责人" rather than "申请".
        ApplyButton(
            applied = snapshot.applied,
            noManager = true,
            applying = applying,
            onApply = onApply,
        )
    }
}

@Composable
private fun ManagerContent(
    snapshot: FieldManagerSnapshot,
    applying: Boolean,
    onApply: () -> Unit,
) {
    // The elvis return makes the composable emit nothing if manager is null, and lets the code
    // below read manager as non-null.
    val manager = snapshot.manager ?: return
    // One flag drives two opposite pieces of UI below: the badge appears when it is true, the hint
    // when it is false.
    val isManager = snapshot.isManager
    Column(modifier = Modifier.fillMaxWidth()) {
        // Manager info card
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 52dp grey circle; clip(CircleShape) before background rounds both the fill and the
            // cropped avatar drawn inside.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFF0F0F0)),
                contentAlignment = Alignment.Center,
            ) {
                // A blank avatar string skips the image load and falls back to the nickname's
                // first character.
                if (manager.avatar.isNotBlank()) {
                    AsyncImage(
                        model = manager.avatar,
                        contentDescription = "负责人头像",
                        modifier = Modifier.size(52.dp),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // take(1) keeps the first character, for example "张三" gives "张"; an empty
                    // nickname gives "" and a leading space gives " ", and ifBlank turns both into
                    // "?".
                    Text(
                        text = manager.nickname.take(1).ifBlank { "?" },
                        color = Color(0xFF999999),
                        fontSize = 20.sp,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text column fill the width left beside the avatar and spacer.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) inside the row pushes the badge to the right end; a blank
                    // nickname is shown as "教练".
                    Text(
                        text = manager.nickname.ifBlank { "教练" },
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF333333),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The badge is shown only when the current user is the manager, as decided by
                    // snapshot.isManager.
                    if (isManager) {
                        Text(
                            text = "已通过",
                            modifier = Modifier
                                .background(
                                    color = Color(0xFF67C23A),
                                    shape = RoundedCornerShape(10.dp),
                                )
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = Color.White,
                            fontSize = 11.sp,
                        )
                    }
                }
                // The phone line and its spacer are emitted together only when phone is non-blank,
                // so a missing phone leaves no gap.
                if (manager.phone.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = manager.phone,
                        color = Color(0xFF666666),
                        fontSize = 14.sp,
                    )
                }
                // Same rule as the phone line: a blank appliedAt emits neither the spacer nor the
                // prefixed time text.
                if (manager.appliedAt.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "申请时间：${manager.appliedAt}",
                        color = Color(0xFF999999),
                        fontSize = 12.sp,
                    )
                }
            }
        }

        // Not-manager hint
        HorizontalDivider(thickness = 8.dp, color = Color(0xFFEDEDED))
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // The hint and its 20dp spacer appear only for a user who is not the manager; the
            // manager sees the button alone.
            if (!isManager) {
                Text(
                    text = "该考场标准暂由他人维护，可申请成为负责人进行编辑",
                    color = Color(0xFF999999),
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(20.dp))
            }
            // noManager = false gives the shorter "申请" label in the enabled state.
            ApplyButton(
                applied = snapshot.applied,
                noManager = false,
                applying = applying,
                onApply = onApply,
            )
        }
    }
}

/**
 * Both branches use the same 180dp width and 22dp rounded shape, so moving between states does not
 * shift the layout.
 */
@Composable
private fun ApplyButton(
    applied: Boolean,
    noManager: Boolean,
    applying: Boolean,
    onApply: () -> Unit,
) {
    // applied is checked before applying, so once applied is true the onApply callback is never
    // attached, whatever applying is.
    if (applied) {
        // Disabled "已申请" button
        Button(
            onClick = {},
            modifier = Modifier.width(180.dp),
            enabled = false,
            shape = RoundedCornerShape(22.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFF0F0F0),
                disabledContainerColor = Color(0xFFF0F0F0),
                disabledContentColor = Color(0xFF999999),
            ),
        ) {
            Text("已申请")
        }
    } else {
        // enabled = !applying blocks repeat taps while a request is in flight; only containerColor
        // is set, so the disabled look comes from ButtonDefaults.
        Button(
            onClick = onApply,
            modifier = Modifier.width(180.dp),
            enabled = !applying,
            shape = RoundedCornerShape(22.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFFFD102),
            ),
        ) {
            Text(
                text = when {
                    // Label precedence: applying wins over noManager, so applying = true shows
                    // "提交中..." in both content screens; applying = false with noManager = true
                    // shows "申请负责人".
                    applying -> "提交中..."
                    noManager -> "申请负责人"
                    else -> "申请"
                },
                color = Color(0xFF333333),
                fontSize = 15.sp,
            )
        }
    }
}

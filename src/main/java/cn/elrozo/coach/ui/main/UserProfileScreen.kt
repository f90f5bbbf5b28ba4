/*
 * Renders a user-profile page whose rows open either a one-field edit dialog or a three-column
 * province/city/school picker, and reports every change through the caller's callbacks instead of
 * changing the profile itself. UserProfileScreen keeps drafts and selections in remembered local
 * state, while MainUiState supplies the profile, the saving and loading flags, the messages and
 * the region lists. Pressing Save sets a waiting flag, and an effect closes the dialog once saving
 * has stopped and the message reports success. The picker first requests regions; choosing a
 * province requests its cities, choosing a city requests its schools, and effects re-pick a valid
 * selection each time a list arrives.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.elrozo.coach.R
import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.user.SchoolItem

/**
 * onSaveField receives the field key, the new value and the code typed in the phone dialog; the
 * about box always passes an empty code.
 */
@Composable
fun UserProfileScreen(
    state: MainUiState,
    onBack: () -> Unit,
    onSaveField: (String, String, String) -> Unit,
    onSendSmsCode: (String) -> Unit,
    onLoadRegions: () -> Unit,
    onLoadCities: (String) -> Unit,
    onLoadSchools: (String) -> Unit,
    onSaveRegion: (AddressItem, AddressItem, SchoolItem?) -> Unit
) {
    val user = state.userProfile
    // The field being edited, or null when no dialog is open; draft holds the dialog's text.
    var edit by remember { mutableStateOf<ProfileField?>(null) }
    var draft by remember { mutableStateOf("") }
    var phoneCode by remember { mutableStateOf("") }
    // Set only when Save is pressed, so the success effect below closes only a dialog whose own
    // save is pending, not one opened after an earlier success message.
    var awaitingSave by remember { mutableStateOf(false) }
    // Keyed on the profile's about text, so a new value from state replaces local edits, while
    // typing is kept as long as that value stays the same.
    var about by remember(user?.about) { mutableStateOf(user?.about ?: "") }
    var regionPicker by remember { mutableStateOf(false) }
    // Selected ids as strings; an empty string means nothing is chosen in that column.
    var province by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var school by remember { mutableStateOf("") }
    val focus = LocalFocusManager.current
    Column(Modifier.fillMaxWidth().background(Color(0xFFF7F7F7))) {
        LegacyPageHeader("个人信息", onBack)
        Column(Modifier.fillMaxWidth().background(Color.White)) {
            // Each click both chooses the field and seeds the draft with the current value, so the
            // dialog opens prefilled.
            ProfileRow("昵称", user?.nickname ?: "") { edit = ProfileField("nickname", "修改昵称"); draft = user?.nickname ?: "" }
            // orEmpty().ifBlank turns a null or blank value into a prompt, which ProfileRow then
            // draws in grey because it starts with "请输入".
            ProfileRow("真实姓名", user?.realName.orEmpty().ifBlank { "请输入真实姓名" }) { edit = ProfileField("realname", "修改真实姓名"); draft = user?.realName ?: "" }
            // The phone dialog also clears phoneCode so a code from an earlier attempt is not
            // reused.
            ProfileRow("手机号", user?.phone.orEmpty().ifBlank { "请输入手机号" }) { edit = ProfileField("phone", "修改手机号", KeyboardType.Phone); draft = user?.phone ?: ""; phoneCode = "" }
            // Stored ids are copied in before loading, so the selection effects can keep them if
            // they appear in the loaded lists.
            ProfileRow("省-城市-驾校", user?.addressName.orEmpty().ifBlank { "请选择地区" }) {
                province = user?.provinceId ?: ""; city = user?.cityId ?: ""; school = user?.schoolId ?: ""
                regionPicker = true
                onLoadRegions()
            }
            ProfileRow("收件地址", user?.address.orEmpty().ifBlank { "请输入收件地址" }) { edit = ProfileField("address", "修改收货地址"); draft = user?.address ?: "" }
            Row(Modifier.fillMaxWidth().height(53.dp).padding(horizontal = 23.dp), verticalAlignment = Alignment.CenterVertically) { Text("介绍", color = Color(0xFF333333), fontSize = 16.sp) }
            Box(Modifier.padding(start = 14.dp, end = 20.dp, bottom = 18.dp).fillMaxWidth().height(100.dp).border(1.dp, Color(0xFFDDDDDD), RoundedCornerShape(4.dp)).padding(10.dp), contentAlignment = Alignment.TopStart) {
                // Saves on focus loss only when the text is non-blank and differs from the
                // profile's value.
                BasicTextField(about, { about = it }, Modifier.fillMaxWidth().onFocusChanged { if (!it.isFocused && about.isNotBlank() && about != user?.about) onSaveField("about", about, "") }, textStyle = TextStyle(color = Color(0xFF666666), fontSize = 16.sp, lineHeight = 25.sp))
            }
            if (state.userProfileMessage.isNotBlank()) Text(state.userProfileMessage, Modifier.fillMaxWidth().padding(14.dp), color = Color(0xFF777777), fontSize = 13.sp)
        }
    }
    // Copied into a val because edit is a delegated var and cannot be smart-cast to non-null
    // inside the dialog lambdas.
    val editingField = edit
    // Reruns whenever the saving flag or the message changes. For example: Save sets awaitingSave,
    // saving turns true and then false with a message containing "已保存", and the dialog closes. A
    // message without it leaves the dialog open with the draft kept.
    LaunchedEffect(state.userProfileSaving, state.userProfileMessage) {
        if (awaitingSave && !state.userProfileSaving && state.userProfileMessage.contains("已保存")) {
            edit = null
            awaitingSave = false
        }
    }
    if (editingField != null) AlertDialog(
        onDismissRequest = { edit = null; awaitingSave = false; focus.clearFocus() },
        title = { Text(editingField.title, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                OutlinedTextField(draft, { draft = it }, modifier = Modifier.fillMaxWidth(), label = { Text(editingField.title) }, keyboardOptions = KeyboardOptions(keyboardType = editingField.keyboardType), singleLine = true)
                // Only the phone field gets a code input and a send button; the button sends the
                // number currently in the draft and is disabled while a save is running.
                if (editingField.key == "phone") {
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(phoneCode, { phoneCode = it }, Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), label = { Text("验证码") }, singleLine = true)
                        Spacer(Modifier.width(8.dp))
                        Button({ onSendSmsCode(draft) }, enabled = !state.userProfileSaving, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5DA6FF))) { Text("发送") }
                    }
                }
            }
        },
        confirmButton = { TextButton({ onSaveField(editingField.key, draft, phoneCode); awaitingSave = true }) { Text("保存") } },
        dismissButton = { Text("取消", Modifier.clickable { edit = null; awaitingSave = false }.padding(12.dp)) }
    )
    // These effects exist only while the picker is shown, and each reruns when its list changes.
    if (regionPicker) {
        LaunchedEffect(state.userRegionProvinces) {
            if (state.userRegionProvinces.isNotEmpty()) {
                // Keeps the current id if it is still in the new list, or else takes the first
                // entry. For example, a stored province missing from the loaded list becomes the
                // first province. An empty list leaves the selection as it is.
                province = province.takeIf { id -> state.userRegionProvinces.any { it.id == id } }
                    ?: state.userRegionProvinces.first().id
            }
        }
        LaunchedEffect(state.userRegionCities) {
            if (state.userRegionCities.isNotEmpty()) {
                city = city.takeIf { id -> state.userRegionCities.any { it.id == id } }
                    ?: state.userRegionCities.first().id
            }
        }
        LaunchedEffect(state.userRegionSchools) {
            if (state.userRegionSchools.isNotEmpty()) {
                // Schools have an extra fallback: before taking the first entry, it matches the
                // profile's school name.
                school = school.takeIf { id -> state.userRegionSchools.any { it.id == id } }
                    ?: state.userRegionSchools.firstOrNull { it.name == user?.schoolName }?.id
                            ?: state.userRegionSchools.first().id
            }
        }
        // Choosing a province clears city and school, so when the new city list arrives, its
        // effect falls back to the first city.
        RegionPicker(
            state = state,
            selectedProvinceId = province,
            selectedCityId = city,
            selectedSchoolId = school,
            onSelectProvince = { province = it.id; city = ""; school = ""; onLoadCities(it.id) },
            onSelectCity = { city = it.id; school = ""; onLoadSchools(it.id) },
            onSelectSchool = { school = it.id },
            onDismiss = { regionPicker = false },
            onConfirm = {
                val provinceItem = state.userRegionProvinces.firstOrNull { it.id == province }
                val cityItem = state.userRegionCities.firstOrNull { it.id == city }
                val schoolItem = state.userRegionSchools.firstOrNull { it.id == school }
                if (provinceItem != null && cityItem != null) {
                    // Runs only when both the province and the city are found in the current
                    // lists; the school may be null. Otherwise the picker stays open.
                    onSaveRegion(provinceItem, cityItem, schoolItem)
                    regionPicker = false
                }
            }
        )
    }
}

/**
 * Draws a bottom sheet over a full-screen backdrop that dismisses on tap. It only reads state, and
 * every selection goes out through the callbacks.
 */
@Composable
private fun RegionPicker(
    state: MainUiState,
    selectedProvinceId: String,
    selectedCityId: String,
    selectedSchoolId: String,
    onSelectProvince: (AddressItem) -> Unit,
    onSelectCity: (AddressItem) -> Unit,
    onSelectSchool: (SchoolItem) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Turning off the platform default width lets the backdrop Box span the whole screen width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(Modifier.fillMaxSize().clickable(onClick = onDismiss), contentAlignment = Alignment.BottomCenter) {
            // The empty clickable without indication swallows taps on the sheet so they never
            // reach the outer Box, whose click dismisses the dialog.
            Column(Modifier.fillMaxWidth().background(Color.White).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}) {
                Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("取消", color = Color(0xFF666666), fontSize = 15.sp, modifier = Modifier.clickable(onClick = onDismiss))
                    Spacer(Modifier.weight(1f))
                    Text("请选择地区", color = Color(0xFF333333), fontSize = 17.sp)
                    Spacer(Modifier.weight(1f))
                    // Confirm can be tapped only when the province and city ids are non-blank,
                    // which matches the caller's check; the school is optional.
                    Text("确认", color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable(enabled = selectedProvinceId.isNotBlank() && selectedCityId.isNotBlank(), onClick = onConfirm))
                }
                HorizontalDivider(color = Color(0xFFEEEEEE))
                // Region errors show in red above the columns.
                if (state.userRegionMessage.isNotBlank()) {
                    Text(state.userRegionMessage, Modifier.fillMaxWidth().padding(8.dp), color = Color(0xFFE45656), fontSize = 13.sp)
                }
                // Three equal-width columns at a fixed 270dp height, each scrolling on its own.
                Row(Modifier.fillMaxWidth().height(270.dp), verticalAlignment = Alignment.Top) {
                    RegionColumn(
                        list = state.userRegionProvinces,
                        title = { it.title },
                        id = { it.id },
                        selectedId = selectedProvinceId,
                        onSelect = onSelectProvince,
                        modifier = Modifier.weight(1f)
                    )
                    RegionColumn(
                        list = state.userRegionCities,
                        title = { it.title },
                        id = { it.id },
                        selectedId = selectedCityId,
                        onSelect = onSelectCity,
                        modifier = Modifier.weight(1f)
                    )
                    RegionColumn(
                        list = state.userRegionSchools,
                        title = { it.name },
                        id = { it.id },
                        selectedId = selectedSchoolId,
                        onSelect = onSelectSchool,
                        modifier = Modifier.weight(1f)
                    )
                }
                // The loading note appears below the columns, which stay visible while the lists
                // load.
                if (state.userRegionLoading) Text("加载中...", Modifier.fillMaxWidth().padding(8.dp), color = Color(0xFF999999), fontSize = 13.sp)
            }
        }
    }
}

/**
 * Generic over the item type through the title and id extractors, so AddressItem and SchoolItem
 * lists share one column.
 */
@Composable
private fun <T> RegionColumn(
    list: List<T>,
    title: (T) -> String,
    id: (T) -> String,
    selectedId: String,
    onSelect: (T) -> Unit,
    modifier: Modifier
) {
    val state = rememberLazyListState()
    // Scrolls the selected item to the top whenever the list or the selection changes. For
    // example, a selection at index 5 gives scrollToItem(5), while a missing id or an empty list
    // gives -1, which skips the scroll.
    LaunchedEffect(list, selectedId) {
        list.indexOfFirst { id(it) == selectedId }
            .takeIf { it >= 0 }
            ?.let { state.scrollToItem(it) }
    }
    LazyColumn(modifier, state = state) {
        // Items are keyed by id, so ids must be unique within a list because LazyColumn rejects
        // duplicate keys.
        items(list, key = { id(it) }) { item ->
            val active = id(item) == selectedId
            Box(Modifier.fillMaxWidth().height(45.dp).background(if (active) Color(0xFFF7F8FA) else Color.White).clickable { onSelect(item) }, contentAlignment = Alignment.Center) {
                Text(title(item), color = if (active) Color(0xFF2C394B) else Color(0xFF555366), fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * A null onClick makes the row non-clickable but keeps the arrow; every call in this screen passes
 * one.
 */
@Composable
private fun ProfileRow(title: String, value: String, onClick: (() -> Unit)?) {
    Column {
        Row(Modifier.fillMaxWidth().height(53.dp).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(horizontal = 23.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = Color(0xFF333333), fontSize = 16.sp)
            Spacer(Modifier.weight(1f))
            // Prompts are detected by their text: values starting with "请输入" or equal to "请选择地区"
            // are greyed out.
            val valueColor = if (value.startsWith("请输入") || value == "请选择地区") Color(0xFF777777) else Color(0xFF333333)
            // Only a phone value starting with a digit, meaning a real number rather than the
            // prompt, is drawn bold.
            val valueWeight = if (title == "手机号" && value.firstOrNull()?.isDigit() == true) FontWeight.Bold else FontWeight.Normal
            // Weighted against the spacer, so a long value is cut to one line with an ellipsis
            // before the arrow.
            Text(value, Modifier.weight(1f), color = valueColor, fontSize = 16.sp, fontWeight = valueWeight, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Image(painterResource(R.drawable.user_right), null, Modifier.padding(start = 8.dp).size(16.dp))
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 18.dp), color = Color(0xFFF0F0F0))
    }
}

package cn.elrozo.coach.ui.boot

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.elrozo.coach.ui.main.LegalDocumentScreen
import cn.elrozo.coach.ui.main.MainShell
import cn.elrozo.coach.ui.main.MainViewModel
import cn.elrozo.coach.ui.main.RoadAddressViewModel
import cn.elrozo.coach.ui.main.RoadPlanViewModel
import cn.elrozo.coach.ui.main.Km3CollectionViewModel
import cn.elrozo.coach.ui.main.PhoneGpsCollectionViewModel
import cn.elrozo.coach.ui.main.PhoneGpsExamViewModel
import cn.elrozo.coach.ui.main.findActivity

private val BrandYellow = Color(0xFFFFD102)
private val TextPrimary = Color(0xFF333333)
private val TextSecondary = Color(0xFF999999)

/**
 * Shows the login form while there is no session and the main shell once there is; the seven view
 * models come from MainActivity through CoachApp, so every screen below shares them.
 */
@Composable
fun BootScreen(
    bootViewModel: BootViewModel,
    mainViewModel: MainViewModel,
    roadPlanViewModel: RoadPlanViewModel,
    roadAddressViewModel: RoadAddressViewModel,
    km3CollectionViewModel: Km3CollectionViewModel,
    phoneGpsCollectionViewModel: PhoneGpsCollectionViewModel,
    phoneGpsExamViewModel: PhoneGpsExamViewModel,
) {
    val state by bootViewModel.uiState.collectAsStateWithLifecycle()
    val activity = LocalContext.current.findActivity()
    // The app runs in portrait; the KM3 collection route switches to landscape by itself.
    DisposableEffect(activity) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        ActivityOrientationDisposable(activity)
    }
    // Coming back from WeChat without an answer ends the pending authorization.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { bootViewModel.onAppResumed() }

    val session = state.session
    if (session == null) {
        LoginForm(state, bootViewModel)
        return
    }
    val mainState by mainViewModel.uiState.collectAsStateWithLifecycle()
    val roadPlanState by roadPlanViewModel.uiState.collectAsStateWithLifecycle()
    val roadAddressState by roadAddressViewModel.state.collectAsStateWithLifecycle()
    val km3CollectionState by km3CollectionViewModel.state.collectAsStateWithLifecycle()
    val phoneGpsCollectionState by phoneGpsCollectionViewModel.state.collectAsStateWithLifecycle()
    val phoneGpsExamState by phoneGpsExamViewModel.state.collectAsStateWithLifecycle()
    // Once per signed-in account: check the restored session and load what the tabs show.
    LaunchedEffect(session.accessToken) {
        bootViewModel.checkLogin()
        mainViewModel.loadHome()
        mainViewModel.loadHomePosters()
        mainViewModel.loadHomeNoticePopup()
        mainViewModel.loadMessages()
        mainViewModel.loadTeach()
        mainViewModel.loadUserCenter(session)
        mainViewModel.loadAccess()
        mainViewModel.loadVersion()
        mainViewModel.loadFieldManagerMine()
    }
    MainShell(
        state = state,
        mainState = mainState,
        roadPlanState = roadPlanState,
        roadPlanViewModel = roadPlanViewModel,
        roadAddressState = roadAddressState,
        roadAddressViewModel = roadAddressViewModel,
        km3CollectionState = km3CollectionState,
        km3CollectionViewModel = km3CollectionViewModel,
        phoneGpsCollectionState = phoneGpsCollectionState,
        phoneGpsCollectionViewModel = phoneGpsCollectionViewModel,
        phoneGpsExamState = phoneGpsExamState,
        phoneGpsExamViewModel = phoneGpsExamViewModel,
        onLoadArticle = mainViewModel::loadArticle,
        onLoadArticleDetail = mainViewModel::loadV1Article,
        onLoadJokes = mainViewModel::loadJokes,
        onLoadInvite = mainViewModel::loadInvite,
        onLoadPosterCreate = mainViewModel::loadPosterCreate,
        onCreatePoster = mainViewModel::createPoster,
        onLoadPosterInfo = mainViewModel::loadPosterInfo,
        onConsumePosterCreated = mainViewModel::consumePosterCreated,
        onLoadPosterMaterials = mainViewModel::loadPosterMaterials,
        onLoadAuthorizedHomePoster = mainViewModel::loadAuthorizedHomePoster,
        onLoadVersion = mainViewModel::loadVersion,
        onReloadHome = mainViewModel::loadHome,
        onLoadBooking = mainViewModel::loadBooking,
        onBindBookingStudent = mainViewModel::bindBookingStudent,
        onUpdateBookingStatus = mainViewModel::updateBookingStatus,
        onLoadCashOut = mainViewModel::loadCashOut,
        onLoadCashOutHistory = mainViewModel::loadCashOutHistory,
        onSubmitCashOut = mainViewModel::submitCashOut,
        onLoadIntegral = mainViewModel::loadIntegral,
        onLoadIntegralRanking = mainViewModel::loadIntegralRanking,
        onLoadIntegralRecords = mainViewModel::loadIntegralRecords,
        onLoadIncome = { mainViewModel.loadIncome(session) },
        onLoadMoreIncome = mainViewModel::loadMoreIncome,
        onLoadVisitorStatistics = mainViewModel::loadVisitorStatistics,
        onLoadRecruit = mainViewModel::loadRecruit,
        onLoadMoreRecruit = mainViewModel::loadMoreRecruit,
        onLoadRecruitPhone = mainViewModel::loadRecruitPhone,
        onClearRecruitPhone = mainViewModel::clearRecruitPhone,
        onLoadNotices = mainViewModel::loadNoticeList,
        onLoadNoticeDetail = mainViewModel::loadNoticeDetail,
        onLoadUserProfile = { mainViewModel.loadUserCenter(session) },
        // A saved field refreshes the stored profile, which the centre rebuilds its profile from.
        onSaveUserProfileField = { key, value, code -> mainViewModel.saveUserProfileField(key, value, code, bootViewModel::checkLogin) },
        onSendUserProfileSmsCode = mainViewModel::sendUserProfileSmsCode,
        onLoadUserRegions = mainViewModel::loadUserRegions,
        onLoadUserRegionCities = mainViewModel::loadUserRegionCities,
        onLoadUserRegionSchools = mainViewModel::loadUserRegionSchools,
        onSaveUserRegion = mainViewModel::saveUserRegion,
        onLoadStartVoices = mainViewModel::loadStartVoices,
        onSaveStartVoices = mainViewModel::saveStartVoices,
        onDeleteStartVoice = mainViewModel::deleteStartVoice,
        onLoadLightingSetup = mainViewModel::loadLightingSetup,
        onSaveLightingSetup = mainViewModel::saveLightingSetup,
        onDeleteLightingItem = mainViewModel::deleteLightingItem,
        onLoadJudgeSetup = mainViewModel::loadJudgeSetup,
        onSaveJudgeRule = mainViewModel::saveJudgeRule,
        onDeleteJudgeRule = mainViewModel::deleteJudgeRule,
        onLoadRandomLights = mainViewModel::loadRandomLights,
        onInitRandomLightRegion = mainViewModel::initRandomLightRegion,
        onSelectRandomLightCity = mainViewModel::selectRandomLightCity,
        onSelectRandomLightField = mainViewModel::selectRandomLightField,
        onLoadFieldManager = mainViewModel::loadFieldManager,
        onApplyFieldManager = mainViewModel::applyFieldManager,
        onLoadRoadProjects = mainViewModel::loadRoadProjects,
        onLoadVirtualLighting = mainViewModel::loadUserHash,
        onLoadK3LessonShare = mainViewModel::loadK3LessonShare,
        // The account is gone on the server; signing out ends the local session too.
        onLogOffUser = { mainViewModel.logOffUser(onSuccess = bootViewModel::logout) },
        onLoadStudentList = mainViewModel::loadStudentList,
        onLoadSignupList = mainViewModel::loadSignupList,
        onLoadStudentDetail = mainViewModel::loadStudentDetail,
        onLogout = BootViewModelLogout(bootViewModel),
    )
}

@Composable
private fun LoginForm(state: BootUiState, viewModel: BootViewModel) {
    // The agreement and the privacy policy open over the form from the terms line.
    var legalAsset by rememberSaveable { mutableStateOf<String?>(null) }
    legalAsset?.let { asset ->
        val title = if (asset == "agreement.html") "用户服务协议" else "隐私政策"
        // The system back key returns to the form, as the page's own back does.
        BackHandler { legalAsset = null }
        LegalDocumentScreen(title, asset) { legalAsset = null }
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(32.dp))
        Text("欢迎登录", color = TextPrimary, fontSize = 26.sp)
        if (!state.apiConfigured) Text("缺少 COACH_API_BASE_URL 配置", color = Color.Red, fontSize = 13.sp)
        if (state.loginMode == LoginMode.Phone) {
            OutlinedTextField(
                value = state.phone,
                onValueChange = viewModel::onPhoneChange,
                label = { Text("手机号") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = state.code,
                    onValueChange = viewModel::onCodeChange,
                    label = { Text("验证码") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = viewModel::sendSmsCode, enabled = state.codeSecondsRemaining == 0 && !state.loading) {
                    Text(if (state.codeSecondsRemaining > 0) "${state.codeSecondsRemaining}s" else "获取验证码")
                }
            }
        } else {
            OutlinedTextField(
                value = state.username,
                onValueChange = viewModel::onUsernameChange,
                label = { Text("账号") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = state.password,
                onValueChange = viewModel::onPasswordChange,
                label = { Text("密码") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = state.agreedToTerms, onCheckedChange = viewModel::onAgreedTermsChange)
            Text("我已阅读并同意", color = TextSecondary, fontSize = 13.sp)
        }
        Row {
            Text("《用户服务协议》", color = Color(0xFF3777E3), fontSize = 13.sp,
                modifier = Modifier.clickable { legalAsset = "agreement.html" })
            Text("《隐私政策》", color = Color(0xFF3777E3), fontSize = 13.sp,
                modifier = Modifier.clickable { legalAsset = "privacy_policy.html" })
        }
        state.quickLoginUser?.let { user ->
            Column(Modifier.fillMaxWidth().background(Color(0xFFF7F7F7)).padding(12.dp)) {
                Text("${user.nickname} 已绑定微信，可快捷登录", color = TextPrimary)
                Row {
                    TextButton(onClick = viewModel::confirmWechatAuthorization) { Text("微信授权登录") }
                    TextButton(onClick = viewModel::declineQuickLogin) { Text("不是我") }
                }
            }
        }
        Button(
            onClick = viewModel::login,
            enabled = !state.loading,
            colors = ButtonDefaults.buttonColors(containerColor = BrandYellow, contentColor = TextPrimary),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (state.loading) "登录中…" else "登录")
        }
        TextButton(onClick = viewModel::switchLoginMode) {
            Text(if (state.loginMode == LoginMode.Phone) "账号密码登录" else "手机验证码登录")
        }
        if (state.message.isNotBlank()) Text(state.message, color = Color(0xFFE64340), fontSize = 14.sp)
    }
}

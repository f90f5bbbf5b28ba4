package cn.elrozo.coach.ui.main

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.coach.R
import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.field.RoadAddressSelection
import cn.elrozo.coach.data.home.HomeMenuStore
import cn.elrozo.coach.data.road.JudgeRule
import cn.elrozo.coach.data.road.Km3SourceMode
import cn.elrozo.coach.data.setup.LightItem
import cn.elrozo.coach.data.setup.StartVoiceItem
import cn.elrozo.coach.data.user.SchoolItem
import cn.elrozo.coach.location.RoadHardwareState
import cn.elrozo.coach.location.RoadHardwareViewModel
import cn.elrozo.coach.ui.boot.BootUiState
import com.google.gson.JsonParser
import java.io.File

/**
 * Palette for the row, status and button helpers; BrandYellow also fills YellowButton, at half
 * alpha when disabled.
 */
private val BrandYellow = Color(0xFFFFD102)
private val PageBackground = Color(0xFFF7F7F7)
private val TextPrimary = Color(0xFF333333)
private val TextSecondary = Color(0xFF999999)
private val DividerColor = Color(0xFFEDEDED)

/**
 * Every loader and action is a caller-supplied callback, so this composable only holds navigation
 * state and wires callbacks to screens. A null view model makes routes 36, 38, 1001 and 1002 fall
 * back to RouteDetailScreen, while route 32 draws nothing. The default onLoadAuthorizedHomePoster
 * throws through error(), so a caller whose home tab reaches it must supply a real one.
 */
@Composable
fun MainShell(
    state: BootUiState,
    mainState: MainUiState,
    roadPlanState: RoadPlanUiState = RoadPlanUiState(),
    roadPlanViewModel: RoadPlanViewModel? = null,
    roadAddressState: RoadAddressUiState = RoadAddressUiState(),
    roadAddressViewModel: RoadAddressViewModel? = null,
    km3CollectionState: Km3CollectionUiState = Km3CollectionUiState(),
    km3CollectionViewModel: Km3CollectionViewModel? = null,
    phoneGpsCollectionState: PhoneGpsCollectionUiState = PhoneGpsCollectionUiState(),
    phoneGpsCollectionViewModel: PhoneGpsCollectionViewModel? = null,
    phoneGpsExamState: PhoneGpsExamUiState = PhoneGpsExamUiState(),
    phoneGpsExamViewModel: PhoneGpsExamViewModel? = null,
    onLoadArticle: (String) -> Unit = {},
    onLoadArticleDetail: (String) -> Unit = {},
    onLoadJokes: () -> Unit = {},
    onLoadInvite: (Boolean) -> Unit = {},
    onLoadPosterCreate: () -> Unit = {},
    onCreatePoster: (File, String, String) -> Unit = { _, _, _ -> },
    onLoadPosterInfo: (String) -> Unit = {},
    onConsumePosterCreated: () -> Unit = {},
    onLoadPosterMaterials: (String?) -> Unit = {},
    onLoadAuthorizedHomePoster: suspend (String) -> HomePosterActionPayload = {
        error("\u7f3a\u5c11\u6bcf\u65e5\u6d77\u62a5\u52a0\u8f7d\u80fd\u529b")
    },
    onLoadVersion: () -> Unit = {},
    onReloadHome: () -> Unit,
    onLoadBooking: (String) -> Unit = {},
    onBindBookingStudent: (String) -> Unit = {},
    onUpdateBookingStatus: (String, Int) -> Unit = { _, _ -> },
    onLoadCashOut: () -> Unit = {},
    onLoadCashOutHistory: () -> Unit = {},
    onSubmitCashOut: (String, String) -> Unit = { _, _ -> },
    onLoadIntegral: () -> Unit = {},
    onLoadIntegralRanking: () -> Unit = {},
    onLoadIntegralRecords: (Boolean) -> Unit = {},
    onLoadIncome: () -> Unit = {},
    onLoadMoreIncome: () -> Unit = {},
    onLoadVisitorStatistics: (Boolean) -> Unit = {},
    onLoadRecruit: (Double, Double) -> Unit = { _, _ -> },
    onLoadMoreRecruit: () -> Unit = {},
    onLoadRecruitPhone: (String) -> Unit = {},
    onClearRecruitPhone: () -> Unit = {},
    onLoadNotices: () -> Unit = {},
    onLoadNoticeDetail: (String) -> Unit = {},
    onLoadUserProfile: () -> Unit = {},
    onSaveUserProfileField: (String, String, String) -> Unit = { _, _, _ -> },
    onSendUserProfileSmsCode: (String) -> Unit = {},
    onLoadUserRegions: () -> Unit = {},
    onLoadUserRegionCities: (String) -> Unit = {},
    onLoadUserRegionSchools: (String) -> Unit = {},
    onSaveUserRegion: (AddressItem, AddressItem, SchoolItem?) -> Unit = { _, _, _ -> },
    onLoadStartVoices: (String) -> Unit = {},
    onSaveStartVoices: (String, List<StartVoiceItem>) -> Unit = { _, _ -> },
    onDeleteStartVoice: (String, String) -> Unit = { _, _ -> },
    onLoadLightingSetup: (String) -> Unit = {},
    onSaveLightingSetup: (String, List<LightItem>) -> Unit = { _, _ -> },
    onDeleteLightingItem: (String, String) -> Unit = { _, _ -> },
    onLoadJudgeSetup: (String) -> Unit = {},
    onSaveJudgeRule: (String, JudgeRule) -> Unit = { _, _ -> },
    onDeleteJudgeRule: (String, String) -> Unit = { _, _ -> },
    onLoadRandomLights: (String) -> Unit = {},
    onInitRandomLightRegion: (RoadAddressSelection) -> Unit = {},
    onSelectRandomLightCity: (AddressItem) -> Unit = {},
    onSelectRandomLightField: (AddressItem) -> Unit = {},
    onLoadFieldManager: (String) -> Unit = {},
    onApplyFieldManager: (String) -> Unit = {},
    onLoadRoadProjects: (Int) -> Unit = {},
    onLoadVirtualLighting: () -> Unit = {},
    onLoadK3LessonShare: (String) -> Unit = {},
    onLogOffUser: () -> Unit = {},
    onLoadStudentList: (Boolean) -> Unit = {},
    onLoadSignupList: (Boolean) -> Unit = {},
    onLoadStudentDetail: (String) -> Unit = {},
    onLogout: () -> Unit,
    initialRoutePath: String? = null,
    initialRouteQuery: String = "",
) {
    // Only visible while no route resolves; keeps the tab across recreation because it is
    // saveable.
    var selectedTab by rememberSaveable { mutableStateOf(MainTab.Home) }
    // Keyed by initialRoutePath, so a new initial path from the caller replaces the current route,
    // and the history below is reset by the same key.
    var selectedRoutePath by rememberSaveable(initialRoutePath) { mutableStateOf(initialRoutePath) }
    // Keyed by both initial values, so a changed deep-link query alone also resets the current
    // query.
    var selectedRouteQuery by rememberSaveable(initialRoutePath, initialRouteQuery) {
        mutableStateOf(initialRouteQuery)
    }
    // Entries are "path\u001fquery" of the routes below the current one.
    var routeHistory by rememberSaveable(initialRoutePath) { mutableStateOf(ArrayList<String>()) }
    // Kept at shell level and passed with its setter to RoadPlanHomeScreen, so the create panel
    // stays open across navigating away from route 34 and back.
    var roadPlanCreateOpen by rememberSaveable { mutableStateOf(false) }
    // A field picked on route 43 opened from route 38 replaces that plan's field; 38 opened anew
    // shows the plan's own again.
    var roadPlanPickedField by remember { mutableStateOf<AddressItem?>(null) }
    // True when route 7 is opened from the home tab or the more menu, false when opened from the
    // bottom bar's middle button; IntegralScreen receives it.
    var integralTasksOnly by rememberSaveable { mutableStateOf(false) }

    val context = LocalContext.current
    // Built over the application context, so the store does not hold on to the activity.
    val homeMenuStore = remember(context) { HomeMenuStore(context.applicationContext) }
    // Recreated when the session's user JSON or access token changes, so a different login reads
    // its own stored ids; with no session the list is empty. The MutableState itself is kept so
    // saveHomeFeature can write new ids into it and the home features recompose without a reload.
    val storedHomeFeatureIdsState = remember(
        homeMenuStore,
        state.session?.userJson,
        state.session?.accessToken,
    ) {
        // homeMenuStore.load is only called when a session exists.
        mutableStateOf(state.session?.let { homeMenuStore.load(it) } ?: emptyList())
    }
    val storedHomeFeatureIds by storedHomeFeatureIdsState
    // Cached per user JSON; false whenever there is no session.
    val specialUser = remember(state.session?.userJson) { state.session?.isSpecialUser == true }
    // Recomputed on every recomposition from the stored ids, so a saved change shows at once on
    // the home and more-menu screens.
    val homeFeatures = HomeFeatureCatalog.resolveHome(storedHomeFeatureIds, specialUser)
    // May be null; every window and orientation change below is guarded with safe calls.
    val activity = context.findActivity()

    // The controller comes from a ViewModel, so the hardware connection outlives recomposition and
    // configuration changes.
    val roadHardwareController = viewModel<RoadHardwareViewModel>().controller
    val roadHardwareState by roadHardwareController.state.collectAsStateWithLifecycle()
    // Location stops when the shell leaves composition, but not while the activity is being
    // recreated for a configuration change. Rotating into the landscape route would otherwise cut
    // location.
    DisposableEffect(activity, roadHardwareController) {
        onDispose {
            if (activity?.isChangingConfigurations != true) {
                roadHardwareController.stopLocation()
            }
        }
    }

    // Private preferences that hold the last APK version whose prompt was dismissed.
    val preferences = remember(context) { context.getSharedPreferences("coach_update", Context.MODE_PRIVATE) }
    // Seeded from preferences once and then kept in saveable state; both prompt buttons update the
    // two together.
    var dismissedVersion by rememberSaveable {
        mutableStateOf(preferences.getString("dismissed_version", "") ?: "")
    }

    // The catalog is searched first, then the three extra specs, each matched by path. A null or
    // unknown path gives null, which means the tab layout with the bottom bar is shown.
    val selectedRoute = nativeRouteCatalog.firstOrNull { it.path == selectedRoutePath }
        ?: km3CollectionV3Route.takeIf { it.path == selectedRoutePath }
        ?: km3CollectionEditorV3Route.takeIf { it.path == selectedRoutePath }
        ?: posterMaterialsRoute.takeIf { it.path == selectedRoutePath }
    // Only the collection V3 route runs in landscape; every other route and the tabs keep the
    // activity's own orientation.
    val landscape = selectedRoute?.id == km3CollectionV3Route.id

    // These values are remembered on the first landscape composition, before the effect below
    // changes the window. The effect's onDispose can therefore put them back. Because they sit
    // inside this if, leaving the route drops them and runs onDispose.
    if (landscape) {
        // -1 is ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so with no activity the restore
        // leaves orientation to the system.
        val previousOrientation = remember(activity) { activity?.requestedOrientation ?: -1 }
        val previousSystemUiVisibility = remember(activity) { activity?.window?.decorView?.systemUiVisibility ?: 0 }
        val previousStatusBarColor = remember(activity) { activity?.window?.statusBarColor ?: Color.Black.toArgb() }
        val previousNavigationBarColor = remember(activity) {
            activity?.window?.navigationBarColor ?: Color.Black.toArgb()
        }
        // Read from the window attributes now, because the effect overwrites the cutout mode.
        val previousCutoutMode = remember(activity) { activity?.window?.attributes?.layoutInDisplayCutoutMode ?: 0 }
        val previousLightStatusBars = remember(activity) {
            activity?.window?.let { WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars }
                ?: false
        }
        val previousLightNavigationBars = remember(activity) {
            activity?.window?.let { WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightNavigationBars }
                ?: false
        }
        // Records whether keep-screen-on was already set, so the restore only clears a flag this
        // route added. With a window but no attributes it counts as set, and the flag is left
        // alone.
        val previousKeepScreenOn = remember(activity) {
            activity?.window?.attributes?.let { (it.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0 }
                ?: true
        }
        // Keyed by activity, so a new activity gets landscape, keep-screen-on and hidden bars
        // applied again.
        DisposableEffect(activity) {
            // The sensor variant allows both landscape directions.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity?.window?.let { window ->
                val attributes = window.attributes
                // Short-edge cutout mode lets the landscape content extend under a display cutout.
                // The attributes must be assigned back to the window for the change to apply.
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = attributes
                // A dark bar colour to match the landscape screen, for when bars are shown briefly
                // by a swipe.
                window.statusBarColor = Color(0xFF020B13).toArgb()
                window.navigationBarColor = Color(0xFF020B13).toArgb()
                // Content is laid out under the system bars, which is why contentInsets is zero
                // for this route.
                WindowCompat.setDecorFitsSystemWindows(window, false)
                // Immersive sticky, fullscreen, hidden navigation and stable layout flags.
                window.decorView.systemUiVisibility = previousSystemUiVisibility or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                insetsController.isAppearanceLightStatusBars = false
                insetsController.isAppearanceLightNavigationBars = false
                // After hide, a swipe shows the bars only briefly and they hide again on their
                // own.
                insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                insetsController.hide(WindowInsetsCompat.Type.systemBars())
            }
            // Restores every value recorded above, in reverse order of the changes, and shows the
            // system bars again.
            onDispose {
                activity?.requestedOrientation = previousOrientation
                activity?.window?.let { window ->
                    if (!previousKeepScreenOn) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                    val attributes = window.attributes
                    attributes.layoutInDisplayCutoutMode = previousCutoutMode
                    window.attributes = attributes
                    window.statusBarColor = previousStatusBarColor
                    window.navigationBarColor = previousNavigationBarColor
                    // The saved visibility is written back whole, which also removes the immersive
                    // bits ORed in above.
                    window.decorView.systemUiVisibility = previousSystemUiVisibility
                    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                    insetsController.show(WindowInsetsCompat.Type.systemBars())
                    insetsController.isAppearanceLightStatusBars = previousLightStatusBars
                    insetsController.isAppearanceLightNavigationBars = previousLightNavigationBars
                }
            }
        }
    }

    // True only when the user JSON is an object whose "is_regional" reads as the string "1". A
    // string "1" or the number 1 both qualify. Blank or malformed JSON, a non-object root, or a
    // JSON null value throw inside runCatching and give false.
    val regionalUser = remember(state.session?.userJson) {
        runCatching {
            JsonParser.parseString(state.session?.userJson ?: "").asJsonObject
                .get("is_regional")?.asString == "1"
        }.getOrDefault(false)
    }
    // Grants edit rights on the setup screens (46, 47, 51, the setup home) to regional users or
    // the manager of the current field.
    val canEditField = regionalUser || mainState.fieldManagerSnapshot?.isManager == true
    // Empty when no field is selected; every field-manager call below checks isNotBlank first.
    val currentFieldId = roadAddressState.km3.selection.field?.id ?: ""
    val currentFieldName = roadAddressState.km3.selection.fieldName
    val scrollState = rememberScrollState()
    // True when content is scrollable and within 48 px of the end. Example: with maxValue 1000,
    // value 952 is true and 951 is false. A page too short to scroll (maxValue 0) never counts as
    // bottom.
    val reachedBottom by remember {
        derivedStateOf { scrollState.maxValue > 0 && scrollState.value >= scrollState.maxValue - 48 }
    }

    // Loads the data a route needs when it is opened.
    val onRouteSelected: (RouteSpec) -> Unit = { route ->
        when (route.id) {
            // routeQueryValue gives "" for a missing id, so a route opened without one triggers no
            // load.
            8 -> routeQueryValue(route.query, "id").takeIf { it.isNotBlank() }?.let { onLoadArticleDetail(it) }
            30 -> routeQueryValue(route.query, "id").takeIf { it.isNotBlank() }?.let { onLoadArticle(it) }
            7 -> onLoadIntegral()
            9 -> onLoadSignupList(true)
            14 -> onLoadStudentList(true)
            15 -> onLoadInvite(false)
            16 -> onLoadInvite(true)
            17 -> onLoadCashOut()
            18 -> onLoadCashOutHistory()
            20 -> onLoadUserProfile()
            31 -> onLoadJokes()
            // Opening the plan detail again clears any field picked earlier, so it shows the
            // plan's own field.
            38 -> roadPlanPickedField = null
            // Routes 43, 45, 46, 47, 51 and 86 reload field-manager data, which feeds
            // canEditField, but only while a field is selected.
            43 -> currentFieldId.takeIf { it.isNotBlank() }?.let { onLoadFieldManager(it) }
            45, 46, 47, 51, 86 -> currentFieldId.takeIf { it.isNotBlank() }?.let { onLoadFieldManager(it) }
            50 -> onLoadVisitorStatistics(true)
            54 -> onLoadPosterCreate()
            55 -> routeQueryValue(route.query, "id").takeIf { it.isNotBlank() }?.let { onLoadPosterInfo(it) }
            // This branch compares a value, not a literal, and is matched in order after the
            // literals above it.
            posterMaterialsRoute.id -> onLoadPosterMaterials(null)
            57 -> onLoadVersion()
            68 -> onLoadVirtualLighting()
            65 -> onLoadIncome()
            69 -> onLoadIntegralRanking()
            72 -> onLoadNotices()
            74 -> onLoadIntegralRecords(true)
        }
    }

    val goBack: () -> Unit = {
        if (selectedRoute?.id == 15) {
            onReloadHome()
        }
        val previous = routeHistory.lastOrNull()
        selectedRoutePath = previous?.substringBefore('\u001f')
        selectedRouteQuery = previous?.substringAfter('\u001f', "") ?: ""
        routeHistory = ArrayList(routeHistory.dropLast(1))
    }

    // Taken from the session JSON on each recomposition and added to route 12 only, by
    // withCoachHomeId.
    val coachHomeId = coachHomeIdFromUserJson(state.session?.userJson ?: "")
    // Starts a fresh stack, so back from a route opened this way returns straight to the tabs.
    val openRoute: (RouteSpec) -> Unit = { raw ->
        val route = raw.withCoachHomeId(coachHomeId)
        onRouteSelected(route)
        routeHistory = ArrayList()
        selectedRoutePath = route.path
        selectedRouteQuery = route.query
    }
    // Saves the current path and query under the new route, but only when a route is showing. From
    // the tabs nothing is saved, and back returns to the tabs. The list is replaced rather than
    // mutated, because adding to the ArrayList in place would not notify the state.
    val pushRoute: (RouteSpec) -> Unit = { raw ->
        val route = raw.withCoachHomeId(coachHomeId)
        onRouteSelected(route)
        selectedRoutePath?.let { path ->
            routeHistory = ArrayList(routeHistory + (path + "\u001f" + selectedRouteQuery))
        }
        selectedRoutePath = route.path
        selectedRouteQuery = route.query
    }
    // Takes a "path?query" string from the integral screen and pushes the matching catalog route
    // with the text after '?' as its query. Example: "/a/b?id=3" pushes the route whose path is
    // "/a/b", with query "id=3". The three extra specs are not searched.
    val openIntegralPath: (String) -> Unit = { path ->
        val route = nativeRouteCatalog.firstOrNull { it.path == path.substringBefore('?') }
        if (route != null) {
            // substringAfter with a missing '?' returns "", so a path without a query pushes an
            // empty query.
            pushRoute(route.copy(query = path.substringAfter('?', "")))
        } else {
            // An unknown path leaves the route and shows the home tab with an empty stack.
            selectedTab = MainTab.Home
            routeHistory = ArrayList()
            selectedRoutePath = null
        }
    }

    // Back is handled here only while a route shows; on the tabs the system default applies.
    BackHandler(enabled = selectedRoute != null, onBack = goBack)

    // One scroll state is shared by every non-self-scrolling page, so each route or tab change
    // starts at the top.
    LaunchedEffect(selectedRoutePath, selectedTab) {
        scrollState.scrollTo(0)
    }

    // Loads the next page of paged lists once the page is scrolled to the bottom.
    LaunchedEffect(selectedRoute?.id, reachedBottom) {
        // Leaving the bottom also relaunches the effect, and that launch does nothing.
        if (!reachedBottom) return@LaunchedEffect
        when (selectedRoute?.id) {
            // A page above 0 means the first page, requested through onRouteSelected with true,
            // has arrived. The loading and finished flags stop repeat or extra requests.
            9 -> if (mainState.signupListPage > 0 && !mainState.signupListLoading &&
                !mainState.signupListFinished
            ) {
                onLoadSignupList(false)
            }
            14 -> if (mainState.studentListPage > 0 && !mainState.studentListLoading &&
                !mainState.studentListFinished
            ) {
                onLoadStudentList(false)
            }
            50 -> if (mainState.visitorStatisticsPage > 0 && !mainState.visitorStatisticsLoading &&
                !mainState.visitorStatisticsFinished
            ) {
                onLoadVisitorStatistics(false)
            }
            65 -> if (mainState.incomePage > 0 && !mainState.incomeLoading && !mainState.incomeFinished) {
                onLoadMoreIncome()
            }
            74 -> if (mainState.integralRecordPage > 0 && !mainState.integralLoading &&
                !mainState.integralRecordsFinished
            ) {
                onLoadIntegralRecords(false)
            }
            // The recruit list pages here, but its first page is loaded by RecruitScreen through
            // onLoadRecruit, not by onRouteSelected.
            75 -> if (mainState.recruitPage > 0 && !mainState.recruitLoading && !mainState.recruitFinished) {
                onLoadMoreRecruit()
            }
        }
    }

    // Route 32 and the landscape route draw under the system bars, so the scaffold adds no insets.
    val contentInsets = if (selectedRoute?.id == 32 || landscape) {
        WindowInsets(0, 0, 0, 0)
    } else if (selectedRoute != null) {
        // Other routes get only top and bottom insets. Without a bottom bar, this still keeps
        // content clear of the status and navigation bars.
        ScaffoldDefaults.contentWindowInsets.only(WindowInsetsSides.Vertical)
    } else {
        // The tabs keep the scaffold's default insets.
        ScaffoldDefaults.contentWindowInsets
    }

    Scaffold(
        bottomBar = {
            if (selectedRoute == null) {
                // Only shown on the tabs. Choosing a tab clears any route and the stack.
                CoachBottomBar(
                    selectedTab,
                    {
                        selectedTab = it
                        routeHistory = ArrayList()
                        selectedRoutePath = null
                    },
                    {
                        // The middle button opens the integral route with the full view, not the
                        // tasks-only one.
                        integralTasksOnly = false
                        openRoute(routeById(7))
                    },
                )
            }
        },
        containerColor = if (selectedRoute == null && selectedTab == MainTab.User) UserCenterYellow else PageBackground,
        contentWindowInsets = contentInsets,
    ) { paddingValues ->
        val background = when (selectedRoute?.id) {
            9, 17, 18, 65, 69, 73, 74 -> Color.White
            14 -> Color(0xFFEFEFEF)
            41, 50 -> Color(0xFF616161)
            75 -> Color(0xFFF7F7F7)
            else -> PageBackground
        }
        // Routes that scroll on their own.
        val selfScrolling = selectedRoute?.id in setOf(
            11, 12, 21, 34, 36, 41, 43, 54, 56, 59, 60, 61, 62, 63, 67, 68, 71, 76, 79, 1001, 1002,
        )
        // Routes in selfScrolling manage their own scrolling, so the column only adds
        // verticalScroll for the others. The listed routes get a bounded height instead of the
        // shared scrollState.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(background)
                .then(if (selfScrolling) Modifier else Modifier.verticalScroll(scrollState)),
        ) {
            // Copied to a local value so the when below works on a non-null RouteSpec.
            if (selectedRoute != null) {
                val route = selectedRoute
                when (route.id) {
                    5 -> BluetoothDiagnosticScreen(roadHardwareState, roadHardwareController, goBack)
                    8 -> ArticleDetailScreen(mainState, goBack, onLoadArticle)
                    7 -> IntegralScreen(
                        mainState,
                        integralTasksOnly,
                        goBack,
                        { pushRoute(routeById(65)) },
                        { pushRoute(routeById(74)) },
                        { pushRoute(routeById(79)) },
                        openIntegralPath,
                    )
                    9 -> SignupListScreen(mainState, goBack)
                    // The web routes receive the raw current query, which for route 12 may include
                    // the id added by withCoachHomeId.
                    11, 12, 56, 62, 76, 79 -> GenericWebRouteScreen(route, selectedRouteQuery, state.session, goBack)
                    // Student detail is requested before route 73 is pushed, so that screen shows
                    // data loaded by this call.
                    14 -> StudentListScreen(mainState, goBack) { student ->
                        onLoadStudentDetail(student.memberId)
                        pushRoute(routeById(73))
                    }
                    15 -> InviteScreen(mainState, false, goBack)
                    16 -> InviteScreen(mainState, true, goBack)
                    17 -> CashOutScreen(mainState, goBack, { pushRoute(routeById(18)) }, onSubmitCashOut)
                    18 -> CashOutHistoryScreen(mainState, goBack)
                    19 -> AboutScreen(goBack) { pushRoute(routeById(21)) }
                    20 -> UserProfileScreen(
                        mainState,
                        goBack,
                        onSaveUserProfileField,
                        onSendUserProfileSmsCode,
                        onLoadUserRegions,
                        onLoadUserRegionCities,
                        onLoadUserRegionSchools,
                        onSaveUserRegion,
                    )
                    21 -> LegalDocumentScreen("\u7528\u6237\u670d\u52a1\u534f\u8bae", "agreement.html", goBack)
                    30 -> ArticleDetailScreen(mainState, goBack) { articleId -> onLoadArticle(articleId) }
                    31 -> JokeListScreen(mainState, goBack)
                    // Without an exam view model this branch renders nothing.
                    32 -> phoneGpsExamViewModel?.let { examViewModel ->
                        Km3PhoneGpsExamScreen(
                        phoneGpsExamState,
                        examViewModel,
                        roadAddressState.km3.selection,
                        roadHardwareController,
                        goBack,
                    )
                    }
                    // Collections from the phone GPS and those from other sources are created,
                    // consumed, opened and deleted through separate view models. Both kinds open
                    // the V3 route, told apart by query key: collection_id or
                    // phone_gps_route_uuid.
                    34 -> RoadPlanHomeScreen(
                        roadAddressState,
                        km3CollectionState,
                        phoneGpsCollectionState,
                        roadHardwareState,
                        specialUser,
                        roadPlanCreateOpen,
                        { roadPlanCreateOpen = it },
                        goBack,
                        { phoneGpsCollectionViewModel?.refresh() },
                        { name: String, fieldId: Long, sourceMode: Km3SourceMode, laneCount: Int, laneWidthMeters: Double, laneIndex: Int ->
                            if (sourceMode == Km3SourceMode.GPS) {
                                // The GPS path takes only name and field; lane count, width and
                                // index are used only by the other source modes.
                                phoneGpsCollectionViewModel?.create(name, fieldId)
                            } else {
                                // The optional call does nothing when no collection view model was
                                // supplied.
                                km3CollectionViewModel?.create(name, fieldId, sourceMode, laneCount, laneWidthMeters, laneIndex)
                            }
                        },
                        { km3CollectionViewModel?.consumeCreatedCollection() },
                        { phoneGpsCollectionViewModel?.consumeCreatedRoute() },
                        { pushRoute(routeById(43)) },
                        { id -> pushRoute(km3CollectionV3Route.copy(query = "collection_id=$id")) },
                        { routeUuid -> pushRoute(km3CollectionV3Route.copy(query = "phone_gps_route_uuid=$routeUuid")) },
                        { rootId -> km3CollectionViewModel?.deleteCollection(rootId) },
                        { routeUuid -> phoneGpsCollectionViewModel?.deleteRoute(routeUuid) },
                    )
                    // Its back action opens route 34 with openRoute, clearing the stack, instead
                    // of using goBack.
                    36 -> roadPlanViewModel?.let { viewModel ->
                        RoadPlanCollectScreen(
                            mainState,
                            roadPlanState,
                            viewModel,
                            roadHardwareState,
                            roadHardwareController,
                            selectedRouteQuery,
                            { openRoute(routeById(34)) },
                            { pushRoute(routeById(39)) },
                            onLoadRoadProjects,
                        )
                    } ?: RouteDetailScreen(route, goBack)
                    // Leaving also opens route 34 fresh; editing pushes the editor route with the
                    // root id as collection_id.
                    1001 -> km3CollectionViewModel?.let { viewModel ->
                        Km3CollectionScreen(
                            km3CollectionState,
                            viewModel,
                            phoneGpsCollectionState,
                            phoneGpsCollectionViewModel,
                            roadHardwareState,
                            roadHardwareController,
                            selectedRouteQuery,
                            { openRoute(routeById(34)) },
                            { rootId -> pushRoute(km3CollectionEditorV3Route.copy(query = "collection_id=$rootId")) },
                        )
                    } ?: RouteDetailScreen(route, goBack)
                    // The editor asks for project list 3 through onLoadRoadProjects, and reads the
                    // result from mainState.roadProjects.
                    1002 -> km3CollectionViewModel?.let { viewModel ->
                        Km3CollectionEditorScreen(
                            km3CollectionState,
                            viewModel,
                            mainState.roadProjects,
                            selectedRouteQuery,
                            goBack,
                        ) { onLoadRoadProjects(3) }
                    } ?: RouteDetailScreen(route, goBack)
                    // Passes the field picked on route 43, or null, so the plan shows its own
                    // field; picking a field pushes route 43.
                    38 -> roadPlanViewModel?.let { viewModel ->
                        RoadPlanDetailScreen(
                            roadPlanState,
                            roadPlanPickedField,
                            viewModel,
                            selectedRouteQuery,
                            goBack,
                        ) { _ -> pushRoute(routeById(43)) }
                    } ?: RouteDetailScreen(route, goBack)
                    // The status page is pushed above the device page, so back returns to the
                    // device list.
                    39 -> RtkDeviceScreen(roadHardwareState, roadHardwareController, specialUser, goBack) {
                        pushRoute(routeById(40))
                    }
                    40 -> RtkStatusScreen(roadHardwareState, roadHardwareController, goBack)
                    41 -> BookingScreen(
                        mainState,
                        goBack,
                        { pushRoute(routeById(16)) },
                        onLoadBooking,
                        onBindBookingStudent,
                        onUpdateBookingStatus,
                    )
                    // The argument 3 is passed unchanged to the screen and to each view-model
                    // call.
                    43 -> RoadAddressScreen(
                        roadAddressState,
                        3,
                        goBack,
                        { roadAddressViewModel?.load(3) },
                        { roadAddressViewModel?.selectProvince(3, it) },
                        { roadAddressViewModel?.selectCity(3, it) },
                        { field ->
                            checkRoadAddressField(field, roadAddressViewModel).also { picked ->
                                val fromPlanDetail = routeHistory.lastOrNull()?.substringBefore('\u001f') == routeById(38).path
                                if (picked && fromPlanDetail) roadPlanPickedField = field
                            }
                        },
                    )
                    // The setup home pushes its sub-routes directly with pushRoute, so they go
                    // through onRouteSelected and their field-manager loads.
                    45 -> SetupHomeScreen(goBack, pushRoute, roadAddressState.km3.selection.fieldName, canEditField)
                    46 -> StartVoiceScreen(
                        mainState,
                        roadAddressState.km3.selection,
                        goBack,
                        onLoadStartVoices,
                        onSaveStartVoices,
                        onDeleteStartVoice,
                        canEditField,
                    )
                    47 -> JudgeSettingsScreen(
                        mainState,
                        roadAddressState.km3.selection,
                        goBack,
                        onLoadJudgeSetup,
                        onSaveJudgeRule,
                        onDeleteJudgeRule,
                        canEditField,
                    )
                    48 -> VoicePreferenceScreen(goBack)
                    49 -> TipsVoiceScreen(goBack)
                    51 -> LightingSetupScreen(
                        mainState,
                        roadAddressState.km3.selection,
                        goBack,
                        onLoadLightingSetup,
                        onSaveLightingSetup,
                        onDeleteLightingItem,
                        canEditField,
                    )
                    86 -> FieldManagerScreen(
                        mainState.fieldManagerSnapshot,
                        mainState.fieldManagerLoading,
                        mainState.fieldManagerApplying,
                        mainState.fieldManagerMessage,
                        currentFieldName,
                        currentFieldId,
                        goBack,
                        { pushRoute(routeById(43)) },
                        { currentFieldId.takeIf { it.isNotBlank() }?.let { onApplyFieldManager(it) } },
                    )
                    50 -> VisitorStatisticsScreen(mainState, goBack)
                    // Opening route 7 from this menu turns on tasks-only, unlike the bottom bar.
                    53 -> MoreMenuScreen(
                        homeFeatures,
                        specialUser,
                        goBack,
                        { menuRoute ->
                            if (menuRoute.id == 7) {
                                // Set before pushRoute, so IntegralScreen composes with tasks-only
                                // already on.
                                integralTasksOnly = true
                            }
                            pushRoute(menuRoute)
                        },
                        // Saved only with a session, because the store is keyed by it; the shown ids
                        // change with the store, without a reload.
                        { feature ->
                            saveHomeFeature(state, context, homeFeatures, homeMenuStore, storedHomeFeatureIdsState, feature)
                        },
                    )
                    // The chosen template travels to route 54 as query "template=...".
                    52 -> PosterHomeScreen(selectedRouteQuery, goBack) { template ->
                        pushRoute(routeById(54).copy(query = "template=$template"))
                    }
                    // The created poster is consumed before route 55 is pushed. onRouteSelected
                    // then loads its info from the id in the query.
                    54 -> PosterCreateScreen(mainState, selectedRouteQuery, goBack, onCreatePoster) { posterId ->
                        onConsumePosterCreated()
                        // The poster id reaches route 55 only through this query; routeQueryValue
                        // reads it back as "id".
                        pushRoute(routeById(55).copy(query = "id=$posterId"))
                    }
                    55 -> PosterInfoScreen(mainState, goBack)
                    posterMaterialsRoute.id -> PosterMaterialScreen(mainState, goBack, onLoadPosterMaterials)
                    57 -> AppUpdateScreen(mainState, goBack, onLoadVersion)
                    59 -> LegalDocumentScreen("\u9690\u79c1\u653f\u7b56", "privacy_policy.html", goBack)
                    60 -> LegalDocumentScreen("\u9690\u79c1\u653f\u7b56", "privacy_policy.html", goBack)
                    61 -> LegalDocumentScreen(
                        "\u7b2c\u4e09\u65b9SDK\u6536\u96c6\u4f7f\u7528\u4fe1\u606f\u8bf4\u660e",
                        "sdk_disclosure.html",
                        goBack,
                    )
                    63 -> K3InteractionScreen(mainState, roadAddressState.km3.selection, goBack, onLoadK3LessonShare)
                    65 -> IncomeScreen(mainState, goBack) { pushRoute(routeById(17)) }
                    // The last lambda stops location, disconnects both links and revokes stored
                    // consents, in that order, for the settings screen to call.
                    66 -> UserSettingsScreen(mainState, goBack, onLogout, onLogOffUser, pushRoute) {
                        roadHardwareController.stopLocation()
                        roadHardwareController.disconnectCors()
                        roadHardwareController.disconnectRtk()
                        context.revokePermissionConsents()
                    }
                    67 -> LightingWebScreen(state.session, roadAddressState.km3.selection, goBack)
                    68 -> VirtualLightingScreen(mainState, roadAddressState.km3.selection, goBack)
                    69 -> IntegralRankingScreen(mainState, goBack) { pushRoute(routeById(74)) }
                    70 -> RandomLightingScreen(
                        mainState,
                        roadAddressState.km3.selection,
                        goBack,
                        onInitRandomLightRegion,
                        onSelectRandomLightCity,
                        onSelectRandomLightField,
                        onLoadRandomLights,
                    )
                    71 -> NoticeDetailScreen(mainState, goBack)
                    72 -> NoticeListScreen(mainState, goBack) { notice ->
                        onLoadNoticeDetail(notice.id)
                        pushRoute(routeById(71))
                    }
                    73 -> StudentLoginScreen(mainState, goBack)
                    74 -> IntegralRecordsScreen(mainState, goBack)
                    75 -> RecruitScreen(mainState, goBack, onLoadRecruit, onLoadRecruitPhone, onClearRecruitPhone)
                    else -> RouteDetailScreen(route, goBack)
                }
            } else {
                when (selectedTab) {
                    // Home opens routes with openRoute, so back from them returns to the home tab.
                    // Route 15 opened here reloads home when left, through goBack.
                    MainTab.Home -> HomeTab(
                        mainState,
                        homeFeatures,
                        onReloadHome,
                        { homeRoute ->
                            if (homeRoute.id == 7) {
                                // Same tasks-only rule as the more menu.
                                integralTasksOnly = true
                            }
                            openRoute(homeRoute)
                        },
                        { noticeId ->
                            onLoadNoticeDetail(noticeId)
                            openRoute(routeById(71))
                        },
                        onLoadAuthorizedHomePoster,
                        { openRoute(routeById(15)) },
                    )
                    // The other tabs also open routes with an empty stack.
                    MainTab.Message -> MessageTab(mainState, openRoute)
                    MainTab.Teach -> TeachTab(mainState, openRoute)
                    MainTab.User -> UserTab(mainState, openRoute)
                }
            }
        }
    }

    // Shown only on the bare home tab and only for a version other than the dismissed one.
    // Example: an available "2.1" with "2.1" dismissed shows nothing.
    val availableApk = mainState.availableApk?.takeIf {
        selectedRoute == null && selectedTab == MainTab.Home && it.version != dismissedVersion
    }
    // Drawn after the scaffold, so the prompt sits above the page.
    if (availableApk != null) {
        AppUpdatePrompt(
            availableApk,
            {
                // apply writes the preference in the background; setting the state too hides the
                // prompt in this same frame.
                preferences.edit().putString("dismissed_version", availableApk.version).apply()
                dismissedVersion = availableApk.version
            },
            {
                // Updating also counts as a dismissal, so the prompt stays hidden after returning
                // from route 57.
                preferences.edit().putString("dismissed_version", availableApk.version).apply()
                dismissedVersion = availableApk.version
                openRoute(routeById(57))
            },
        )
    }
}

// Bottom navigation bar: four tabs with the welfare entry in the middle.
@Composable
private fun CoachBottomBar(
    selectedTab: MainTab,
    onSelectTab: (MainTab) -> Unit,
    onOpenWelfare: () -> Unit
) {
    // Padding for the navigation bar keeps the 72 dp row above the system navigation buttons.
    Surface(
        modifier = Modifier.navigationBarsPadding(),
        shadowElevation = 8.dp,
        color = Color.White
    ) {
        // Five equal-width cells, aligned to the top.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            BottomTabItem(MainTab.Home, selectedTab, onSelectTab, Modifier.weight(1f))
            BottomTabItem(MainTab.Message, selectedTab, onSelectTab, Modifier.weight(1f))
            // The middle cell has no tab of its own; a tap calls onOpenWelfare instead of changing
            // the tab.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(onClick = onOpenWelfare),
                contentAlignment = Alignment.TopCenter
            ) {
                // The 66 dp image is fixed in size and anchored to the top of the 72 dp cell.
                Image(
                    painter = painterResource(R.drawable.tab_welfare),
                    contentDescription = "福利",
                    modifier = Modifier.size(66.dp),
                    contentScale = ContentScale.Fit
                )
            }
            BottomTabItem(MainTab.Teach, selectedTab, onSelectTab, Modifier.weight(1f))
            BottomTabItem(MainTab.User, selectedTab, onSelectTab, Modifier.weight(1f))
        }
    }
}

@Composable
private fun BottomTabItem(
    tab: MainTab,
    selectedTab: MainTab,
    onSelect: (MainTab) -> Unit,
    modifier: Modifier,
) {
    // The selected tab shows its selectedIcon, and the others show icon.
    val selected = tab == selectedTab
    // SpaceBetween puts the icon at the top and the label at the bottom within the padded height.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clickable { onSelect(tab) }
            // 图标距顶 10，文字距底 5。
            .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 5.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The tab title doubles as the content description for accessibility.
        Image(
            painter = painterResource(if (selected) tab.selectedIcon else tab.icon),
            contentDescription = tab.title,
            modifier = Modifier.size(25.dp),
            contentScale = ContentScale.Fit,
        )
        // Label colour depends only on selection.
        Text(
            text = tab.title,
            // 未选中灰色；选中黑色。
            color = if (selected) Color.Black else Color(0xFF757575),
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun MessageTab(
    state: MainUiState,
    onNavigate: (RouteSpec) -> Unit,
) {
    // The banner always shows; the content below depends on the loading and message state.
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        // aspectRatio fixes the height from the full width after padding.
        Image(
            painter = painterResource(R.drawable.message_recruit_banner),
            contentDescription = "招生线索",
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp)
                // banner 宽高比 3.45。
                .aspectRatio(3.45f)
                // 点击跳转路由 id 75。
                .clickable { onNavigate(routeById(75)) },
            contentScale = ContentScale.FillBounds,
        )
        // Read once, so the else branch works on one snapshot.
        val snapshot = state.messageSnapshot
        // Order matters: loading wins over a message, and a message wins over the list.
        when {
            // While loading, only the status row shows.
            state.messageLoading -> StatusRow("加载中...")
            // A non-blank message replaces the list.
            !state.messageMessage.isBlank() -> StatusRow(state.messageMessage)
            else -> snapshot?.items?.forEach { item ->
                MessageRow(
                    title = if (item.unread) "● ${item.title}" else item.title,
                    subtitle = item.summary,
                    detail = item.updatedAt,
                )
            }
        }
    }
}

@Composable
private fun TeachTab(
    state: MainUiState,
    onNavigate: (RouteSpec) -> Unit,
) {
    // fieldManagerMine is passed on its own, as the manager badge, as well as inside state.
    TeachScreen(state = state, onOpenRoute = onNavigate, managerBadge = state.fieldManagerMine)
}

@Composable
private fun UserTab(
    state: MainUiState,
    onNavigate: (RouteSpec) -> Unit,
) {
    // Passes individual fields rather than the whole state, so UserCenterScreen does not see the
    // rest of MainUiState.
    UserCenterScreen(
        profile = state.userProfile,
        lessonQrUrl = state.lessonQrUrl,
        isLoading = state.userCenterLoading,
        qrMessage = state.userCenterMessage,
        onOpenRoute = onNavigate,
    )
}

/**
 * Returns the decoded value of one query parameter, or "" when the query is blank, the name is
 * missing or parsing fails.
 */
private fun routeQueryValue(query: String, name: String): String {
    // A blank query returns "" before any parsing.
    if (query.isBlank()) return ""
    // runCatching turns any parse failure into "".
    return runCatching {
        // The query is set on a placeholder URL so Uri can parse it, after removing a leading '?'.
        // Example: "?id=42&x=1" gives "42" for "id".
        Uri.parse("https://local.invalid/?${query.removePrefix("?")}").getQueryParameter(name).orEmpty()
    }.getOrDefault("")
}

/**
 * Returns the first of member_id, id, uid or coach_id that is a non-blank primitive, as a string,
 * or "".
 */
fun coachHomeIdFromUserJson(userJson: String): String {
    // Blank input returns "" without parsing.
    if (userJson.isBlank()) return ""
    // Malformed JSON or a root that is not an object gives "".
    val root = runCatching { JsonParser.parseString(userJson).asJsonObject }.getOrNull() ?: return ""
    // Keys are tried in this order, and the first usable one wins.
    val keys = listOf("member_id", "id", "uid", "coach_id")
    // Object, array and JSON null values are skipped. Example: {"member_id":"","id":57} skips the
    // blank member_id and returns "57".
    return keys.firstNotNullOfOrNull { key ->
        root.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
    }.orEmpty()
}

// For route 12, appends an "id" query parameter unless the query already carries one.
fun RouteSpec.withCoachHomeId(coachHomeId: String): RouteSpec {
    // Every route other than 12 is returned unchanged.
    if (id != 12) return this
    // The query is split after trimming and removing a leading '?'; an empty query gives one empty
    // part.
    val params = query.trim().removePrefix("?").split('&')
    // Only a parameter named exactly "id" counts. Example: "userid=3" does not match, so an id is
    // still added.
    val hasId = params.any { it.trimStart().substringBefore('=') == "id" }
    // An existing id or a blank coach id leaves the route as it is.
    if (hasId || coachHomeId.isBlank()) return this
    // Example: query "type=2" with id "57" becomes "type=2&id=57". An empty query becomes "id=57".
    val updated = buildString {
        append(query.trim().removePrefix("?"))
        // isNotEmpty refers to the StringBuilder, so '&' is added only when some query text was
        // written first.
        if (isNotEmpty()) append('&')
        append("id=$coachHomeId")
    }
    // Only the query changes; the id, path and other fields are copied over.
    return copy(query = updated)
}

/**
 * Shows a route as "id. title" over its path, with the stage in a fixed 78 dp column at the right;
 * a tap passes the spec to onRouteClick.
 */
@Composable
private fun RouteLinkRow(
    spec: RouteSpec,
    onRouteClick: (RouteSpec) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .clickable { onRouteClick(spec) }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Title and path are cut to one line, so long paths do not push the stage column.
            Text(
                text = "${spec.id}. ${spec.title}",
                color = TextPrimary,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = spec.path,
                color = TextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The fixed width keeps stage labels aligned across rows.
        Text(
            text = spec.stage,
            modifier = Modifier.width(78.dp),
            color = TextSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.End,
        )
    }
    HorizontalDivider(
        modifier = Modifier.padding(start = 20.dp),
        color = DividerColor,
    )
}

/**
 * Title line with optional subtitle and detail lines; each optional line and its spacer is left
 * out when blank.
 */
@Composable
private fun MessageRow(
    title: String,
    subtitle: String,
    detail: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = TextPrimary,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The spacer goes with the subtitle, so a missing subtitle leaves no gap.
        if (subtitle.isNotBlank()) {
            Spacer(Modifier.height(5.dp))
            Text(
                text = subtitle,
                color = TextSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (detail.isNotBlank()) {
            Spacer(Modifier.height(5.dp))
            Text(
                text = detail,
                color = TextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    HorizontalDivider(
        modifier = Modifier.padding(start = 20.dp),
        color = DividerColor,
    )
}

/**
 * A centred grey status line with a fixed 56 dp height.
 */
@Composable
private fun StatusRow(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 20.dp),
        color = TextSecondary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * Up to three lines of text with an ellipsis, followed by an indented divider.
 */
@Composable
private fun TextBlock(text: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .padding(horizontal = 20.dp, vertical = 14.dp)
    ) {
        // Text longer than three lines is cut with an ellipsis.
        Text(
            text = text,
            color = TextPrimary,
            fontSize = 15.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
    }

    HorizontalDivider(
        modifier = Modifier.padding(start = 20.dp),
        color = DividerColor
    )
}

/**
 * Full-width, pill-shaped brand button with black text at a fixed 48 dp height.
 */
@Composable
private fun YellowButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // When disabled, the fill drops to half alpha and the content to 0.45.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(47.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = BrandYellow,
            contentColor = Color.Black,
            disabledContainerColor = BrandYellow.copy(alpha = 0.50f),
            disabledContentColor = Color.Black.copy(alpha = 0.45f)
        )
    ) {
        Text(
            text = text,
            color = Color.Black,
            fontSize = 17.sp
        )
    }
}

// State accessors used by the main shell.

private fun setSelectedTab(
    state: MutableState<MainTab>,
    value: MainTab
) { state.value = value }

/**
 * Each setter replaces the whole state value, which notifies readers of that state.
 */
private fun setFirstText(
    state: MutableState<String>,
    value: String
) { state.value = value }

private fun setSecondText(
    state: MutableState<String>,
    value: String
) { state.value = value }

private fun setTextList(
    state: MutableState<ArrayList<String>>,
    value: ArrayList<String>
) { state.value = value }

/**
 * Internal, unlike its private neighbours, so other files in the module can use it; it replaces
 * the list rather than changing it in place.
 */
internal fun setNameList(
    state: MutableState<List<String>>,
    value: List<String>
) { state.value = value }

/**
 * Returns the state's current value, which makes the caller read that state.
 */
private fun readRoadHardware(
    state: State<RoadHardwareState>
): RoadHardwareState = state.value

private fun setThirdText(
    state: MutableState<String>,
    value: String
) { state.value = value }

/**
 * Same read for a Boolean state.
 */
private fun readFlag(
    state: State<Boolean>
): Boolean = state.value

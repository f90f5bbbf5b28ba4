/*
 * Builds the app's object graph by hand and passes it into the Compose UI. A build-time config
 * decides whether a network client is created. When it is not created, every repository derived
 * from it is null, and the view models receive those nulls. The token provider needs the auth
 * repository, which needs the client, which needs the token provider; a mutable local variable
 * breaks this cycle. Local stores under filesDir, the offline resolver and the speech module are
 * created whether or not the client exists. Inside setContent, factories build each view model on
 * first request, and CoachApp receives only the finished view models.
 */
package cn.elrozo.coach

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.coach.auth.WechatSdkAuthenticator
import cn.elrozo.coach.core.AppConfig
import cn.elrozo.coach.data.access.AccessRepository
import cn.elrozo.coach.data.article.ArticleRepository
import cn.elrozo.coach.data.auth.AuthRepository
import cn.elrozo.coach.data.auth.RefreshingTokenProvider
import cn.elrozo.coach.data.book.BookRepository
import cn.elrozo.coach.data.cash.CashRepository
import cn.elrozo.coach.data.field.FieldManagerRepository
import cn.elrozo.coach.data.field.FieldRepository
import cn.elrozo.coach.data.field.RoadAddressStore
import cn.elrozo.coach.data.home.HomeRepository
import cn.elrozo.coach.data.income.IncomeRepository
import cn.elrozo.coach.data.integral.IntegralRepository
import cn.elrozo.coach.data.interaction.InteractionRepository
import cn.elrozo.coach.data.invite.ImageFetcher
import cn.elrozo.coach.data.invite.InviteRepository
import cn.elrozo.coach.data.message.MessageRepository
import cn.elrozo.coach.data.network.CoachApiClient
import cn.elrozo.coach.data.notice.NoticeRepository
import cn.elrozo.coach.data.poster.PosterRepository
import cn.elrozo.coach.data.recruit.RecruitRepository
import cn.elrozo.coach.data.road.CompatiblePhoneGpsExamCatalogDataSource
import cn.elrozo.coach.data.road.FilePhoneGpsExamSessionLogger
import cn.elrozo.coach.data.road.Km3CollectionStore
import cn.elrozo.coach.data.road.PhoneGpsContinuationSettingsStore
import cn.elrozo.coach.data.road.PhoneGpsExamCatalogRepository
import cn.elrozo.coach.data.road.PhoneGpsExamSelectionStore
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftStore
import cn.elrozo.coach.data.road.PhoneGpsRouteRepository
import cn.elrozo.coach.data.road.PhoneGpsTrackAccessRepository
import cn.elrozo.coach.data.road.PhoneGpsUsageOutbox
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.road.RoadPlanDraftStore
import cn.elrozo.coach.data.road.RoadPlanRepository
import cn.elrozo.coach.data.session.AppInstallIdStore
import cn.elrozo.coach.data.session.DataStoreSessionStore
import cn.elrozo.coach.data.setup.SetupRepository
import cn.elrozo.coach.data.statistics.StatisticsRepository
import cn.elrozo.coach.data.student.BoundStudentRepository
import cn.elrozo.coach.data.student.StudentLoginRepository
import cn.elrozo.coach.data.student.StudentRepository
import cn.elrozo.coach.data.teach.TeachRepository
import cn.elrozo.coach.data.user.SchoolRepository
import cn.elrozo.coach.data.user.UserCenterRepository
import cn.elrozo.coach.data.version.VersionRepository
import cn.elrozo.coach.location.AssetOfflineAdministrativeResolver
import cn.elrozo.coach.speech.AndroidLocalSpeechModule
import cn.elrozo.coach.ui.CoachApp
import cn.elrozo.coach.ui.boot.BootViewModel
import cn.elrozo.coach.ui.boot.BootViewModelFactory
import cn.elrozo.coach.ui.main.Km3CollectionViewModel
import cn.elrozo.coach.ui.main.Km3CollectionViewModelFactory
import cn.elrozo.coach.ui.main.MainViewModel
import cn.elrozo.coach.ui.main.MainViewModelFactory
import cn.elrozo.coach.ui.main.PhoneGpsCollectionViewModel
import cn.elrozo.coach.ui.main.PhoneGpsCollectionViewModelFactory
import cn.elrozo.coach.ui.main.PhoneGpsExamViewModel
import cn.elrozo.coach.ui.main.PhoneGpsExamViewModelFactory
import cn.elrozo.coach.ui.main.RoadAddressViewModel
import cn.elrozo.coach.ui.main.RoadAddressViewModelFactory
import cn.elrozo.coach.ui.main.RoadPlanViewModel
import cn.elrozo.coach.ui.main.RoadPlanViewModelFactory
import java.io.File
import okhttp3.Request
import kotlin.io.use

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window flags are applied before setContent, so the first composed frame is already laid
        // out under the transparent, edge-to-edge bars.
        configureSystemBars()
        val appConfig = AppConfig.fromBuildConfig()
        val sessionStore = DataStoreSessionStore(applicationContext)
        val installIdStore = AppInstallIdStore(applicationContext)
        // The authenticator is created even when no API is configured; only the boot view model
        // factory receives it.
        val authenticator = WechatSdkAuthenticator(applicationContext, appConfig.wechatAppId)
        // Assigned once the API client exists; the token provider needs it lazily for refreshes.
        var authRepository: AuthRepository? = null
        // The refresh lambda reads authRepository when a refresh happens, not when the provider is
        // built, so it sees the value assigned further down. If apiClient is null, authRepository
        // stays null and any refresh attempt throws IllegalArgumentException.
        val tokenProvider = RefreshingTokenProvider(sessionStore, { session ->
            val repository = authRepository ?: throw IllegalArgumentException("AuthRepository is not initialized")
            repository.refresh(refreshToken = session.refreshToken, group = session.group)
        })
        // When isApiConfigured is false, apiClient is null and every apiClient?.let below yields
        // null, so MainViewModelFactory and the other factories receive null repositories.
        val apiClient = if (appConfig.isApiConfigured) {
            // The client receives the provider's accessToken and invalidateSession as function
            // references, so token lookup and session invalidation go through the same provider
            // that performs refreshes.
            CoachApiClient(
                appConfig = appConfig,
                tokenProvider = tokenProvider::accessToken,
                onUnauthorized = tokenProvider::invalidateSession,
            )
        } else {
            null
        }
        // This assignment closes the cycle: tokenProvider was built above with a lambda that
        // captures this variable and will now find a repository instead of null.
        authRepository = apiClient?.let { client ->
            AuthRepository(
                authApi = client.authApi,
                sessionStore = sessionStore,
                authV1Api = client.authV1Api,
            )
        }
        val articleRepository = apiClient?.let { client ->
            ArticleRepository(
                articleApi = client.articleApi,
                articleV1Api = client.articleV1Api,
            )
        }
        val homeRepository = apiClient?.let { client ->
            HomeRepository(homeApi = client.homeApi)
        }
        // Some client APIs are reached with a second ?.let, so a repository like this one can be
        // null even when apiClient exists. Consumers have to handle null in both cases.
        val accessRepository = apiClient?.let { client ->
            client.accessApi?.let { accessApi ->
                AccessRepository(
                    accessApi = accessApi,
                    authConfigApi = client.authConfigApi,
                )
            }
        }
        val bookRepository = apiClient?.let { client ->
            client.bookApi?.let { BookRepository(bookApi = it) }
        }
        val cashRepository = apiClient?.let { client ->
            client.cashApi?.let { cashApi ->
                CashRepository(
                    cashApi = cashApi,
                    cashInfoApi = client.cashInfoApi,
                )
            }
        }
        // fieldRepository has three users: MainViewModel, RoadAddressViewModel, and the compatible
        // exam catalog source, where it serves as the km3 catalog.
        val fieldRepository = apiClient?.let { client ->
            client.fieldApi?.let { fieldApi ->
                FieldRepository(
                    fieldApi = fieldApi,
                    backupFieldApi = client.backupFieldApi,
                )
            }
        }
        val fieldManagerRepository = apiClient?.let { client ->
            FieldManagerRepository(api = client.fieldManagerApi)
        }
        val incomeRepository = apiClient?.let { client ->
            client.incomeApi?.let { IncomeRepository(incomeApi = it) }
        }
        val integralRepository = apiClient?.let { client ->
            IntegralRepository(integralApi = client.integralApi)
        }
        val interactionRepository = apiClient?.let { client ->
            client.interactionApi?.let { interactionApi ->
                InteractionRepository(interactionApi = interactionApi)
            }
        }
        val inviteRepository = apiClient?.let { client ->
            val inviteCacheDir = File(filesDir, "invite-cache")
            // OkHttp's execute() blocks the calling thread until the response arrives, so this
            // fetcher runs synchronously on whatever thread InviteRepository calls it from. use
            // closes the response after the body is read. A non-2xx reply such as 404 fails
            // isSuccessful and yields null instead of bytes.
            val imageFetcher = ImageFetcher { imageUrl ->
                client.httpClient.newCall(Request.Builder().url(imageUrl).build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.bytes() else null
                }
            }
            // Fetched images are cached in the invite-cache directory under filesDir.
            InviteRepository(
                inviteApi = client.inviteApi,
                cacheDir = inviteCacheDir,
                imageFetcher = imageFetcher,
            )
        }
        val messageRepository = apiClient?.let { client ->
            MessageRepository(messageApi = client.messageApi)
        }
        val noticeRepository = apiClient?.let { client ->
            client.noticeApi?.let { noticeApi ->
                NoticeRepository(
                    noticeApi = noticeApi,
                    legacyNoticeApi = client.legacyNoticeApi,
                )
            }
        }
        val posterRepository = apiClient?.let { client ->
            PosterRepository(posterApi = client.posterApi)
        }
        val recruitRepository = apiClient?.let { client ->
            RecruitRepository(recruitApi = client.recruitApi)
        }
        val roadConfigRepository = apiClient?.let { client ->
            RoadConfigRepository(roadConfigApi = client.roadConfigApi)
        }
        val phoneGpsRouteRepository = apiClient?.let { client ->
            PhoneGpsRouteRepository(api = client.phoneGpsRouteApi)
        }
        val phoneGpsTrackAccessRepository = apiClient?.let { client ->
            PhoneGpsTrackAccessRepository(api = client.phoneGpsTrackAccessApi)
        }
        val phoneGpsExamCatalogRepository = apiClient?.let { client ->
            PhoneGpsExamCatalogRepository(api = client.phoneGpsExamCatalogApi)
        }
        // This source is built even without a client, from three inputs that may each be null. The
        // same instance is shared by the usage outbox and the exam view model.
        val compatiblePhoneGpsExamCatalogDataSource = CompatiblePhoneGpsExamCatalogDataSource(
            genuineCatalog = phoneGpsExamCatalogRepository,
            routeDataSource = phoneGpsRouteRepository,
            km3CatalogDataSource = fieldRepository,
        )
        val roadPlanRepository = apiClient?.let { client ->
            RoadPlanRepository(
                api = client.roadPlanApi,
            )
        }
        val setupRepository = apiClient?.let { client ->
            SetupRepository(setupApi = client.setupApi)
        }
        val statisticsRepository = apiClient?.let { client ->
            StatisticsRepository(statisticsApi = client.statisticsApi)
        }
        val studentRepository = apiClient?.let { client ->
            client.studentApi?.let { StudentRepository(studentApi = it) }
        }
        val boundStudentRepository = apiClient?.let { client ->
            BoundStudentRepository(api = client.boundStudentApi)
        }
        val studentLoginRepository = apiClient?.let { client ->
            StudentLoginRepository(studentLoginApi = client.studentLoginApi)
        }
        val schoolRepository = apiClient?.let { client ->
            client.schoolApi?.let { SchoolRepository(schoolApi = it) }
        }
        val teachRepository = apiClient?.let { client ->
            TeachRepository(teachApi = client.teachApi)
        }
        val userCenterRepository = apiClient?.let { client ->
            UserCenterRepository(
                userCenterApi = client.userCenterApi,
                userCenterV1Api = client.userCenterV1Api,
            )
        }
        val versionRepository = apiClient?.let { client ->
            VersionRepository(versionApi = client.versionApi)
        }
        // The resolver and the speech module depend only on the application context, so exam
        // features that use them get working instances even without a backend.
        val offlineAdministrativeResolver = AssetOfflineAdministrativeResolver(applicationContext)
        val localSpeechModule = AndroidLocalSpeechModule(applicationContext)
        // The phone-gps-exam directory is shared: the usage outbox and the session logger both
        // write beneath it.
        val phoneGpsExamRoot = File(filesDir, "phone-gps-exam")
        // Pending usage records go to the compatible catalog source, not directly to a repository,
        // so the outbox works through the same fallback path the exam view model uses.
        val phoneGpsPendingUsageStore = PhoneGpsUsageOutbox(
            root = phoneGpsExamRoot,
            api = compatiblePhoneGpsExamCatalogDataSource,
        )
        val phoneGpsSessionLogger = FilePhoneGpsExamSessionLogger(phoneGpsExamRoot)
        val phoneGpsFocusedSelectionStore = PhoneGpsExamSelectionStore(applicationContext)
        // viewModel() returns the instance already held in this activity's ViewModelStore, and
        // uses the factory only on first creation. After a configuration change, onCreate builds
        // fresh repositories, but the retained view models keep the ones they were created with.
        setContent {
            // deviceIdProvider is a reference to getOrCreate, so the install id is read or
            // generated only when the boot view model asks for it.
            val bootViewModel: BootViewModel = viewModel(
                factory = BootViewModelFactory(
                    appConfig = appConfig,
                    sessionStore = sessionStore,
                    authRepository = authRepository,
                    deviceIdProvider = installIdStore::getOrCreate,
                    wechatAuthenticator = authenticator,
                ),
            )
            // Every repository passed here may be null, either because no API is configured or
            // because the client lacks that particular API.
            val mainViewModel: MainViewModel = viewModel(
                factory = MainViewModelFactory(
                    articleRepository = articleRepository,
                    homeRepository = homeRepository,
                    accessRepository = accessRepository,
                    bookRepository = bookRepository,
                    cashRepository = cashRepository,
                    fieldRepository = fieldRepository,
                    fieldManagerRepository = fieldManagerRepository,
                    incomeRepository = incomeRepository,
                    integralRepository = integralRepository,
                    interactionRepository = interactionRepository,
                    inviteRepository = inviteRepository,
                    messageRepository = messageRepository,
                    noticeRepository = noticeRepository,
                    posterRepository = posterRepository,
                    recruitRepository = recruitRepository,
                    roadConfigRepository = roadConfigRepository,
                    setupDataSource = setupRepository,
                    statisticsDataSource = statisticsRepository,
                    studentRepository = studentRepository,
                    studentLoginRepository = studentLoginRepository,
                    schoolRepository = schoolRepository,
                    teachRepository = teachRepository,
                    userCenterRepository = userCenterRepository,
                    versionRepository = versionRepository,
                ),
            )
            // The draft store is built inline on every composition of this block, but only the
            // instance passed on first view model creation is ever used; drafts live under
            // road-plans.
            val roadPlanViewModel: RoadPlanViewModel = viewModel(
                factory = RoadPlanViewModelFactory(
                    repository = roadPlanRepository,
                    draftStore = RoadPlanDraftStore(File(filesDir, "road-plans")),
                ),
            )
            // The address view model reads the session store directly, alongside the field
            // repository and a context-backed address store.
            val roadAddressViewModel: RoadAddressViewModel = viewModel(
                factory = RoadAddressViewModelFactory(
                    fieldRepository = fieldRepository,
                    store = RoadAddressStore(applicationContext),
                    sessionStore = sessionStore,
                ),
            )
            // This store is not remembered, so a new one is constructed on each recomposition.
            // Only the first reaches the view model, whose data lives under
            // road-k3-collections-v2.
            val k3CollectionStore = Km3CollectionStore(
                File(filesDir, "road-k3-collections-v2")
            )
            val k3CollectionViewModel: Km3CollectionViewModel = viewModel(
                factory = Km3CollectionViewModelFactory(k3CollectionStore),
            )
            // The collection view model uses roadConfigRepository as its catalog, keeps route
            // drafts under phone-gps-routes, and checks track-order access through the same
            // repository the exam view model uses.
            val phoneGpsCollectionViewModel: PhoneGpsCollectionViewModel = viewModel(
                factory = PhoneGpsCollectionViewModelFactory(
                    catalogDataSource = roadConfigRepository,
                    routeDataSource = phoneGpsRouteRepository,
                    draftStore = PhoneGpsRouteDraftStore(File(filesDir, "phone-gps-routes")),
                    trackOrderAccessChecker = phoneGpsTrackAccessRepository,
                    continuationSettingsStore = PhoneGpsContinuationSettingsStore(applicationContext),
                ),
            )
            // The exam view model uses the same compatible catalog source as the usage outbox, and
            // the same roadConfigRepository and track-access checker as the collection view model.
            val phoneGpsExamViewModel: PhoneGpsExamViewModel = viewModel(
                factory = PhoneGpsExamViewModelFactory(
                    api = compatiblePhoneGpsExamCatalogDataSource,
                    studentContextDataSource = boundStudentRepository,
                    offlineAdministrativeResolver = offlineAdministrativeResolver,
                    localSpeechModule = localSpeechModule,
                    pendingUsageStore = phoneGpsPendingUsageStore,
                    selectionStore = phoneGpsFocusedSelectionStore,
                    sessionLogger = phoneGpsSessionLogger,
                    catalogDataSource = roadConfigRepository,
                    trackOrderAccessChecker = phoneGpsTrackAccessRepository,
                ),
            )
            // CoachApp receives only view models, so repositories and stores reach the UI solely
            // through the factories above.
            CoachApp(
                bootViewModel = bootViewModel,
                mainViewModel = mainViewModel,
                roadPlanViewModel = roadPlanViewModel,
                roadAddressViewModel = roadAddressViewModel,
                km3CollectionViewModel = k3CollectionViewModel,
                phoneGpsCollectionViewModel = phoneGpsCollectionViewModel,
                phoneGpsExamViewModel = phoneGpsExamViewModel,
            )
        }
    }

    /**
     * Makes the window draw edge to edge: content extends into short-edge cutouts, the status bar
     * is transparent, the navigation bar is white, and both bars request dark icons.
     */
    private fun configureSystemBars() {
        val latestWindow = window
        val attributes = latestWindow.attributes
        // SHORT_EDGES lets the window lay out into display cutouts on the short edges in both
        // orientations, rather than being letterboxed below them.
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        // Reassigning the attributes object makes the window apply the changed layout params;
        // mutating the fetched copy alone does not notify the window.
        latestWindow.attributes = attributes
        latestWindow.statusBarColor = android.graphics.Color.TRANSPARENT
        // The white navigation bar is paired with LIGHT_NAVIGATION_BAR below, so navigation icons
        // are drawn dark and stay visible.
        latestWindow.navigationBarColor = android.graphics.Color.WHITE
        @Suppress("DEPRECATION")
        val decorView = latestWindow.decorView
        // LAYOUT_FULLSCREEN with LAYOUT_STABLE lays content behind the status bar while keeping
        // insets constant. The two LIGHT flags ask for dark status and navigation icons over the
        // light bars.
        decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
    }
}

/*
 * Builds every Retrofit service interface the app calls, spread over one required base URL and
 * three optional ones read from AppConfig. One Gson, carrying the envelope adapter factory, and
 * one OkHttpClient, carrying the token interceptor, are shared by all Retrofit instances. So every
 * service parses replies and sends requests through the same pipeline. Services bound to an
 * optional host are null whenever that host's URL is blank.
 */
package cn.elrozo.coach.data.network

import cn.elrozo.coach.core.AppConfig
import cn.elrozo.coach.data.access.AccessApi
import cn.elrozo.coach.data.access.AuthConfigApi
import cn.elrozo.coach.data.article.ArticleApi
import cn.elrozo.coach.data.article.ArticleV1Api
import cn.elrozo.coach.data.auth.AuthApi
import cn.elrozo.coach.data.auth.AuthV1Api
import cn.elrozo.coach.data.book.BookApi
import cn.elrozo.coach.data.cash.CashApi
import cn.elrozo.coach.data.cash.CashInfoApi
import cn.elrozo.coach.data.field.FieldApi
import cn.elrozo.coach.data.field.FieldManagerApi
import cn.elrozo.coach.data.home.HomeApi
import cn.elrozo.coach.data.income.IncomeApi
import cn.elrozo.coach.data.integral.IntegralApi
import cn.elrozo.coach.data.interaction.InteractionApi
import cn.elrozo.coach.data.invite.InviteApi
import cn.elrozo.coach.data.message.MessageApi
import cn.elrozo.coach.data.notice.LegacyNoticeApi
import cn.elrozo.coach.data.notice.NoticeApi
import cn.elrozo.coach.data.poster.PosterApi
import cn.elrozo.coach.data.recruit.RecruitApi
import cn.elrozo.coach.data.road.PhoneGpsExamCatalogApi
import cn.elrozo.coach.data.road.PhoneGpsRouteApi
import cn.elrozo.coach.data.road.PhoneGpsTrackAccessApi
import cn.elrozo.coach.data.road.RoadConfigApi
import cn.elrozo.coach.data.road.RoadPlanApi
import cn.elrozo.coach.data.setup.SetupApi
import cn.elrozo.coach.data.statistics.StatisticsApi
import cn.elrozo.coach.data.student.BoundStudentApi
import cn.elrozo.coach.data.student.StudentApi
import cn.elrozo.coach.data.student.StudentLoginApi
import cn.elrozo.coach.data.teach.TeachApi
import cn.elrozo.coach.data.user.SchoolApi
import cn.elrozo.coach.data.user.UserCenterApi
import cn.elrozo.coach.data.user.UserCenterV1Api
import cn.elrozo.coach.data.version.VersionApi

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * tokenProvider goes only to TokenQueryInterceptor, and onUnauthorized only to the envelope
 * factory, which invokes it on whatever thread parses a reply with code 401.
 */
internal class CoachApiClient(
    appConfig: AppConfig,
    tokenProvider: () -> String?,
    onUnauthorized: () -> Unit = {}
) {
    // Shared by every Retrofit built below, so the 401 callback and the dropping of non-200
    // payloads apply on all hosts alike.
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(ApiEnvelopeTypeAdapterFactory(onUnauthorized))
        .create()

    // Initializers and init blocks run in declaration order, so this check runs after gson but
    // before httpClient or any Retrofit exists. Without it, a blank URL would fail only inside
    // Retrofit.Builder.baseUrl with a less specific error.
    init {
        require(appConfig.apiBaseUrl.isNotBlank()) {
            "COACH_API_BASE_URL is required in project local.properties"
        }
    }

    // Public and shared by all Retrofit instances, so requests on every base URL, and any made
    // directly through this client, pass through the same interceptor and connection pool.
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(TokenQueryInterceptor(tokenProvider))
        .build()

    // Always built from the required base URL, so every service created from it is non-null.
    private val retrofit: Retrofit

    // Each of these is null when its configured URL is blank, and so is every service created from
    // it.
    private val v1Retrofit: Retrofit?
    private val v2Retrofit: Retrofit?
    private val backupRetrofit: Retrofit?

    private fun retrofit(baseUrl: String, client: OkHttpClient): Retrofit {
        // Retrofit rejects a malformed base URL, or one whose path does not end in "/", with
        // IllegalArgumentException, which aborts construction of the whole client.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    // Each service is assigned exactly once in the init below; a nullable type marks one that
    // lives on an optional host.
    val authApi: AuthApi
    val authV1Api: AuthV1Api?
    val authConfigApi: AuthConfigApi
    val articleApi: ArticleApi
    val articleV1Api: ArticleV1Api?
    val accessApi: AccessApi?
    val bookApi: BookApi?
    val cashApi: CashApi?
    val cashInfoApi: CashInfoApi
    val fieldApi: FieldApi?
    val fieldManagerApi: FieldManagerApi
    // Same interface as fieldApi but bound to the backup host; the two can be null independently
    // of each other.
    val backupFieldApi: FieldApi?
    val homeApi: HomeApi
    val incomeApi: IncomeApi?
    val integralApi: IntegralApi
    val inviteApi: InviteApi
    val interactionApi: InteractionApi?
    val messageApi: MessageApi
    val legacyNoticeApi: LegacyNoticeApi
    val noticeApi: NoticeApi?
    val posterApi: PosterApi
    val recruitApi: RecruitApi
    val phoneGpsRouteApi: PhoneGpsRouteApi
    val phoneGpsExamCatalogApi: PhoneGpsExamCatalogApi
    val phoneGpsTrackAccessApi: PhoneGpsTrackAccessApi
    val roadConfigApi: RoadConfigApi
    val roadPlanApi: RoadPlanApi
    val setupApi: SetupApi
    val statisticsApi: StatisticsApi
    val studentApi: StudentApi?
    val boundStudentApi: BoundStudentApi
    val studentLoginApi: StudentLoginApi
    val schoolApi: SchoolApi?
    val teachApi: TeachApi
    val userCenterApi: UserCenterApi
    val userCenterV1Api: UserCenterV1Api?
    val versionApi: VersionApi

    // Must stay below the declarations above, since it reads httpClient directly and gson through
    // retrofit(), and both have to be initialized first.
    init {
        retrofit = retrofit(appConfig.apiBaseUrl, httpClient)

        // A URL of "" or "   " leaves v1Retrofit null, which in turn nulls all eleven services
        // built on it, from authV1Api to userCenterV1Api.
        v1Retrofit = appConfig.apiV1BaseUrl.takeIf { it.isNotBlank() }?.let {
            retrofit(it, httpClient)
        }
        v2Retrofit = appConfig.apiV2BaseUrl.takeIf { it.isNotBlank() }?.let {
            retrofit(it, httpClient)
        }
        backupRetrofit = appConfig.apiBackupBaseUrl.takeIf { it.isNotBlank() }?.let {
            retrofit(it, httpClient)
        }

        // create only builds a proxy, so a bad annotation in an interface surfaces on the first
        // call of that method rather than here.
        authApi = retrofit.create(AuthApi::class.java)
        authV1Api = v1Retrofit?.create(AuthV1Api::class.java)
        authConfigApi = retrofit.create(AuthConfigApi::class.java)
        articleApi = retrofit.create(ArticleApi::class.java)
        articleV1Api = v1Retrofit?.create(ArticleV1Api::class.java)
        accessApi = v1Retrofit?.create(AccessApi::class.java)
        bookApi = v1Retrofit?.create(BookApi::class.java)
        cashApi = v1Retrofit?.create(CashApi::class.java)
        cashInfoApi = retrofit.create(CashInfoApi::class.java)
        fieldApi = v1Retrofit?.create(FieldApi::class.java)
        fieldManagerApi = retrofit.create(FieldManagerApi::class.java)
        // FieldApi is the only interface created on the backup host.
        backupFieldApi = backupRetrofit?.create(FieldApi::class.java)
        homeApi = retrofit.create(HomeApi::class.java)
        incomeApi = v1Retrofit?.create(IncomeApi::class.java)
        integralApi = retrofit.create(IntegralApi::class.java)
        inviteApi = retrofit.create(InviteApi::class.java)
        // InteractionApi is the only interface created on the v2 host.
        interactionApi = v2Retrofit?.create(InteractionApi::class.java)
        messageApi = retrofit.create(MessageApi::class.java)
        legacyNoticeApi = retrofit.create(LegacyNoticeApi::class.java)
        noticeApi = v1Retrofit?.create(NoticeApi::class.java)
        posterApi = retrofit.create(PosterApi::class.java)
        recruitApi = retrofit.create(RecruitApi::class.java)
        phoneGpsRouteApi = retrofit.create(PhoneGpsRouteApi::class.java)
        phoneGpsExamCatalogApi = retrofit.create(PhoneGpsExamCatalogApi::class.java)
        phoneGpsTrackAccessApi = retrofit.create(PhoneGpsTrackAccessApi::class.java)
        roadConfigApi = retrofit.create(RoadConfigApi::class.java)
        roadPlanApi = retrofit.create(RoadPlanApi::class.java)
        setupApi = retrofit.create(SetupApi::class.java)
        statisticsApi = retrofit.create(StatisticsApi::class.java)
        studentApi = v1Retrofit?.create(StudentApi::class.java)
        boundStudentApi = retrofit.create(BoundStudentApi::class.java)
        studentLoginApi = retrofit.create(StudentLoginApi::class.java)
        schoolApi = v1Retrofit?.create(SchoolApi::class.java)
        teachApi = retrofit.create(TeachApi::class.java)
        userCenterApi = retrofit.create(UserCenterApi::class.java)
        userCenterV1Api = v1Retrofit?.create(UserCenterV1Api::class.java)
        versionApi = retrofit.create(VersionApi::class.java)
    }
}

/*
 * Holds, in one immutable value, everything the main screens show: the loading flags, loaded data,
 * paging positions, selections and user-facing messages for articles, invites, posters, bookings,
 * cash, income, notices, recruiting, students, setup, road projects, versions and the other
 * features. Each feature keeps its own group of fields, usually a loading Boolean, a nullable
 * snapshot or a list for the data, and a message String. That way, a change in one feature leaves
 * the others' fields alone. Because every property is a val with a default, a new state is made
 * with copy(), naming only the fields that change.
 */
package cn.elrozo.coach.ui.main

import android.graphics.Bitmap
import cn.elrozo.coach.data.access.AccessSnapshot
import cn.elrozo.coach.data.article.ArticleDetail
import cn.elrozo.coach.data.article.ArticleMoreItem
import cn.elrozo.coach.data.article.JokeItem
import cn.elrozo.coach.data.book.CoachClassSnapshot
import cn.elrozo.coach.data.cash.CashHistorySnapshot
import cn.elrozo.coach.data.cash.CashOutSnapshot
import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.field.FieldManagerSnapshot
import cn.elrozo.coach.data.home.HomeSnapshot
import cn.elrozo.coach.data.income.IncomeSnapshot
import cn.elrozo.coach.data.integral.IntegralSnapshot
import cn.elrozo.coach.data.invite.CoachInviteSnapshot
import cn.elrozo.coach.data.invite.StudentInviteSnapshot
import cn.elrozo.coach.data.message.MessageSnapshot
import cn.elrozo.coach.data.notice.NoticeDetail
import cn.elrozo.coach.data.notice.NoticeListSnapshot
import cn.elrozo.coach.data.notice.NoticePopup
import cn.elrozo.coach.data.poster.PosterDailyFeed
import cn.elrozo.coach.data.poster.PosterInfo
import cn.elrozo.coach.data.poster.PosterMaterial
import cn.elrozo.coach.data.poster.PosterMaterialDate
import cn.elrozo.coach.data.poster.PosterStudent
import cn.elrozo.coach.data.recruit.RecruitSnapshot
import cn.elrozo.coach.data.road.JudgeItem
import cn.elrozo.coach.data.road.JudgeRule
import cn.elrozo.coach.data.road.RandomLightItem
import cn.elrozo.coach.data.road.RoadProjectItem
import cn.elrozo.coach.data.setup.LightingSetupSnapshot
import cn.elrozo.coach.data.setup.StartVoiceItem
import cn.elrozo.coach.data.statistics.VisitorStatisticsSnapshot
import cn.elrozo.coach.data.student.SignupListItem
import cn.elrozo.coach.data.student.StudentListItem
import cn.elrozo.coach.data.student.StudentLoginStats
import cn.elrozo.coach.data.teach.TeachSnapshot
import cn.elrozo.coach.data.user.SchoolItem
import cn.elrozo.coach.data.user.UserCenterProfile
import cn.elrozo.coach.data.version.VersionPackage
import cn.elrozo.coach.data.version.VersionSnapshot

/**
 * MainUiState() with no arguments is the idle starting state: nothing loading, every snapshot
 * null, every list empty, every message "" and every page counter 0 with its finished flag false.
 * The income, integral record, recruit, visitor statistics, student list and signup list lists
 * each pair a page Int with a finished Boolean. That pair has to be reset together when a list
 * starts again from the beginning. Some values stay null until set, such as recruitLatitude and
 * recruitLongitude, randomLightCity and randomLightField, and the QR Bitmaps. For each of them,
 * null means no value yet, not zero or an empty choice. As a data class it gets an equals() that
 * compares all of these fields, so two states are equal only when every one matches. The Bitmap
 * fields take part in that comparison through Bitmap's own equals.
 */
data class MainUiState(
    val articleLoading: Boolean = false,
    val articleDetail: ArticleDetail? = null,
    val articleMoreItems: List<ArticleMoreItem> = emptyList(),
    val articleMessage: String = "",
    val jokesLoading: Boolean = false,
    val jokes: List<JokeItem> = emptyList(),
    val jokesMessage: String = "",
    val inviteLoading: Boolean = false,
    val coachInvite: CoachInviteSnapshot? = null,
    val studentInvite: StudentInviteSnapshot? = null,
    val coachInviteQr: Bitmap? = null,
    val studentInviteQr: Bitmap? = null,
    val inviteMessage: String = "",
    val posterLoading: Boolean = false,
    val posterStudents: List<PosterStudent> = emptyList(),
    val posterInfo: PosterInfo? = null,
    val posterSubmitting: Boolean = false,
    val posterCreatedId: String = "",
    val posterMessage: String = "",
    val homePosterLoading: Boolean = false,
    val homePosterFeed: PosterDailyFeed? = null,
    val homePosterDate: String = "",
    val homePosterMaterials: List<PosterMaterial> = emptyList(),
    val homePosterQrUrl: String = "",
    val homePosterMessage: String = "",
    val posterMaterialLoading: Boolean = false,
    val posterMaterialDates: List<PosterMaterialDate> = emptyList(),
    val posterMaterialSelectedDate: String = "",
    val posterMaterials: List<PosterMaterial> = emptyList(),
    val posterMaterialMessage: String = "",
    val homeLoading: Boolean = false,
    val homeSnapshot: HomeSnapshot? = null,
    val homeMessage: String = "",
    val homeNoticePopup: NoticePopup? = null,
    val accessLoading: Boolean = false,
    val accessSnapshot: AccessSnapshot? = null,
    val accessMessage: String = "",
    val bookingLoading: Boolean = false,
    val bookingSnapshot: CoachClassSnapshot? = null,
    val bookingCoachId: String = "",
    val bookingDay: String = "",
    val bookingMessage: String = "",
    val bookingActionLoading: Boolean = false,
    val cashLoading: Boolean = false,
    val cashOutSnapshot: CashOutSnapshot? = null,
    val cashHistorySnapshot: CashHistorySnapshot? = null,
    val cashMessage: String = "",
    val cashSubmitting: Boolean = false,
    val incomeLoading: Boolean = false,
    val incomeSnapshot: IncomeSnapshot? = null,
    val incomePage: Int = 0,
    val incomeFinished: Boolean = false,
    val incomeMessage: String = "",
    val integralLoading: Boolean = false,
    val integralSnapshot: IntegralSnapshot? = null,
    val integralRecordPage: Int = 0,
    val integralRecordsFinished: Boolean = false,
    val integralMessage: String = "",
    val messageLoading: Boolean = false,
    val messageSnapshot: MessageSnapshot? = null,
    val messageMessage: String = "",
    val noticeLoading: Boolean = false,
    val noticeListSnapshot: NoticeListSnapshot? = null,
    val noticeDetail: NoticeDetail? = null,
    val noticeMessage: String = "",
    val recruitLoading: Boolean = false,
    val recruitSnapshot: RecruitSnapshot? = null,
    val recruitPage: Int = 0,
    val recruitFinished: Boolean = false,
    val recruitLatitude: Double? = null,
    val recruitLongitude: Double? = null,
    val recruitMessage: String = "",
    val recruitPhoneLoading: Boolean = false,
    val recruitPhone: String = "",
    val recruitPhoneMessage: String = "",
    val visitorStatisticsLoading: Boolean = false,
    val visitorStatisticsSnapshot: VisitorStatisticsSnapshot? = null,
    val visitorStatisticsPage: Int = 0,
    val visitorStatisticsFinished: Boolean = false,
    val visitorStatisticsMessage: String = "",
    val studentListLoading: Boolean = false,
    val studentListItems: List<StudentListItem> = emptyList(),
    val studentListPage: Int = 0,
    val studentListFinished: Boolean = false,
    val studentListMessage: String = "",
    val signupListLoading: Boolean = false,
    val signupListItems: List<SignupListItem> = emptyList(),
    val signupListPage: Int = 0,
    val signupListFinished: Boolean = false,
    val signupListMessage: String = "",
    val studentDetailLoading: Boolean = false,
    val studentLoginStats: StudentLoginStats? = null,
    val studentDetailMessage: String = "",
    val teachLoading: Boolean = false,
    val teachSnapshot: TeachSnapshot? = null,
    val teachMessage: String = "",
    val userCenterLoading: Boolean = false,
    val userProfile: UserCenterProfile? = null,
    val lessonQrUrl: String = "",
    val userCenterMessage: String = "",
    val userHashLoading: Boolean = false,
    val userHash: String = "",
    val userHashMessage: String = "",
    val userProfileSaving: Boolean = false,
    val userProfileMessage: String = "",
    val userRegionLoading: Boolean = false,
    val userRegionProvinces: List<AddressItem> = emptyList(),
    val userRegionCities: List<AddressItem> = emptyList(),
    val userRegionSchools: List<SchoolItem> = emptyList(),
    val userRegionMessage: String = "",
    val setupLoading: Boolean = false,
    val startVoices: List<StartVoiceItem> = emptyList(),
    val lightingSetup: LightingSetupSnapshot? = null,
    val judgeItems: List<JudgeItem> = emptyList(),
    val judgeRules: List<JudgeRule> = emptyList(),
    val setupMessage: String = "",
    val randomLightsLoading: Boolean = false,
    val randomLights: List<RandomLightItem> = emptyList(),
    val randomLightsMessage: String = "",
    val randomLightRegionLoading: Boolean = false,
    val randomLightCities: List<AddressItem> = emptyList(),
    val randomLightFields: List<AddressItem> = emptyList(),
    val randomLightCity: AddressItem? = null,
    val randomLightField: AddressItem? = null,
    val randomLightRegionMessage: String = "",
    val fieldManagerLoading: Boolean = false,
    val fieldManagerSnapshot: FieldManagerSnapshot? = null,
    val fieldManagerMessage: String = "",
    val fieldManagerApplying: Boolean = false,
    val fieldManagerMine: Boolean = false,
    val roadProjectsLoading: Boolean = false,
    val roadProjects: List<RoadProjectItem> = emptyList(),
    val roadMessage: String = "",
    val lessonShareLoading: Boolean = false,
    val k3PosterImage: String = "",
    val lessonShareMessage: String = "",
    val versionLoading: Boolean = false,
    val versionSnapshot: VersionSnapshot? = null,
    val availableApk: VersionPackage? = null,
    val versionMessage: String = ""
)

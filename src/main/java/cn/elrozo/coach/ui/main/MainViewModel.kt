/*
 * Acts as the single state holder for the coach app's main screens: every public method reads from
 * one or more optional repositories and writes the outcome into one shared MainUiState flow that
 * screens observe through uiState. Nearly every call follows the same path. If its repository is
 * null it records a fixed message or returns. If that area's busy flag is already set it returns.
 * Otherwise it launches a coroutine in viewModelScope, raises the flag and clears the message,
 * runs the repository call inside runCatching, and copies either the result or the error text into
 * the state. Save and delete actions clear their busy flag first and then call the matching load
 * method, passing along the server's message. Paged lists keep their page number and a finished
 * flag in the same state.
 */
package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.access.AccessRepository
import cn.elrozo.coach.data.article.ArticleRepository
import cn.elrozo.coach.data.book.BookRepository
import cn.elrozo.coach.data.cash.CashRepository
import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.field.FieldManagerRepository
import cn.elrozo.coach.data.field.FieldRepository
import cn.elrozo.coach.data.field.RoadAddressSelection
import cn.elrozo.coach.data.home.HomeRepository
import cn.elrozo.coach.data.income.IncomeRepository
import cn.elrozo.coach.data.integral.IntegralRepository
import cn.elrozo.coach.data.interaction.InteractionRepository
import cn.elrozo.coach.data.invite.CoachInviteSnapshot
import cn.elrozo.coach.data.invite.InviteRepository
import cn.elrozo.coach.data.invite.StudentInviteSnapshot
import cn.elrozo.coach.data.message.MessageRepository
import cn.elrozo.coach.data.notice.NoticeRepository
import cn.elrozo.coach.data.poster.PosterRepository
import cn.elrozo.coach.data.recruit.RecruitRepository
import cn.elrozo.coach.data.road.JudgeRule
import cn.elrozo.coach.data.setup.LightItem
import cn.elrozo.coach.data.setup.StartVoiceItem
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.session.AuthSession
import cn.elrozo.coach.data.setup.SetupRepository
import cn.elrozo.coach.data.statistics.StatisticsRepository
import cn.elrozo.coach.data.student.StudentLoginRepository
import cn.elrozo.coach.data.student.StudentRepository
import cn.elrozo.coach.data.teach.TeachRepository
import cn.elrozo.coach.data.user.SchoolItem
import cn.elrozo.coach.data.user.SchoolRepository
import cn.elrozo.coach.data.user.UserCenterRepository
import cn.elrozo.coach.data.version.VersionRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Every repository is nullable and defaults to null, so the class can be built with only the
 * dependencies one screen needs. Each method checks only the repositories it uses, and a missing
 * one never throws.
 */
class MainViewModel(
    private val articleRepository: ArticleRepository? = null,
    private val homeRepository: HomeRepository? = null,
    private val accessRepository: AccessRepository? = null,
    private val bookRepository: BookRepository? = null,
    private val cashRepository: CashRepository? = null,
    private val fieldRepository: FieldRepository? = null,
    private val fieldManagerRepository: FieldManagerRepository? = null,
    private val incomeRepository: IncomeRepository? = null,
    private val integralRepository: IntegralRepository? = null,
    private val interactionRepository: InteractionRepository? = null,
    private val inviteRepository: InviteRepository? = null,
    private val messageRepository: MessageRepository? = null,
    private val noticeRepository: NoticeRepository? = null,
    private val posterRepository: PosterRepository? = null,
    private val recruitRepository: RecruitRepository? = null,
    private val roadConfigRepository: RoadConfigRepository? = null,
    private val setupRepository: SetupRepository? = null,
    private val statisticsRepository: StatisticsRepository? = null,
    private val studentRepository: StudentRepository? = null,
    private val studentLoginRepository: StudentLoginRepository? = null,
    private val schoolRepository: SchoolRepository? = null,
    private val teachRepository: TeachRepository? = null,
    private val userCenterRepository: UserCenterRepository? = null,
    private val versionRepository: VersionRepository? = null,
) : ViewModel() {

    // All writes go through MutableStateFlow.update, which applies the copy lambda to the latest
    // value and retries if another update lands at the same time, so concurrent coroutines never
    // overwrite each other's fields.
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    // Epoch milliseconds of the last invite fetch. The initial 0 makes the 60-second gate in
    // loadInvite pass, because the gap to the current time is then far larger than the interval.
    internal var inviteLastFetchedAt = 0L
    // Holds the most recent loadTeach coroutine so the next call can cancel it before starting
    // another one.
    private var teachJob: Job? = null

    // Loads the article and then its related list in a single runCatching block, so a failure in
    // either call leaves articleDetail null and puts only an error message on screen.
    fun loadArticle(articleId: String) {
        val repository = articleRepository
        // A missing repository is reported through articleMessage instead of throwing, so screens
        // built without this dependency still render.
        if (repository == null) {
            _uiState.update {
                it.copy(
                    articleMessage = "缺少文章 API 配置",
                )
            }
            return
        }
        // A blank id returns quietly without touching the state or the message.
        if (articleId.isBlank()) return
        // viewModelScope dispatches on Dispatchers.Main.immediate. When called from the main
        // thread, the update that raises articleLoading inside launch runs before launch returns,
        // so a second call in the same frame already sees the flag.
        if (_uiState.value.articleLoading) return
        viewModelScope.launch {
            // Clears the previous article before the request so a slow load never shows the old
            // detail next to a new related list.
            _uiState.update {
                it.copy(
                    articleLoading = true,
                    articleDetail = null,
                    articleMoreItems = emptyList(),
                    articleMessage = "",
                )
            }
            runCatching {
                val detail = repository.loadArticleDetail(articleId)
                // The related list depends on detail.categoryId, so this call has to wait for the
                // detail and cannot run in parallel with it. It always asks for the first page
                // with tsStatus 0.
                val more = repository.loadArticleMore(detail.categoryId, tsStatus = 0, page = 1)
                // The article itself is left out of its related list.
                detail to more.items.filter { it.id != detail.id }
            }.onSuccess { (detail, more) ->
                _uiState.update {
                    it.copy(
                        articleLoading = false,
                        articleDetail = detail,
                        articleMoreItems = more,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // Because detail and related items were cleared at the start, a failure leaves
                    // the article area empty, with only the error text.
                    it.copy(
                        articleLoading = false,
                        articleMessage = error.message ?: "文章加载失败",
                    )
                }
            }
        }
    }

    // Uses the same articleLoading, articleDetail and articleMessage fields as loadArticle, so
    // either call blocks the other while it runs. This variant never fills articleMoreItems, which
    // therefore stays empty after it succeeds.
    fun loadV1Article(articleId: String) {
        if (articleRepository == null) {
            _uiState.update { it.copy(articleMessage = "缺少文章 API 配置") }
            return
        }
        if (articleId.isBlank()) return
        if (_uiState.value.articleLoading) return
        viewModelScope.launch {
            _uiState.update {
                // Earlier detail, related list and error are cleared first so nothing of the
                // previous article stays on screen.
                it.copy(articleLoading = true, articleDetail = null, articleMoreItems = emptyList(), articleMessage = "")
            }
            // Only the detail is requested here. There is no related-list call and no filtering
            // step.
            val result = runCatching { articleRepository.loadV1ArticleDetail(articleId) }
            result.onSuccess { detail ->
                _uiState.update { it.copy(articleLoading = false, articleDetail = detail) }
            }
            // On failure articleDetail stays null from the clearing step, so the screen shows only
            // the message.
            result.onFailure { e ->
                _uiState.update { s ->
                    s.copy(articleLoading = false, articleMessage = e.message ?: "文章加载失败")
                }
            }
        }
    }

    // Unlike the article loads, the current jokes list is not cleared when loading starts, so the
    // old rows stay visible during a reload and after a failed one.
    fun loadJokes() {
        if (articleRepository == null) {
            _uiState.update { it.copy(jokesMessage = "缺少文章 API 配置") }
            return
        }
        // Repeat calls while jokesLoading is set are dropped rather than queued.
        if (_uiState.value.jokesLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(jokesLoading = true, jokesMessage = "") }
            val result = runCatching { articleRepository.loadJokes() }
            result.onSuccess { rows ->
                _uiState.update { it.copy(jokesLoading = false, jokes = rows, jokesMessage = "") }
            }
            result.onFailure { e ->
                _uiState.update { s ->
                    s.copy(jokesLoading = false, jokesMessage = e.message ?: "招生段子加载失败")
                }
            }
        }
    }

    // Fetches the invite data for one role: true selects the student invite and false the coach
    // invite. The call is gated by the 60-second refresh window, fills an empty role from the
    // local cache straight away, and then continues in loadInviteState on a coroutine.
    fun loadInvite(student: Boolean) {
        if (inviteRepository == null) {
            _uiState.update { it.copy(inviteMessage = "缺少邀请 API 配置") }
            return
        }
        // This guard comes before the time gate, so a call made during a fetch neither queues nor
        // changes inviteLastFetchedAt.
        if (_uiState.value.inviteLoading) return
        val now = System.currentTimeMillis()
        // Worked example: last fetch at 1 000 000 and now at 1 030 000 gives delta 30 000, which
        // falls inside 0..60 000, so the call returns. At 1 070 000 delta is 70 000 and the call
        // proceeds. If the clock moved back, delta is negative, falls outside the range, and the
        // call also proceeds.
        val delta = now - inviteLastFetchedAt
        // 距上次拉取不超过 60 秒时不再重复请求
        if (delta in 0..INVITE_REFRESH_INTERVAL_MS) return
        // The cache is read on the calling thread before any coroutine starts. It is read even
        // when the role already has data, because it is also passed on to loadInviteState.
        val cached = inviteRepository.readCachedInvite(student)
        // needCached is true only when this role has no snapshot yet, so cached data never
        // replaces invite data that is already on screen.
        val needCached = if (student) {
            _uiState.value.studentInvite == null
        } else {
            _uiState.value.coachInvite == null
        }
        // 当前尚无邀请数据时先展示本地缓存
        if (needCached && cached != null) {
            // Builds the role's snapshot from the cached SMS text and QR URL, and pairs it with
            // any QR bitmap cached for that same URL. The bitmap may be null if it was never
            // stored.
            _uiState.update { s ->
                val base = s.copy(inviteLoading = false, inviteMessage = "")
                // Both branches start from base, so loading and message are cleared whichever role
                // is filled.
                if (student) {
                    base.copy(
                        studentInvite = StudentInviteSnapshot(
                            smsText = cached.smsText,
                            qrCodeUrl = cached.qrCodeUrl,
                        ),
                        studentInviteQr = inviteRepository.readCachedQrBitmap(true, cached.qrCodeUrl),
                    )
                } else {
                    base.copy(
                        coachInvite = CoachInviteSnapshot(
                            smsText = cached.smsText,
                            qrCodeUrl = cached.qrCodeUrl,
                        ),
                        coachInviteQr = inviteRepository.readCachedQrBitmap(false, cached.qrCodeUrl),
                    )
                }
            }
        }
        // Runs whether or not the cache was applied, so loading is false and the message is empty
        // before the coroutine starts.
        _uiState.update { it.copy(inviteLoading = false, inviteMessage = "") }
        viewModelScope.launch {
            // hadInvite is true when the role already had a snapshot before this call, which is
            // the same case in which the cache was not applied above.
            val hadInvite = !needCached
            loadInviteState(student, inviteRepository, hadInvite, cached)
        }
    }

    // 读取缓存或准备邀请二维码位图，并写入当前角色对应的状态。
    internal suspend fun prepareInviteQr(
        repo: InviteRepository,
        studentRole: Boolean,
        invite: Any?,
    ) {
        // Only the two snapshot types carry a QR payload. Any other value, including null, returns
        // without changing the state.
        val rawPayload = when (invite) {
            is StudentInviteSnapshot -> invite.qrCodeUrl
            is CoachInviteSnapshot -> invite.qrCodeUrl
            else -> return
        }
        // A blank payload means there is nothing to render, so neither the cache nor the network
        // is touched.
        if (rawPayload.isBlank()) return
        // Looks up the cache first for this role and payload. Only on a miss does it go to the
        // student fetch or the local coach generation below.
        val decoded = repo.readCachedQrBitmap(studentRole, rawPayload)
            ?: if (studentRole) {
                // The student QR bitmap comes from the repository. Unlike the coach branch,
                // nothing here writes it back to the cache.
                repo.fetchStudentQrBitmap(rawPayload)
            } else {
                // 教练成员邀请二维码在 Default 调度器上生成，成功后尝试写入缓存，写入失败时忽略。
                withContext(Dispatchers.Default) { prepareInviteQrBitmap(rawPayload) }
                    ?.also { bitmap ->
                        try {
                            // A failure to persist is swallowed on purpose, so a bitmap that was
                            // already generated still reaches the state even when it could not be
                            // cached.
                            repo.persistQrBitmap(false, bitmap)
                        } catch (ignored: Exception) {
                        }
                    }
            }
        // A null result keeps the bitmap already in state for that role, so a failed lookup never
        // blanks a QR code that is being shown.
        _uiState.update { state ->
            if (studentRole) {
                state.copy(studentInviteQr = decoded ?: state.studentInviteQr)
            } else {
                state.copy(coachInviteQr = decoded ?: state.coachInviteQr)
            }
        }
    }

    // Checks the server for a native update package and decides whether it is newer than the
    // build's fixed version string.
    fun loadVersion() {
        val repository = versionRepository
        if (repository == null) {
            _uiState.update { state ->
                state.copy(
                    versionMessage = "缺少版本检查 API 配置",
                )
            }
            return
        }
        // versionLoading is raised inside the coroutine and cleared on both paths, so only one
        // check runs at a time.
        if (_uiState.value.versionLoading) return
        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    versionLoading = true,
                    versionMessage = "",
                )
            }
            runCatching {
                repository.loadVersion()
            }.onSuccess { snapshot ->
                val releaseApk = snapshot.apk?.takeIf { apk ->
                    apk.path.substringBefore('?').endsWith(".apk", ignoreCase = true) &&
                        isNewerVersion("1.6.160", apk.version)
                }
                // releaseApk keeps the server's apk only when its path, with any query string
                // removed, ends in .apk in any letter case, and when isNewerVersion says its
                // version is above the fixed version string. Example: the path "app.APK?t=1" is
                // cut to "app.APK", which passes the suffix check, and version 1.6.161 is newer
                // than 1.6.160, so the package is offered. Version 1.6.160 itself is not offered.
                _uiState.update { state ->
                    state.copy(
                        versionLoading = false,
                        versionSnapshot = snapshot,
                        availableApk = releaseApk,
                        versionMessage = when {
                            // The message cases are checked in order: a newer package first, then
                            // no package at all. The last case covers both a package that is not
                            // newer and one whose path does not end in .apk.
                            releaseApk != null -> "发现新版本 V${releaseApk.version}"
                            snapshot.apk == null -> "当前服务端未发布原生 APK 更新包"
                            else -> "已经是最新版本"
                        },
                    )
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        versionLoading = false,
                        versionMessage = error.message ?: "版本检查失败",
                    )
                }
            }
        }
    }

    // Loads the list of poster-material dates and then the materials for one date. A null date
    // falls back to the newest date, and the dates, the chosen date and the items are all written
    // together.
    fun loadPosterMaterials(date: String?) {
        val repository = posterRepository
        if (repository == null) {
            _uiState.update {
                it.copy(
                    posterMaterialMessage = "缺少海报 API 配置",
                )
            }
            return
        }
        // 已在加载中时不重复请求
        if (_uiState.value.posterMaterialLoading) {
            return
        }
        viewModelScope.launch {
            // Only the materials are cleared here. The date list and the selected date stay until
            // the new request succeeds.
            _uiState.update {
                it.copy(
                    posterMaterialLoading = true,
                    posterMaterials = emptyList(),
                    posterMaterialMessage = "",
                )
            }
            // A null date picks the newest published date.
            runCatching {
                // The date list is always fetched, even when a date is given, because it is
                // written to state with the result.
                val dates = repository.loadMaterialDates()
                val selected = date ?: dates.firstOrNull()?.date.orEmpty()
                // When the chosen date is blank (no dates came back, or an empty date was passed),
                // the materials request is skipped and the list is empty. Example: the date is
                // null and the dates list is empty, so selected is blank, materials is empty, and
                // the empty-materials message is shown.
                Triple(dates, selected, if (selected.isBlank()) emptyList() else repository.loadMaterials(selected).items)
            }
                .onSuccess { (dates, selected, materials) ->
                    _uiState.update {
                        // On success all three values are replaced together. The empty-materials
                        // message is set from this success path, not from a failure.
                        it.copy(
                            posterMaterialDates = dates,
                            posterMaterialSelectedDate = selected,
                            posterMaterials = materials,

                            posterMaterialLoading = false,
                            posterMaterialMessage = if (materials.isEmpty()) "暂无招生海报素材" else "",
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            posterMaterialLoading = false,
                            posterMaterialMessage = error.message ?: "招生海报加载失败",
                        )
                    }
                }
        }
    }

    // The previous homeSnapshot is not cleared, so the old home data stays visible during a reload
    // and after a failed one.
    fun loadHome() {
        val repository = homeRepository
        if (repository == null) {
            _uiState.update {
                it.copy(
                    homeMessage = "缺少 COACH_API_BASE_URL 配置",
                )
            }
            return
        }
        if (_uiState.value.homeLoading) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    homeLoading = true,
                    homeMessage = "",
                )
            }
            // Only the message changes on failure. homeSnapshot keeps its last good value.
            runCatching { repository.loadHome() }
                .onSuccess { snapshot ->
                    _uiState.update {
                        it.copy(
                            homeSnapshot = snapshot,
                            homeLoading = false,
                            homeMessage = "",
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            homeLoading = false,
                            homeMessage = error.message ?: "首页数据加载失败",
                        )
                    }
                }
        }
    }

    /**
     * The home tab's daily posters; a failure keeps the feed already shown next to its message.
     */
    fun loadHomePosters() {
        // With no poster repository the call simply returns and writes no message, unlike
        // loadPosterMaterials.
        val repository = posterRepository ?: return
        if (_uiState.value.homePosterLoading) return
        viewModelScope.launch {
            // Only the loading flag and the message reset at the start. homePosterFeed is replaced
            // only when the new feed arrives.
            _uiState.update { it.copy(homePosterLoading = true, homePosterMessage = "") }
            runCatching { repository.loadDailyFeed() }
                .onSuccess { feed -> _uiState.update { it.copy(homePosterLoading = false, homePosterFeed = feed) } }
                .onFailure { error ->
                    _uiState.update { it.copy(homePosterLoading = false, homePosterMessage = error.message ?: "每日海报加载失败") }
                }
        }
    }

    // There is no loading guard, so every call launches another fetch. The work is done by the
    // suspend overload that takes the repository, and a missing repository returns without any
    // message.
    fun loadHomeNoticePopup() {
        val nr = noticeRepository ?: return
        viewModelScope.launch {
            loadHomeNoticePopup(nr)
        }
    }

    // Fills userProfile from the session straight away, then loads the lesson QR URL and the
    // address details one after the other and merges both into the state in a single update.
    fun loadUserCenter(session: AuthSession?) {
        val repo = userCenterRepository
        if (repo == null) {
            _uiState.update { it.copy(userCenterMessage = "缺少 COACH_API_BASE_URL 配置") }
            return
        }
        // A null session returns without clearing anything, so a profile already in state stays
        // there.
        if (session == null) return
        // profileFrom runs on every call, before the loading guard, so even a call made during a
        // load refreshes the profile from the session, and the running load's merge later applies
        // on top of it.
        _uiState.update { it.copy(userProfile = repo.profileFrom(session)) }
        if (_uiState.value.userCenterLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(userCenterLoading = true, userCenterMessage = "") }
            // Each call has its own runCatching, so a failed QR request does not stop the address
            // request.
            val qrResult = runCatching { repo.loadLessonQrUrl() }
            val addressResult = runCatching { repo.loadAddressName() }
            _uiState.update { state ->
                val snapshot = addressResult.getOrNull()
                // Blank address fields fall back to what the profile already has.
                val profile = state.userProfile?.let { current ->
                    if (snapshot == null) {
                        // A failed address lookup, or a null current profile, leaves the profile
                        // as it was.
                        current
                    } else {
                        // addressName has no fallback: the snapshot's displayName is always taken,
                        // even when it is blank.
                        current.copy(
                            schoolName = snapshot.schoolName.ifBlank { current.schoolName },
                            addressName = snapshot.displayName,
                            provinceId = snapshot.provinceId.ifBlank { current.provinceId },
                            cityId = snapshot.cityId.ifBlank { current.cityId },
                            schoolId = snapshot.schoolId.ifBlank { current.schoolId },
                        )
                    }
                }
                // A failed QR request leaves both URLs as empty strings. The message shows the QR
                // error first and the address error only when the QR request succeeded, so when
                // both succeed it is empty.
                state.copy(
                    userCenterLoading = false,
                    userProfile = profile,
                    lessonQrUrl = qrResult.getOrNull().orEmpty(),
                    // The coach's QR image is also the code home posters put on their picture.
                    homePosterQrUrl = qrResult.getOrNull().orEmpty(),
                    userCenterMessage = qrResult.exceptionOrNull()?.message
                        ?: addressResult.exceptionOrNull()?.message.orEmpty(),
                )
            }
        }
    }

    // Asks the user repository for a hash with the fixed argument 2 and stores only the hash field
    // of the reply.
    fun loadUserHash() {
        val repo = userCenterRepository
        if (repo == null) {
            _uiState.update { it.copy(userHashMessage = "缺少用户 API 配置") }
            return
        }
        if (_uiState.value.userHashLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(userHashLoading = true, userHashMessage = "") }
            // On failure userHash keeps its previous value and only userHashMessage changes.
            runCatching { repo.createUserHash(2) }
                .onSuccess { snapshot ->
                    _uiState.update { it.copy(userHashLoading = false, userHash = snapshot.hash) }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            userHashLoading = false,
                            userHashMessage = error.message ?: "用户加密信息加载失败",
                        )
                    }
                }
        }
    }

    // Loads the province, city and school lists, preselecting the user's own
    // province and city when they are present in the lists.
    fun loadUserRegions() {
        val repository = fieldRepository
        val schoolRepo = schoolRepository
        // One guard covers both a missing repository and a load already running, but the message
        // is written only for the missing repository, so a busy call returns silently.
        if (repository == null || schoolRepo == null || _uiState.value.userRegionLoading) {
            if (repository == null || schoolRepo == null) {
                _uiState.update { it.copy(userRegionMessage = "缺少 COACH_API_V1_BASE_URL 配置") }
            }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    userRegionLoading = true,
                    userRegionMessage = ""
                )
            }
            runCatching {
                val initial = repository.loadInitialAddress(km = 3)
                val profile = _uiState.value.userProfile
                val profileProvinceId = profile?.provinceId.orEmpty()
                // Picks the profile's province when it is in the list, otherwise the first
                // province. Example: provinces [p1, p2] with profile province p2 gives p2, an
                // unknown or empty id gives p1, and an empty list gives an empty string.
                val selectedProvinceId = initial.provinces
                    .firstOrNull { it.id == profileProvinceId }
                    ?.id
                    ?: initial.provinces.firstOrNull()?.id.orEmpty()
                // The initial address call already holds the cities of the first province, so a
                // second request is made only for another province. Example: p1 reuses
                // initial.cities, while p2 triggers loadCities(p2).
                val cities = if (selectedProvinceId.isBlank() || selectedProvinceId == initial.provinces.firstOrNull()?.id) {
                    initial.cities
                } else {
                    repository.loadCities(selectedProvinceId, km = 3)
                }
                val profileCityId = profile?.cityId.orEmpty()
                // The city is picked the same way as the province: the profile's city if it is
                // present, otherwise the first city, otherwise an empty string.
                val selectedCityId = cities
                    .firstOrNull { it.id == profileCityId }
                    ?.id
                    ?: cities.firstOrNull()?.id.orEmpty()
                // A blank city id skips the school request and leaves the school list empty.
                val schools = if (selectedCityId.isBlank()) {
                    emptyList()
                } else {
                    schoolRepo.loadSchools(selectedCityId)
                }
                // The chosen province and city ids only decide which lists to load. They are not
                // written to the state, so only the three lists reach the screen.
                Triple(initial.provinces, cities, schools)
            }.onSuccess { (provinces, cities, schools) ->
                _uiState.update {
                    // All three lists are replaced together, so they always match one province and
                    // city choice.
                    it.copy(
                        userRegionLoading = false,
                        userRegionProvinces = provinces,
                        userRegionCities = cities,
                        userRegionSchools = schools,
                        userRegionMessage = ""
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        userRegionLoading = false,
                        userRegionMessage = error.message ?: "地区列表加载失败"
                    )
                }
            }
        }
    }

    // Deletes one start voice and then reloads that field's list. A missing repository, a blank id
    // or a busy setup returns without any message.
    fun deleteStartVoice(fieldId: String, itemId: String) {
        val repo = setupRepository ?: return
        // setupLoading is shared by every start-voice, lighting and judge-rule action, so only one
        // of them can run at any moment.
        if (itemId.isBlank() || _uiState.value.setupLoading) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(setupLoading = true, setupMessage = "")
            }
            runCatching { repo.deleteStartVoice(mapOf("id" to itemId)) }
                .onSuccess { result ->
                    _uiState.update {
                        it.copy(
                            setupLoading = false,
                            setupMessage = result.message,
                        )
                    }
                    // This reload comes after setupLoading was cleared in the update above;
                    // otherwise the reload's own guard would return at once. The delete's message
                    // is passed along so it stays visible during and after the reload.
                    loadStartVoices(fieldId, result.message)
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            setupLoading = false,
                            setupMessage = error.message ?: "起步语音删除失败",
                        )
                    }
                }
        }
    }

    // The same field-selection message is shown both for a missing repository and for a blank
    // field id.
    fun loadLightingSetup(fieldId: String, message: String = "") {
        val repo = setupRepository
        if (repo == null || fieldId.isBlank()) {
            _uiState.update { it.copy(setupMessage = "请先选择科三考场") }
            return
        }
        // A call made while any setup action runs is dropped, which is why save and delete clear
        // the flag before asking for a reload.
        if (_uiState.value.setupLoading) return
        viewModelScope.launch {
            // The message parameter replaces setupMessage here, so a fresh load clears the old
            // text and a reload shows the result of the action that triggered it.
            _uiState.update {
                it.copy(
                    setupLoading = true,
                    setupMessage = message,
                )
            }
            runCatching { repo.loadLightingSetup(fieldId) }
                .onSuccess { snapshot ->
                    _uiState.update {
                        // setupMessage is left as set above: a fresh load shows none, a reload
                        // after a save or delete shows that action's message.
                        it.copy(
                            setupLoading = false,
                            lightingSetup = snapshot,
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            setupLoading = false,
                            setupMessage = error.message ?: "灯光指令加载失败",
                        )
                    }
                }
        }
    }

    // Resolves a province, city and field from the saved selection for the random-lighting screen,
    // falls back to the first province and first city, then loads that field's lights.
    fun initRandomLightRegion(selection: RoadAddressSelection) {
        val repository = fieldRepository
        if (repository == null) {
            _uiState.update { it.copy(randomLightRegionMessage = "缺少考场 API 配置") }
            return
        }
        if (_uiState.value.randomLightRegionLoading) {
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    randomLightRegionLoading = true,
                    randomLightRegionMessage = "",
                )
            }
            val region = runCatching {
                val snapshot = repository.loadInitialAddress(km = 3)
                val defaultProvince = snapshot.provinces.firstOrNull()
                // Example: with provinces [p1, p2], selection p2 gives p2, and an unknown id gives
                // p1. An empty province list gives null, which leads to the initial city list
                // below.
                val province = snapshot.provinces.firstOrNull { it.id == selection.provinceId } ?: defaultProvince
                // The initial snapshot already carries the cities of the default province.
                val cities = if (province == null || province.id == defaultProvince?.id) {
                    snapshot.cities
                } else {
                    repository.loadCities(province.id, km = 3)
                }
                // The city falls back to the first in the list when the selected id is absent.
                // Example: cities [c1, c2] with the selection c9 gives c1.
                val city = cities.firstOrNull { it.id == selection.cityId } ?: cities.firstOrNull()
                // Fields are requested only when a city was found. With no city the field list is
                // empty.
                val fields = if (city == null) {
                    emptyList()
                } else {
                    repository.loadFields(city.id, km = 3)
                }
                // The field has no fallback: it is null unless the exact selected id is among the
                // loaded fields.
                val field = fields.firstOrNull { it.id == selection.fieldId }
                RandomLightRegionSnapshot(cities, city, fields, field)
            }
            region.onSuccess { snapshot ->
                _uiState.update {
                    // The lights are cleared with each successful region load, so lights from an
                    // earlier field never stay next to a new region.
                    it.copy(
                        randomLights = emptyList(),
                        randomLightRegionLoading = false,
                        randomLightCities = snapshot.cities,
                        randomLightFields = snapshot.fields,
                        randomLightCity = snapshot.city,
                        randomLightField = snapshot.field,
                        randomLightRegionMessage = "",
                    )
                }
                // Lights load only when a field matched and its id is not blank. Otherwise the
                // lights stay empty until a field is picked.
                snapshot.field?.id?.takeIf { it.isNotBlank() }?.let { fieldId -> loadRandomLights(fieldId) }
            }
            region.onFailure { error ->
                val message = error.message ?: "城市考场加载失败"
                _uiState.update {
                    it.copy(
                        randomLightRegionLoading = false,
                        randomLightRegionMessage = message,
                    )
                }
            }
        }
    }

    // Switching city writes the new city and clears the field and lights before the request, so
    // the screen shows the choice straight away. A blank id or a load in progress is ignored
    // without any message.
    fun selectRandomLightCity(city: AddressItem) {
        val repository = fieldRepository
        if (repository == null || city.id.isBlank() || _uiState.value.randomLightRegionLoading) {
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    randomLights = emptyList(),
                    randomLightRegionLoading = true,
                    randomLightFields = emptyList(),
                    randomLightCity = city,
                    randomLightField = null,
                    randomLightRegionMessage = "",
                )
            }
            val fields = runCatching { repository.loadFields(city.id, km = 3) }
            // A failed field request keeps the newly chosen city with an empty field list and
            // shows the error.
            if (fields.isFailure) {
                val message = fields.exceptionOrNull()?.message ?: "考场列表加载失败"
                _uiState.update { it.copy(randomLightRegionLoading = false, randomLightRegionMessage = message) }
                return@launch
            }
            // No field is chosen automatically, so the lights stay empty until
            // selectRandomLightField is called.
            _uiState.update {
                it.copy(
                    randomLightRegionLoading = false,
                    randomLightFields = fields.getOrThrow(),
                )
            }
        }
    }

    // Writes the chosen field synchronously and then asks for its lights. A missing repository is
    // reported by loadRandomLights, not here.
    fun selectRandomLightField(field: AddressItem) {
        if (field.id.isBlank()) return
        _uiState.update {
            it.copy(
                randomLights = emptyList(),
                randomLightField = field,
                randomLightRegionMessage = "",
            )
        }
        loadRandomLights(field.id)
    }

    // Loads the subject-three interaction poster for a field. The phone number sent with the
    // request comes from the profile currently in state.
    fun loadK3LessonShare(fieldId: String) {
        val repository = interactionRepository
        if (repository == null || fieldId.isBlank()) {
            _uiState.update {
                it.copy(lessonShareMessage = "请先选择科三考场")
            }
            return
        }
        if (_uiState.value.lessonShareLoading) return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    lessonShareLoading = true,
                    lessonShareMessage = ""
                )
            }
            // The phone is read when the coroutine starts. Without a loaded profile an empty
            // string is sent.
            val phone = _uiState.value.userProfile?.phone.orEmpty()
            runCatching {
                repository.loadK3PosterImage(
                    fieldId = fieldId,
                    phone = phone
                )
            }.onSuccess { posterImage ->
                _uiState.update {
                    // A failure keeps any poster image from an earlier load. Only the message and
                    // the flag change.
                    it.copy(
                        lessonShareLoading = false,
                        k3PosterImage = posterImage
                    )
                }
            }.onFailure { error ->
                val message = error.message ?: "科三互动海报加载失败"
                _uiState.update {
                    it.copy(
                        lessonShareLoading = false,
                        lessonShareMessage = message
                    )
                }
            }
        }
    }

    // Saves one judge rule as a form and then reloads that field's judge setup. The keys are
    // passed exactly as written below.
    fun saveJudgeRule(fieldId: String, rule: JudgeRule) {
        val judgeRepository = roadConfigRepository
        // A missing repository, a blank field or a busy setup all return without any message.
        if (judgeRepository == null || fieldId.isBlank() || _uiState.value.setupLoading) return

        viewModelScope.launch {
            _uiState.update { it.copy(setupLoading = true, setupMessage = "") }
            runCatching {
                // The rule's value is parsed to a Double, and anything that does not parse becomes
                // 0.0. Example: "1.5" is sent as 1.5, while "abc" and "" are both sent as 0.0.
                val form = mapOf<String, Any>(

                    "id" to rule.id,
                    "field_id" to fieldId,
                    "item_id" to rule.itemId,
                    "itme_name" to rule.itemName,
                    "type_id" to rule.typeId,
                    "val" to (rule.value.toDoubleOrNull() ?: 0.0),
                    "erro_msg" to rule.errorMessage
                )
                judgeRepository.saveLkyItem(form)
            }.onSuccess { result ->
                _uiState.update {
                    it.copy(
                        setupLoading = false,
                        setupMessage = result.message
                    )
                }
                // The reload runs after setupLoading was cleared, and it keeps the save's message
                // visible.
                loadJudgeSetup(fieldId, result.message)
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        setupLoading = false,
                        setupMessage = error.message ?: "评判规则保存失败"
                    )
                }
            }
        }
    }

    // Deletes one rule by id and reloads the judge setup. A blank rule id or a busy setup returns
    // silently.
    fun deleteJudgeRule(fieldId: String, ruleId: String) {
        val repository = roadConfigRepository ?: return
        if (ruleId.isBlank() || _uiState.value.setupLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(setupLoading = true, setupMessage = "") }
            runCatching {
                repository.deleteLkyItem(mapOf("id" to ruleId))
            }.onSuccess { result ->
                _uiState.update {
                    it.copy(
                        setupLoading = false,
                        setupMessage = result.message,
                    )
                }
                // As with a save, the delete's message is passed into the reload so it survives
                // the reload.
                loadJudgeSetup(fieldId, result.message)
            }.onFailure { exception ->
                _uiState.update {
                    it.copy(
                        setupLoading = false,
                        setupMessage = exception.message ?: "评判规则删除失败",
                    )
                }
            }
        }
    }

    // Loads the cities for a province picked by the user and the schools of the first city. Both
    // lists are cleared first so the old province's entries disappear at once.
    fun loadUserRegionCities(provinceId: String) {
        val repository = fieldRepository ?: return
        val schoolRepo = schoolRepository ?: return
        if (_uiState.value.userRegionLoading) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    userRegionLoading = true,
                    userRegionMessage = "",
                    userRegionCities = emptyList(),
                    userRegionSchools = emptyList(),
                )
            }
            runCatching {
                // Example: cities [c1, c2] loads only c1's schools, and an empty city list leaves
                // the schools empty without a second request.
                val cities = repository.loadCities(provinceId, 3)
                // Schools are loaded for the first city only
                val schools = cities.firstOrNull()?.id
                    ?.let { schoolRepo.loadSchools(it) }
                    ?: emptyList()
                // The pair is written together in one update, so the cities and schools always
                // belong to the same province.
                cities to schools
            }.onSuccess { (cities, schools) ->
                _uiState.update {
                    it.copy(
                        userRegionLoading = false,
                        userRegionCities = cities,
                        userRegionSchools = schools,
                    )
                }
            }.onFailure { exception ->
                _uiState.update {
                    it.copy(
                        userRegionLoading = false,
                        userRegionMessage = exception.message ?: "城市列表加载失败",
                    )
                }
            }
        }
    }

    // Loads the schools for one city. A missing repository or a running region load returns
    // silently. The id is not checked for blank and is passed as it is.
    fun loadUserRegionSchools(cityId: String) {
        val repository = schoolRepository
        if (repository == null || _uiState.value.userRegionLoading) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    userRegionLoading = true,
                    userRegionSchools = emptyList(),
                    userRegionMessage = "",
                )
            }
            runCatching {
                repository.loadSchools(cityId)
            }.onSuccess { schools ->
                _uiState.update { it.copy(userRegionLoading = false, userRegionSchools = schools) }
            }.onFailure { e ->
                _uiState.update {
                    it.copy(userRegionLoading = false, userRegionMessage = e.message ?: "驾校列表加载失败")
                }
            }
        }
    }

    // Saves province, city and optional school to the server, then updates the local profile to
    // match without reloading it.
    fun saveUserRegion(province: AddressItem, city: AddressItem, school: SchoolItem?) {
        val repository = userCenterRepository
        if (repository == null || _uiState.value.userProfileSaving) return
        viewModelScope.launch {
            _uiState.update { it.copy(userProfileSaving = true, userProfileMessage = "") }
            runCatching {
                val result = repository.editUserInfo(
                    mapOf(
                        "province_id" to province.id,
                        "city_id" to city.id,
                        "school_id" to (school?.id ?: ""),
                    ),
                )
                // Only status 1 or 200 counts as a successful save
                check(result.status == 1 || result.status == 200) { result.message }
                result
            }.onSuccess {
                // A null profile stays null. The success text shown is a fixed message, not the
                // one from the server.
                _uiState.update { state ->
                    state.copy(
                        userProfile = state.userProfile?.copy(
                            provinceId = province.id,
                            cityId = city.id,
                            schoolId = school?.id ?: "",
                            schoolName = school?.name ?: "",
                            addressName = listOf(province.title, city.title, school?.name ?: "")
                                .filter { it.isNotBlank() }
                                .joinToString("-"),
                        ),
                        userProfileSaving = false,
                        userProfileMessage = "修改成功！",
                    )
                }
            }.onFailure { e ->
                _uiState.update {
                    it.copy(userProfileSaving = false, userProfileMessage = e.message ?: "地区保存失败")
                }
            }
        }
    }

    // Deletes the account on the server and calls onSuccess once the saving flag has been cleared.
    // A missing repository or a save in progress returns silently.
    fun logOffUser(onSuccess: () -> Unit) {
        val repository = userCenterRepository ?: return
        if (_uiState.value.userProfileSaving) {
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(userProfileSaving = true, userProfileMessage = "") }
            runCatching {
                // Only a negative status counts as failure here: 0 and every positive status lead
                // to onSuccess, while the profile saves above require status 1 or 200.
                repository.logOffUser(emptyMap()).also { saved ->
                    if (saved.status < 0) error(saved.message)
                }
            }.onSuccess { saved ->
                _uiState.update { it.copy(userProfileSaving = false) }
                // The callback runs inside the coroutine on viewModelScope's main dispatcher,
                // after the state update.
                onSuccess()
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        userProfileSaving = false,
                        userProfileMessage = error.message ?: "账号注销失败",
                    )
                }
            }
        }
    }

    // Loads the access snapshot. The previous snapshot stays during a reload and after a failed
    // one.
    fun loadAccess() {
        val repository = accessRepository
        if (repository == null) {
            _uiState.update { it.copy(accessMessage = "缺少 COACH_API_V1_BASE_URL 配置") }
            return
        }
        if (_uiState.value.accessLoading) {
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(accessLoading = true, accessMessage = "") }
            runCatching {
                repository.loadAccess()
            }.onSuccess { snapshot ->
                _uiState.update {
                    it.copy(
                        accessLoading = false,
                        accessSnapshot = snapshot,
                        accessMessage = "",
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        accessLoading = false,
                        accessMessage = error.message ?: "权限数据加载失败",
                    )
                }
            }
        }
    }

    // Loads one day's class bookings for the current coach. The day is written to state at the
    // start, so it changes even if the load fails.
    fun loadBooking(day: String) {
        val books = bookRepository
        val students = studentRepository
        if (books == null || students == null) {
            _uiState.update { it.copy(bookingMessage = "缺少 COACH_API_V1_BASE_URL 配置") }
            return
        }
        if (_uiState.value.bookingLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(bookingLoading = true, bookingMessage = "", bookingDay = day) }
            runCatching {
                // Without a known coach id, take it from the first page of the student list.
                val coachId = _uiState.value.bookingCoachId.ifBlank {
                    // The fixed arguments ask the student repository for one entry, only to read
                    // the coachId from the reply. This happens only while bookingCoachId is blank.
                    students.loadStudents("1", 1, 1).coachId
                }
                // A blank coach id throws here, so the class request is never sent without one.
                check(coachId.isNotBlank()) { "无法识别当前教练账号" }
                // On success the coach id is stored, so later loads and updateBookingStatus skip
                // the student request.
                coachId to books.loadCoachClass(coachId, day)
            }.onSuccess { (coachId, data) ->
                _uiState.update { it.copy(bookingLoading = false, bookingCoachId = coachId, bookingSnapshot = data, bookingMessage = "") }
            }.onFailure { throwable ->
                _uiState.update {
                    it.copy(bookingLoading = false, bookingMessage = throwable.message ?: "预约列表加载失败")
                }
            }
        }
    }

    // Binds a student to the coach by phone number. The number is validated locally first and
    // trimmed both for the check and for the request.
    fun bindBookingStudent(phone: String) {
        val users = userCenterRepository ?: return
        // The pattern requires exactly 11 digits: a 1, then a digit from 3 to 9, then nine more.
        // Example: 13000000000 passes, while 12000000000 fails on its second digit, and so does
        // any input of 10 or 12 digits.
        if (!Regex("^1[3-9]\\d{9}$").matches(phone.trim())) {
            _uiState.update { it.copy(bookingMessage = "请输入正确的手机号码") }
            return
        }
        // The busy guard comes after validation, so an invalid number shows its message even while
        // another booking action runs.
        if (_uiState.value.bookingActionLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(bookingActionLoading = true, bookingMessage = "") }
            runCatching {
                val result = users.bindUserPhone(phone.trim())
                // Only status 1 or 200 counts as success. Any other status throws with the server
                // message.
                check(result.status == 1 || result.status == 200) { result.message }
                result
            }.onSuccess { result ->
                _uiState.update {
                    it.copy(
                        bookingActionLoading = false,
                        bookingMessage = result.message.ifBlank { "添加成功" },
                    )
                }
            }.onFailure { throwable ->
                _uiState.update { it.copy(bookingActionLoading = false, bookingMessage = throwable.message ?: "添加学员失败") }
            }
        }
    }

    // Changes one booking's status and reloads the day's bookings. It needs the coach id and day
    // stored by an earlier loadBooking and returns silently without them.
    fun updateBookingStatus(id: String, status: Int) {
        val repo = bookRepository ?: return
        // The state is captured before the launch, so the reload uses the coach id and day as they
        // were when the call was made.
        val snap = _uiState.value
        if (snap.bookingActionLoading || snap.bookingCoachId.isBlank() || snap.bookingDay.isBlank()) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    bookingActionLoading = true,
                    bookingMessage = ""
                )
            }
            runCatching {
                val result = repo.updateBookStatus(id, status)
                if (result.status != 1 && result.status != 200) {
                    throw IllegalStateException(result.message)
                }
                // The reload shares the runCatching with the update. If the status change succeeds
                // but the reload fails, the error message is shown and the old booking list stays.
                result to repo.loadCoachClass(snap.bookingCoachId, snap.bookingDay)
            }.onSuccess { (result, snapshot) ->
                _uiState.update {
                    it.copy(
                        bookingActionLoading = false,
                        bookingMessage = result.message.ifBlank { "约课状态已更新" },
                        bookingSnapshot = snapshot
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        bookingActionLoading = false,
                        bookingMessage = error.message ?: "约课状态更新失败"
                    )
                }
            }
        }
    }

    // cashLoading is shared with loadCashOutHistory, so the two loads cannot run at the same time.
    fun loadCashOut() {
        val repo = cashRepository
        if (repo == null) {
            _uiState.update {
                it.copy(
                    cashMessage = "缺少 COACH_API_V1_BASE_URL 配置"
                )
            }
            return
        }
        if (_uiState.value.cashLoading) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    cashLoading = true,
                    cashMessage = ""
                )
            }
            // On failure the previous cashOutSnapshot stays, and only the message changes.
            runCatching { repo.loadCashOut() }
                .onSuccess { snapshot ->
                    _uiState.update {
                        it.copy(
                            cashLoading = false,
                            cashMessage = "",
                            cashOutSnapshot = snapshot
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            cashLoading = false,
                            cashMessage = error.message ?: "提现信息加载失败"
                        )
                    }
                }
        }
    }

    // Fetches the next income page. It needs a snapshot from an earlier loadIncome, and it stops
    // once incomeFinished is set.
    fun loadMoreIncome() {
        val repository = incomeRepository ?: return
        val snapshot = _uiState.value.incomeSnapshot ?: return
        if (_uiState.value.incomeLoading || _uiState.value.incomeFinished) return
        // Example: incomePage 2 gives nextPage 3. The page is read here, before the launch, and
        // passed on together with the current snapshot.
        val nextPage = _uiState.value.incomePage + 1
        // The loading flag is raised synchronously before the launch, so any later call sees it
        // even off the main thread.
        _uiState.update {
            it.copy(
                incomeLoading = true,
                incomeMessage = "",
            )
        }
        viewModelScope.launch {
            // The rest of the page load is done by the suspend overload, which receives the
            // repository, the page, this ViewModel and the snapshot captured above.
            loadMoreIncome(repository, nextPage, this@MainViewModel, snapshot)
        }
    }

    fun loadIntegral() {
        val repository = integralRepository
        if (repository == null) {
            _uiState.update {
                it.copy(
                    integralMessage = "缺少 COACH_API_BASE_URL 配置",
                )
            }
            return
        }
        if (_uiState.value.integralLoading) return
        // integralLoading is also the guard for the ranking and record loads, so only one integral
        // request runs at a time.
        _uiState.update {
            it.copy(
                integralLoading = true,
                integralMessage = "",
            )
        }
        viewModelScope.launch {
            loadIntegral(repository)
        }
    }

    fun loadIntegralRanking() {
        val repository = integralRepository ?: return
        // Without an integral snapshot the call turns into a full loadIntegral, and the ranking
        // request is skipped.
        val currentSnapshot = _uiState.value.integralSnapshot ?: run {
            loadIntegral()
            return
        }
        if (_uiState.value.integralLoading) return
        _uiState.update {
            it.copy(
                integralLoading = true,
                integralMessage = "",
            )
        }
        viewModelScope.launch {
            loadIntegralRankingState(repository, currentSnapshot)
        }
    }

    fun loadIntegralRecords(reset: Boolean = false) {
        val repository = integralRepository ?: return
        // Records also need the snapshot first. A missing one starts loadIntegral instead.
        val currentSnapshot = _uiState.value.integralSnapshot ?: run {
            loadIntegral()
            return
        }
        if (_uiState.value.integralLoading) return
        // Once the last page is reached, only a reset can load records again.
        if (!reset && _uiState.value.integralRecordsFinished) return
        // Example: reset, or a page still at 0, gives page 1, and page 3 gives page 4. This method
        // does not clear existing records on reset.
        val nextPage = if (reset || _uiState.value.integralRecordPage == 0) 1 else _uiState.value.integralRecordPage + 1
        _uiState.update {
            it.copy(
                integralLoading = true,
                integralRecordsFinished = false,
                integralMessage = "",
            )
        }
        viewModelScope.launch {
            loadIntegralRecordsState(repository, nextPage, currentSnapshot)
        }
    }

    // The message list is replaced only on success. A failure keeps the previous messageSnapshot.
    fun loadMessages() {
        val repository = messageRepository ?: run {
            _uiState.update {
                it.copy(
                    messageMessage = "缺少 COACH_API_BASE_URL 配置",
                )
            }
            return
        }
        if (_uiState.value.messageLoading) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    messageLoading = true,
                    messageMessage = "",
                )
            }
            val result = runCatching { repository.loadMessages() }
            _uiState.update {
                // A single update chooses between the two outcomes, so flag, snapshot and message
                // always change together.
                if (result.isSuccess) {
                    it.copy(
                        messageLoading = false,
                        messageSnapshot = result.getOrNull(),
                        messageMessage = "",
                    )
                } else {
                    it.copy(
                        messageLoading = false,
                        messageMessage = result.exceptionOrNull()?.message ?: "消息列表加载失败",
                    )
                }
            }
        }
    }

    // Loads the next page of the student list, or starts again from page 1 when reset is true.
    fun loadStudentList(reset: Boolean = false) {
        val repository = studentRepository ?: run {
            _uiState.update { it.copy(studentListMessage = "缺少 COACH_API_V1_BASE_URL 配置") }
            return
        }
        val current = _uiState.value
        // A finished list blocks only calls without reset. A running load blocks every call.
        if (current.studentListLoading || (!reset && current.studentListFinished)) return
        // Example: reset, or page 0, gives page 1, and page 2 gives page 3.
        val nextPage = if (reset || current.studentListPage == 0) 1 else current.studentListPage + 1
        // A reset clears items and sets the page back to 0 before the request, so a failed reset
        // leaves an empty list rather than the stale one.
        _uiState.update { state ->
            state.copy(
                studentListLoading = true,
                studentListMessage = "",
                studentListItems = if (reset) emptyList() else state.studentListItems,
                studentListPage = if (reset) 0 else state.studentListPage,
                studentListFinished = false,
            )
        }
        viewModelScope.launch {
            loadStudentList(repository, nextPage, this@MainViewModel)
        }
    }

    fun loadNoticeList() {
        val repository = noticeRepository
        if (repository == null) {
            _uiState.update {
                it.copy(
                    noticeMessage = "缺少 COACH_API_V1_BASE_URL 配置",
                )
            }
            return
        }
        // noticeLoading is shared with loadNoticeDetail, so list and detail loads block each
        // other.
        if (_uiState.value.noticeLoading) return
        _uiState.update {
            it.copy(
                noticeLoading = true,
                noticeMessage = "",
            )
        }
        viewModelScope.launch {
            loadNoticeList(repository, this@MainViewModel)
        }
    }

    fun loadNoticeDetail(noticeId: String) {
        val repository = noticeRepository
        if (repository == null) {
            _uiState.update { it.copy(noticeMessage = "缺少 COACH_API_V1_BASE_URL 配置") }
            return
        }
        // A blank id is ignored without any message, but only after the repository check has
        // passed.
        if (noticeId.isBlank() || _uiState.value.noticeLoading) return
        // The previous detail is cleared first, so an old notice never shows while another is
        // loading.
        _uiState.update {
            it.copy(
                noticeLoading = true,
                noticeDetail = null,
                noticeMessage = ""
            )
        }
        viewModelScope.launch {
            loadNoticeDetail(repository, noticeId, this@MainViewModel)
        }
    }

    // Signup pages use the same paging rules as loadStudentList: reset, or page 0, starts at 1,
    // and otherwise the next page is requested.
    fun loadSignupList(reset: Boolean = false) {
        val repository = studentRepository
        if (repository == null) {
            _uiState.update { it.copy(signupListMessage = "缺少 COACH_API_V1_BASE_URL 配置") }
            return
        }
        val current = _uiState.value
        if (current.signupListLoading || (!reset && current.signupListFinished)) return
        val nextPage = if (reset || current.signupListPage == 0) 1 else current.signupListPage + 1
        _uiState.update {
            it.copy(
                signupListLoading = true,
                signupListMessage = "",
                signupListItems = if (reset) emptyList() else it.signupListItems,
                signupListPage = if (reset) 0 else it.signupListPage,
                signupListFinished = false
            )
        }
        viewModelScope.launch {
            loadSignupList(repository, nextPage, this@MainViewModel)
        }
    }

    fun loadStudentDetail(memberId: String) {
        // The member id is checked before the repository, so a blank id shows its own message even
        // when the repository is missing.
        if (memberId.isBlank()) {
            _uiState.update { it.copy(studentDetailMessage = "缺少学员编号") }
            return
        }
        val repository = studentLoginRepository
        if (repository == null) {
            _uiState.update { it.copy(studentDetailMessage = "缺少 COACH_API_BASE_URL 配置") }
            return
        }
        if (_uiState.value.studentDetailLoading) return
        // Login stats are cleared first, so stats for one member never show on another member's
        // page.
        _uiState.update {
            it.copy(
                studentDetailLoading = true,
                studentDetailMessage = "",
                studentLoginStats = null
            )
        }
        viewModelScope.launch {
            loadStudentDetail(repository, memberId, this@MainViewModel)
        }
    }

    // Always starts over at page 1 with the given coordinates, which replace any stored ones.
    fun loadRecruit(latitude: Double, longitude: Double) {
        loadRecruitPage(page = 1, latitude = latitude, longitude = longitude, reset = true)
    }

    fun loadMoreRecruit() {
        val current = _uiState.value
        // Without coordinates from an earlier loadRecruit there is nothing to page through, so the
        // call returns.
        val latitude = current.recruitLatitude ?: return
        val longitude = current.recruitLongitude ?: return
        // Example: recruitPage 2 asks for page 3 at the stored coordinates.
        loadRecruitPage(page = current.recruitPage + 1, latitude = latitude, longitude = longitude, reset = false)
    }

    private fun loadRecruitPage(page: Int, latitude: Double, longitude: Double, reset: Boolean) {
        val repository = recruitRepository
        if (repository == null) {
            _uiState.update { it.copy(recruitMessage = "缺少 COACH_API_BASE_URL 配置") }
            return
        }
        val current = _uiState.value
        // The finished flag blocks only loads without reset, so loadRecruit can always start over.
        if (current.recruitLoading || (!reset && current.recruitFinished)) return
        // Coordinates are stored on every page load, and a reset also clears the snapshot and sets
        // the page to 0 before the request.
        _uiState.update {
            it.copy(
                recruitLoading = true,
                recruitMessage = "",
                recruitSnapshot = if (reset) null else it.recruitSnapshot,
                recruitPage = if (reset) 0 else it.recruitPage,
                recruitFinished = false,
                recruitLatitude = latitude,
                recruitLongitude = longitude
            )
        }
        viewModelScope.launch {
            loadRecruitPage(repository, page, latitude, longitude, this@MainViewModel, reset)
        }
    }

    // Fetches one recruit entry's phone number. A missing repository, a blank id or a request in
    // progress returns silently.
    fun loadRecruitPhone(id: String) {
        val repository = recruitRepository ?: return
        if (id.isBlank()) return
        if (_uiState.value.recruitPhoneLoading) return
        // The previous phone is cleared first, so a number never shows against the wrong entry.
        _uiState.update {
            it.copy(
                recruitPhoneLoading = true,
                recruitPhoneMessage = "",
                recruitPhone = ""
            )
        }
        viewModelScope.launch {
            loadRecruitPhone(repository, id, this@MainViewModel)
        }
    }

    // Leaves recruitPhoneLoading alone, so a request still running can write a phone again after
    // this clear.
    fun clearRecruitPhone() {
        _uiState.update {
            it.copy(
                recruitPhone = "",
                recruitPhoneMessage = ""
            )
        }
    }

    // Unlike the other paged lists, page 0 needs no special case: 0 + 1 already gives page 1.
    fun loadVisitorStatistics(reset: Boolean = false) {
        val repository = statisticsRepository
        if (repository == null) {
            _uiState.update { it.copy(visitorStatisticsMessage = "缺少 COACH_API_BASE_URL 配置") }
            return
        }
        val current = _uiState.value
        if (current.visitorStatisticsLoading || (!reset && current.visitorStatisticsFinished)) return
        // Example: reset gives page 1, and page 4 without reset gives page 5.
        val nextPage = if (reset) 1 else current.visitorStatisticsPage + 1
        _uiState.update {
            it.copy(
                visitorStatisticsLoading = true,
                visitorStatisticsMessage = "",
                visitorStatisticsPage = if (reset) 0 else it.visitorStatisticsPage,
                visitorStatisticsFinished = false
            )
        }
        viewModelScope.launch {
            loadVisitorStatistics(nextPage, repository, this@MainViewModel)
        }
    }

    // Has no loading guard. Each call cancels the previous teach load instead, so only the latest
    // request can write its result.
    fun loadTeach() {
        val repo = teachRepository ?: run {
            _uiState.update { it.copy(teachMessage = "缺少 COACH_API_BASE_URL 配置") }
            return
        }
        // Cancelling the earlier job also stops it from writing an older snapshot over a newer
        // one.
        teachJob?.cancel()
        teachJob = viewModelScope.launch {
            _uiState.update { it.copy(teachLoading = true, teachMessage = "") }
            try {
                val snap = repo.loadTeach()
                _uiState.update {
                    it.copy(
                        teachSnapshot = snap,
                        teachLoading = false,
                        teachMessage = "",
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation must reach the coroutine machinery instead of being shown as an error.
                throw e
            } catch (e: Throwable) {
                _uiState.update { it.copy(teachLoading = false, teachMessage = e.message ?: "教学数据加载失败") }
            }
        }
    }

    // Loads the road-test project list for the given km value. The old list is cleared first and
    // stays empty if the load fails.
    fun loadRoadProjects(km: Int) {
        val repo = roadConfigRepository ?: run {
            _uiState.update { it.copy(roadMessage = "缺少路考项目 API 配置") }
            return
        }
        if (_uiState.value.roadProjectsLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(roadProjectsLoading = true, roadProjects = emptyList(), roadMessage = "") }
            runCatching { repo.loadProjectList(km) }
                .onSuccess { result ->
                    _uiState.update {
                        it.copy(
                            roadProjectsLoading = false,
                            roadProjects = result,
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(
                            roadProjectsLoading = false,
                            roadMessage = e.message ?: "路考项目加载失败",
                        )
                    }
                }
        }
    }
    // posterLoading is shared with loadPosterInfo, so the student list and poster detail loads
    // block each other.
    fun loadPosterCreate() {
        val repository = posterRepository
        if (repository == null) {
            _uiState.update { it.copy(posterMessage = "缺少海报 API 配置") }
            return
        }
        if (_uiState.value.posterLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(posterLoading = true, posterMessage = "") }
            runCatching { repository.loadPosterStudents() }
                .onSuccess { students -> _uiState.update { it.copy(posterLoading = false, posterStudents = students) } }
                .onFailure { error ->
                    _uiState.update { it.copy(posterLoading = false, posterMessage = error.message ?: "学员列表加载失败") }
                }
        }
    }

    // Uploads the file and saves a poster, then puts the new id in posterCreatedId for the screen
    // to act on. posterSubmitting is a separate flag, so uploads are not blocked by poster loads.
    fun createPoster(file: File, title: String, studentId: String) {
        val repository = posterRepository ?: return
        if (_uiState.value.posterSubmitting) return
        viewModelScope.launch {
            // posterCreatedId is reset at the start, so a later empty value means no new poster
            // rather than a stale id.
            _uiState.update { it.copy(posterSubmitting = true, posterCreatedId = "", posterMessage = "") }
            runCatching { repository.uploadAndSavePoster(file, title, studentId) }
                .onSuccess { result ->
                    _uiState.update { it.copy(posterSubmitting = false, posterCreatedId = result.id, posterMessage = result.message) }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(posterSubmitting = false, posterMessage = error.message ?: "海报保存失败") }
                }
        }
    }

    /**
     * Forgets the created poster id once the screen has moved on to it.
     */
    fun consumePosterCreated() {
        // Changes only the id, so the poster message from the save stays in state.
        _uiState.update { it.copy(posterCreatedId = "") }
    }

    // Clears the previous posterInfo before loading, so the details of one poster never show while
    // another is being fetched.
    fun loadPosterInfo(posterId: String) {
        val repository = posterRepository
        if (repository == null) {
            _uiState.update { it.copy(posterMessage = "缺少海报 API 配置") }
            return
        }
        if (posterId.isBlank() || _uiState.value.posterLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(posterLoading = true, posterInfo = null, posterMessage = "") }
            runCatching { repository.loadPosterInfo(posterId) }
                .onSuccess { info -> _uiState.update { it.copy(posterLoading = false, posterInfo = info) } }
                .onFailure { error ->
                    _uiState.update { it.copy(posterLoading = false, posterMessage = error.message ?: "海报详情加载失败") }
                }
        }
    }

    /**
     * Loads one home poster for saving or sharing; a locked poster throws PosterAccessException.
     */
    suspend fun loadAuthorizedHomePoster(posterId: String): HomePosterActionPayload {
        // A missing repository throws IllegalStateException here instead of writing a message,
        // because the caller awaits this suspend call directly.
        val repository = posterRepository ?: error("缺少海报 API 配置")
        // homePosterQrUrl is written only by loadUserCenter in this class, so it is empty until
        // that load has succeeded.
        return HomePosterActionPayload(repository.loadAuthorizedMaterial(posterId), _uiState.value.homePosterQrUrl)
    }

    // Writes to cashHistorySnapshot but shares cashLoading and cashMessage with loadCashOut.
    fun loadCashOutHistory() {
        val repo = cashRepository
        if (repo == null) {
            _uiState.update { it.copy(cashMessage = "缺少 COACH_API_V1_BASE_URL 配置") }
            return
        }
        if (_uiState.value.cashLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(cashLoading = true, cashMessage = "") }
            runCatching { repo.loadCashOutHistory() }
                .onSuccess { snapshot -> _uiState.update { it.copy(cashLoading = false, cashHistorySnapshot = snapshot) } }
                .onFailure { error ->
                    _uiState.update { it.copy(cashLoading = false, cashMessage = error.message ?: "提现明细加载失败") }
                }
        }
    }

    // Sends amount and name as given. cashSubmitting keeps a second submit from starting while one
    // is in flight.
    fun submitCashOut(amount: String, realName: String) {
        val repo = cashRepository ?: return
        if (_uiState.value.cashSubmitting) return
        viewModelScope.launch {
            _uiState.update { it.copy(cashSubmitting = true, cashMessage = "") }
            runCatching { repo.submitCashOut(amount, realName) }
                .onSuccess { result ->
                    _uiState.update { it.copy(cashSubmitting = false, cashMessage = result.message) }
                    // The request lowered the server's balance; the shown one follows it, and the
                    // message stays for the screen's toast.
                    runCatching { repo.loadCashOut() }.onSuccess { snapshot -> _uiState.update { it.copy(cashOutSnapshot = snapshot) } }
                }

                .onFailure { error ->
                    _uiState.update { it.copy(cashSubmitting = false, cashMessage = error.message ?: "提现提交失败") }
                }
        }
    }

    // Starts the income list again: incomeFinished is cleared and the loading flag is raised
    // before the launch. A null session returns silently after the repository check.
    fun loadIncome(session: AuthSession?) {
        val repository = incomeRepository
        if (repository == null) {
            _uiState.update { it.copy(incomeMessage = "缺少 COACH_API_V1_BASE_URL 配置") }
            return
        }
        if (session == null || _uiState.value.incomeLoading) return
        _uiState.update { it.copy(incomeLoading = true, incomeFinished = false, incomeMessage = "") }
        viewModelScope.launch {
            loadIncome(repository, session)
        }
    }

    /**
     * Saves one profile field; "phone" goes through the SMS-code check, every other key is saved as
     * it is. [onSaved] runs after a successful save.
     */
    fun saveUserProfileField(key: String, value: String, code: String, onSaved: () -> Unit = {}) {
        // Saves one profile field on the server and mirrors the change in the local profile.
        val repository = userCenterRepository
        if (repository == null || key.isBlank() || _uiState.value.userProfileSaving) return
        viewModelScope.launch {
            _uiState.update { it.copy(userProfileSaving = true, userProfileMessage = "") }
            runCatching {
                // Only the phone key sends the SMS code. Every other key ignores code and sends a
                // single-entry map.
                val result = if (key == "phone") {
                    repository.editUserPhone(mapOf("phone" to value, "code" to code))
                } else {
                    repository.editUserInfo(mapOf(key to value))
                }
                check(result.status == 1 || result.status == 200) { result.message }
                result
            }.onSuccess { result ->
                _uiState.update { state ->
                    val profile = state.userProfile
                    // Only the five listed keys update the local profile. Example: "realname" sets
                    // realName, while any other key is saved on the server but leaves the profile
                    // unchanged here.
                    state.copy(
                        userProfile = when (key) {
                            "nickname" -> profile?.copy(nickname = value)
                            "realname" -> profile?.copy(realName = value)
                            "phone" -> profile?.copy(phone = value)
                            "address" -> profile?.copy(address = value)
                            "about" -> profile?.copy(about = value)
                            else -> profile
                        },
                        userProfileSaving = false,
                        userProfileMessage = result.message,
                    )
                }
                // onSaved runs after the state update, so the callback already sees the new
                // profile.
                onSaved()
            }.onFailure { e ->
                _uiState.update { it.copy(userProfileSaving = false, userProfileMessage = e.message ?: "资料保存失败") }
            }
        }
    }

    // Guarded by userProfileSaving but never sets it, so repeated sends are not blocked by each
    // other.
    fun sendUserProfileSmsCode(phone: String) {
        val repository = userCenterRepository ?: return
        if (_uiState.value.userProfileSaving) return
        viewModelScope.launch {
            _uiState.update { it.copy(userProfileMessage = "") }
            runCatching { repository.sendSmsCode(phone.trim()) }
                .onSuccess { result -> _uiState.update { it.copy(userProfileMessage = result.message) } }
                .onFailure { e -> _uiState.update { it.copy(userProfileMessage = e.message ?: "验证码发送失败") } }
        }
    }

    /** Loads the field's start voices; a reload after a save or delete keeps that action's [message]. */
    fun loadStartVoices(fieldId: String, message: String = "") {
        val repo = setupRepository
        // The same field-selection message covers both a missing repository and a blank field id.
        if (repo == null || fieldId.isBlank()) {
            _uiState.update { it.copy(setupMessage = "请先选择科三考场") }
            return
        }
        if (_uiState.value.setupLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(setupLoading = true, setupMessage = message) }
            runCatching { repo.loadStartVoices(fieldId) }
                .onSuccess { items -> _uiState.update { it.copy(setupLoading = false, startVoices = items) } }
                .onFailure { error ->
                    _uiState.update { it.copy(setupLoading = false, setupMessage = error.message ?: "起步语音加载失败") }
                }
        }
    }

    /**
     * Saves the items one by one in list order, then reloads the list; the first failure stops the
     * rest.
     */
    fun saveStartVoices(fieldId: String, items: List<StartVoiceItem>) {
        val repo = setupRepository ?: return
        if (fieldId.isBlank() || _uiState.value.setupLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(setupLoading = true, setupMessage = "") }
            runCatching {
                // map calls each suspend save in turn, so the requests go out one after another in
                // list order. The result kept is the last item's reply. Example: three items show
                // the third save's message.
                items.map { item ->
                    repo.saveStartVoice(
                        mapOf("id" to item.id, "field_id" to fieldId, "sort" to item.sort, "title" to item.title, "limiting" to item.limiting),
                    )
                }.lastOrNull()
            }.onSuccess { result ->
                _uiState.update { it.copy(setupLoading = false, setupMessage = result?.message.orEmpty()) }
                // The reload comes after setupLoading was cleared and keeps the last save's
                // message.
                loadStartVoices(fieldId, result?.message.orEmpty())
            }.onFailure { error ->
                _uiState.update { it.copy(setupLoading = false, setupMessage = error.message ?: "起步语音保存失败") }
            }
        }
    }

    /**
     * Saves the lights one by one in list order, then reloads the setup; the first failure stops
     * the rest.
     */
    fun saveLightingSetup(fieldId: String, lights: List<LightItem>) {
        val repo = setupRepository ?: return
        if (fieldId.isBlank() || _uiState.value.setupLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(setupLoading = true, setupMessage = "") }
            runCatching {
                // As with start voices, each light is saved in order and only the last reply's
                // message is used. An empty list saves nothing and only reloads.
                lights.map { light ->
                    repo.saveLight(
                        mapOf(
                            "id" to light.id,
                            "field_id" to fieldId,
                            "sort" to light.sort,
                            "title" to light.title,
                            "limiting" to light.limiting,
                            "answer" to light.answer,
                        ),
                    )
                }.lastOrNull()
            }.onSuccess { result ->
                _uiState.update { it.copy(setupLoading = false, setupMessage = result?.message.orEmpty()) }
                // The lighting reload runs after the flag was cleared and shows the last save's
                // message.
                loadLightingSetup(fieldId, result?.message.orEmpty())
            }.onFailure { error ->
                _uiState.update { it.copy(setupLoading = false, setupMessage = error.message ?: "灯光指令保存失败") }
            }
        }
    }

    // Deletes one lighting item and reloads that field's setup. A blank id or a busy setup returns
    // silently.
    fun deleteLightingItem(fieldId: String, itemId: String) {
        val repo = setupRepository ?: return
        if (itemId.isBlank() || _uiState.value.setupLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(setupLoading = true, setupMessage = "") }
            runCatching { repo.deleteLight(mapOf("id" to itemId)) }
                .onSuccess { result ->
                    _uiState.update { it.copy(setupLoading = false, setupMessage = result.message) }
                    // Passing the delete's message lets it survive the reload's start, where
                    // setupMessage is replaced.
                    loadLightingSetup(fieldId, result.message)
                }
                .onFailure { error ->
                    _uiState.update { it.copy(setupLoading = false, setupMessage = error.message ?: "灯光题目删除失败") }
                }
        }
    }

    /** Loads the judge items and the field's rules; a reload after a save or delete keeps that action's [message]. */
    fun loadJudgeSetup(fieldId: String, message: String = "") {
        val repository = roadConfigRepository
        if (repository == null || fieldId.isBlank()) {
            _uiState.update { it.copy(setupMessage = "请先选择科三考场") }
            return
        }
        if (_uiState.value.setupLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(setupLoading = true, setupMessage = message) }
            // The judge items and the field's rules load one after the other inside one
            // runCatching. If either fails, neither list is updated.
            runCatching { repository.loadJudgeItems() to repository.loadJudgeRules(fieldId) }
                .onSuccess { (items, rules) ->
                    _uiState.update { it.copy(setupLoading = false, judgeItems = items, judgeRules = rules) }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(setupLoading = false, setupMessage = error.message ?: "评判规则加载失败") }
                }
        }
    }

    // The missing-repository message is written before the field check, so it also appears for a
    // blank field.
    fun loadRandomLights(fieldId: String) {
        val repository = roadConfigRepository
        if (repository == null) {
            _uiState.update { it.copy(randomLightsMessage = "缺少路考项目 API 配置") }
            return
        }
        if (fieldId.isBlank() || _uiState.value.randomLightsLoading) return
        viewModelScope.launch {
            // The old lights are cleared first and stay empty if the load fails.
            _uiState.update { it.copy(randomLightsLoading = true, randomLights = emptyList(), randomLightsMessage = "") }
            runCatching { repository.loadRandomLights(fieldId) }
                .onSuccess { lights ->
                    _uiState.update { it.copy(randomLightsLoading = false, randomLights = lights) }

                }
                .onFailure { error ->
                    _uiState.update { it.copy(randomLightsLoading = false, randomLightsMessage = error.message ?: "灯光题目加载失败") }
                }
        }
    }

    /** Loads the field's manager; a reload after an application keeps its [message]. */
    fun loadFieldManager(fieldId: String, message: String = "") {
        // Loads the field's manager. The message parameter replaces fieldManagerMessage at the
        // start, as in the setup reloads.
        val repository = fieldManagerRepository
        if (repository == null) {
            _uiState.update { it.copy(fieldManagerMessage = "缺少 COACH_API_BASE_URL 配置") }
            return
        }
        if (fieldId.isBlank() || _uiState.value.fieldManagerLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(fieldManagerLoading = true, fieldManagerMessage = message) }
            runCatching { repository.load(fieldId) }
                .onSuccess { snapshot -> _uiState.update { it.copy(fieldManagerLoading = false, fieldManagerSnapshot = snapshot) } }
                .onFailure { error ->
                    _uiState.update { it.copy(fieldManagerLoading = false, fieldManagerMessage = error.message ?: "考场管理人加载失败") }
                }
        }
    }

    // fieldManagerApplying is separate from fieldManagerLoading, so the reload started after an
    // application is not blocked by the application's own flag.
    fun applyFieldManager(fieldId: String) {
        val repository = fieldManagerRepository ?: return
        if (fieldId.isBlank() || _uiState.value.fieldManagerApplying) return
        viewModelScope.launch {
            _uiState.update { it.copy(fieldManagerApplying = true, fieldManagerMessage = "") }
            runCatching { repository.apply(fieldId) }
                .onSuccess { result ->
                    _uiState.update { it.copy(fieldManagerApplying = false, fieldManagerMessage = result.message) }
                    // Called after the applying flag was cleared, and it carries the application's
                    // message into the reload.
                    loadFieldManager(fieldId, result.message)
                }
                .onFailure { error ->
                    _uiState.update { it.copy(fieldManagerApplying = false, fieldManagerMessage = error.message ?: "申请提交失败") }
                }
        }
    }

    // Has no busy guard, so each call launches another load through the suspend overload. A
    // missing repository returns silently.
    fun loadFieldManagerMine() {
        val repository = fieldManagerRepository ?: return
        viewModelScope.launch {
            loadFieldManagerMine(repository)
        }
    }
}

/**
 * Upper end of the inclusive range in loadInvite: a gap of exactly 60 000 ms still counts as too
 * recent.
 */
private const val INVITE_REFRESH_INTERVAL_MS = 60_000L

/**
 * The cities, fields and picks that one random-lighting region load settles on.
 */
private data class RandomLightRegionSnapshot(
    val cities: List<AddressItem>,
    val city: AddressItem?,
    val fields: List<AddressItem>,
    val field: AddressItem?,
)

/**
 * Compares dotted version strings segment by segment and returns true only when candidate is
 * strictly greater. A blank string on either side gives false.
 */
internal fun isNewerVersion(current: String, candidate: String): Boolean {
    if (current.isBlank() || candidate.isBlank()) return false
    /**
     * A segment that does not parse as an Int counts as 0. Example: "1.6.x" becomes [1, 6, 0], and
     * "v2.0" becomes [0, 0].
     */
    val currentParts = current.split('.').map { it.toIntOrNull() ?: 0 }
    val candidateParts = candidate.split('.').map { it.toIntOrNull() ?: 0 }
    /**
     * The shorter list is padded with zeros, so "1.6" and "1.6.0" compare as equal.
     */
    val size = maxOf(currentParts.size, candidateParts.size)
    repeat(size) { index ->
        val currentPart = currentParts.getOrElse(index) { 0 }
        val candidatePart = candidateParts.getOrElse(index) { 0 }
        // The first segment that differs decides the result. Example: 1.6.160 against 1.6.161
        // gives true at the third segment, against 1.7 gives true at the second, and against
        // 1.5.999 gives false at the second.
        if (candidatePart != currentPart) return candidatePart > currentPart
    }
    /**
     * All segments equal means not newer, so the same version is never offered as an update.
     */
    return false
}

package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.article.ArticleRepository
import cn.elrozo.coach.data.invite.CoachInviteSnapshot
import cn.elrozo.coach.data.invite.InviteRepository
import cn.elrozo.coach.data.invite.StudentInviteSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val coachSessionRepository: CoachSessionRepository,
    private val apiConfigStore: ApiConfigStore,
    private val userRepository: UserRepository,
    private val articleRepository: ArticleRepository?,
    private val teachDataRepository: TeachDataRepository,
    private val coachRankingRepository: CoachRankingRepository,
    private val inviteRepository: InviteRepository?,
    private val customerRepository: CustomerRepository,
    private val schoolClassRepository: SchoolClassRepository,
    private val apkUpdateRepository: ApkUpdateRepository,
    private val coachNickRepository: CoachNickRepository,
    private val lessonApi: RegisteredLessonApi,
    private val studioLibraryApi: RegisteredStudioLibraryApi,
    private val coachProfileTagApi: RegisteredCoachProfileTagApi,
    private val coachGrowthApi: RegisteredCoachGrowthApi,
    private val bannerSettingsApi: RegisteredBannerSettingsApi,
    private val appOssUploadRepository: AppOssUploadRepository,
    private val studioAdditionalApi: RegisteredStudioAdditionalApi,
    private val cosObjectKeyApi: RegisteredCosObjectKeyApi,
    private val cosKeyDownloadApi: RegisteredCosKeyDownloadApi,
    private val coachProgramApi: RegisteredCoachProgramApi,
    private val coachProgramRepository: CoachProgramRepository,
) : ViewModel() {

    /**
     * State only changes through update, so each change is an atomic copy of the whole
     * MainUiState.
     */
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    private var inviteLastFetchedAt: Long = 0L
    private var awardsVisitedThisSession: Boolean = false

    fun loadV1Article(articleId: String) {
        // With no article repository the error is set and nothing loads; a blank id after that is
        // ignored without any error.
        if (articleRepository == null) {
            _uiState.update { it.copy(articleError = "缺少文章 API 配置") }
            return
        }
        if (articleId.isBlank()) return
        // The loading flag is read here but only set inside the launched coroutine, so two calls
        // in quick succession can both pass this check.
        if (_uiState.value.articleLoading) return
        viewModelScope.launch {
            _uiState.update {
                // Earlier detail, blocks and error are cleared first so a failed load never leaves
                // the previous article on screen.
                it.copy(articleLoading = true, articleDetail = null, articleBlocks = emptyList(), articleError = "")
            }
            // runCatching also catches CancellationException, so a load cancelled with
            // viewModelScope goes to the failure branch.
            val result = runCatching { articleRepository.loadV1ArticleDetail(articleId) }
            result.onSuccess { detail ->
                _uiState.update { it.copy(articleLoading = false, articleDetail = detail) }
            }
            result.onFailure { e ->
                _uiState.update { s ->
                    s.copy(articleLoading = false, articleError = e.message ?: "文章加载失败")
                }
            }
        }
    }

    fun loadJokes() {
        if (articleRepository == null) {
            _uiState.update { it.copy(jokeError = "缺少文章 API 配置") }
            return
        }
        if (_uiState.value.jokesLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(jokesLoading = true, jokeError = "") }
            val result = runCatching { articleRepository.loadJokes() }
            result.onSuccess { rows ->
                _uiState.update { it.copy(jokesLoading = false, jokes = rows, jokeError = "") }
            }
            result.onFailure { e ->
                _uiState.update { s ->
                    s.copy(jokesLoading = false, jokeError = e.message ?: "招生段子加载失败")
                }
            }
        }
    }

    fun loadInvite(student: Boolean) {
        if (inviteRepository == null) {
            _uiState.update { it.copy(inviteError = "缺少邀请 API 配置") }
            return
        }
        if (_uiState.value.inviteLoading) return
        val now = System.currentTimeMillis()
        val delta = now - inviteLastFetchedAt
        // 距上次拉取不超过 60 秒时不再重复请求
        if (delta in 0..60_000L) return
        val cached = inviteRepository.readCachedInvite(student)
        val needCached = if (student) {
            _uiState.value.studentInvite == null
        } else {
            _uiState.value.coachInvite == null
        }
        // 当前尚无邀请数据时先展示本地缓存
        if (needCached && cached != null) {
            _uiState.update { s ->
                val base = s.copy(inviteLoading = false, inviteError = "")
                if (student) {
                    base.copy(
                        studentInvite = StudentInviteSnapshot(
                            smsText = cached.smsText,
                            qrPayload = cached.qrCodeUrl,
                        ),
                        studentInviteQr = inviteRepository.readCachedQrBitmap(true, cached.qrCodeUrl),
                    )
                } else {
                    base.copy(
                        coachInvite = CoachInviteSnapshot(
                            smsText = cached.smsText,
                            qrPayload = cached.qrCodeUrl,
                        ),
                        coachInviteQr = inviteRepository.readCachedQrBitmap(false, cached.qrCodeUrl),
                    )
                }
            }
        }
        // inviteLoading is cleared rather than set before the launch, so the inviteLoading guard
        // above does not stop a second call while loadInviteFlow is still running.
        _uiState.update { it.copy(inviteLoading = false, inviteError = "") }
        viewModelScope.launch {
            // hadInvite is true only when state already held an invite of this kind before this
            // call; a cached invite just shown above still counts as not having one.
            val hadInvite = !needCached
            loadInviteFlow(student, inviteRepository, this@MainViewModel, hadInvite, cached)
        }
    }

}

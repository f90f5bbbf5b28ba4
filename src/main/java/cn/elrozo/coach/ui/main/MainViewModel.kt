package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.access.AccessRepository
import cn.elrozo.coach.data.article.ArticleRepository
import cn.elrozo.coach.data.book.BookRepository
import cn.elrozo.coach.data.cash.CashRepository
import cn.elrozo.coach.data.field.FieldManagerRepository
import cn.elrozo.coach.data.field.FieldRepository
import cn.elrozo.coach.data.home.HomeRepository
import cn.elrozo.coach.data.income.IncomeRepository
import cn.elrozo.coach.data.integral.IntegralRepository
import cn.elrozo.coach.data.interaction.InteractionRepository
import cn.elrozo.coach.data.invite.InviteRepository
import cn.elrozo.coach.data.message.MessageRepository
import cn.elrozo.coach.data.notice.NoticeRepository
import cn.elrozo.coach.data.poster.PosterRepository
import cn.elrozo.coach.data.recruit.RecruitRepository
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.setup.SetupRepository
import cn.elrozo.coach.data.statistics.StatisticsRepository
import cn.elrozo.coach.data.student.StudentLoginRepository
import cn.elrozo.coach.data.student.StudentRepository
import cn.elrozo.coach.data.teach.TeachRepository
import cn.elrozo.coach.data.user.SchoolRepository
import cn.elrozo.coach.data.user.UserCenterRepository
import cn.elrozo.coach.data.version.VersionRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every repository is optional, so one instance can serve screens that need only some of them.
 * Each loader checks its own repository before use.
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

    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    private var inviteLastFetchedAt = 0L
    private var teachJob: Job? = null

    fun loadArticle(articleId: String) {
        val repository = articleRepository
        // A missing repository is reported through articleError instead of throwing, so screens
        // built without this dependency still render.
        if (repository == null) {
            _uiState.update {
                it.copy(
                    articleError = "缺少文章 API 配置",
                )
            }
            return
        }
        // A blank id returns without touching state, so an earlier error or article stays on
        // screen.
        if (articleId.isBlank()) return
        // A second call while a load is in flight is dropped rather than queued, so the first
        // article's result wins even if a different articleId was asked for. The flag is read
        // outside the coroutine, so two calls on different threads could both pass it.
        if (_uiState.value.articleLoading) return
        viewModelScope.launch {
            // Detail and related list are cleared before fetching, so the screen never shows one
            // article's body beside another's list.
            _uiState.update {
                it.copy(
                    articleLoading = true,
                    articleDetail = null,
                    articleMore = emptyList(),
                    articleError = "",
                )
            }
            // Both requests must succeed. If the related-list call fails, the already fetched
            // detail is discarded and only the error is shown.
            runCatching {
                val detail = repository.loadArticleDetail(articleId)
                // Only the first page of the category is fetched. The related list is that page
                // minus the article itself.
                val more = repository.loadArticleMore(detail.categoryId, page = 1)
                // The article itself is left out of its related list.
                detail to more.items.filter { it.id != detail.id }
            }.onSuccess { (detail, more) ->
                _uiState.update {
                    it.copy(
                        articleLoading = false,
                        articleDetail = detail,
                        articleMore = more,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // On failure articleDetail stays null from the reset, and a failure with no
                    // message falls back to a fixed text.
                    it.copy(
                        articleLoading = false,
                        articleError = error.message ?: "文章加载失败",
                    )
                }
            }
        }
    }

}

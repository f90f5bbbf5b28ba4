/*
 * Builds MainViewModel for ViewModelProvider by holding twenty-four nullable repositories given at
 * construction and passing them, in the same order, to the MainViewModel constructor each time
 * create is called. ViewModelProvider calls create only when its store has no instance for the
 * requested key, so one factory object can serve repeated lookups. Any requested class that a
 * MainViewModel cannot be assigned to ends in an exception instead of a view model.
 */
package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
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

/**
 * Every constructor argument may be null; the factory stores each one as given and checks none of
 * them, so a null reaches MainViewModel unchanged.
 */
class MainViewModelFactory(
    private val articleRepository: ArticleRepository?,
    private val homeRepository: HomeRepository?,
    private val accessRepository: AccessRepository?,
    private val bookRepository: BookRepository?,
    private val cashRepository: CashRepository?,
    private val fieldRepository: FieldRepository?,
    private val fieldManagerRepository: FieldManagerRepository?,
    private val incomeRepository: IncomeRepository?,
    private val integralRepository: IntegralRepository?,
    private val interactionRepository: InteractionRepository?,
    private val inviteRepository: InviteRepository?,
    private val messageRepository: MessageRepository?,
    private val noticeRepository: NoticeRepository?,
    private val posterRepository: PosterRepository?,
    private val recruitRepository: RecruitRepository?,
    private val roadConfigRepository: RoadConfigRepository?,
    private val setupDataSource: SetupRepository?,
    private val statisticsDataSource: StatisticsRepository?,
    private val studentRepository: StudentRepository?,
    private val studentLoginRepository: StudentLoginRepository?,
    private val schoolRepository: SchoolRepository?,
    private val teachRepository: TeachRepository?,
    private val userCenterRepository: UserCenterRepository?,
    private val versionRepository: VersionRepository?,
) : ViewModelProvider.Factory {
    /**
     * The cast to T is unchecked because generic types are erased at run time; the
     * isAssignableFrom test below is what makes the cast hold.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // True for MainViewModel itself and for any of its supertypes, so
        // create(ViewModel::class.java) also returns a MainViewModel, while a subclass of
        // MainViewModel fails this test.
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            // Arguments are positional, so their order must match the MainViewModel constructor;
            // setupDataSource and statisticsDataSource fill the SetupRepository and
            // StatisticsRepository slots.
            return MainViewModel(
                articleRepository,
                homeRepository,
                accessRepository,
                bookRepository,
                cashRepository,
                fieldRepository,
                fieldManagerRepository,
                incomeRepository,
                integralRepository,
                interactionRepository,
                inviteRepository,
                messageRepository,
                noticeRepository,
                posterRepository,
                recruitRepository,
                roadConfigRepository,
                setupDataSource,
                statisticsDataSource,
                studentRepository,
                studentLoginRepository,
                schoolRepository,
                teachRepository,
                userCenterRepository,
                versionRepository,
            ) as T
        }
        // Any class that fails the test above ends here, with its fully qualified name in the
        // message.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}

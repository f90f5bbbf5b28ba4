/*
 * Renders the main shell from fixed inputs for a UI preview. It supplies a boot state marked as
 * loaded, an empty MainUiState, a collection view model over the supplied store, a
 * route-collection view model seeded with the given route and an always-granting access checker,
 * and a canned exam state. The constructor ids choose the return query, with the route id taking
 * precedence over the collection id.
 */
package cn.elrozo.coach

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.elrozo.coach.core.AppConfig
import cn.elrozo.coach.data.road.Km3CollectionStore
import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.ui.boot.BootUiState
import cn.elrozo.coach.ui.main.Km3CollectionViewModel
import cn.elrozo.coach.ui.main.Km3CollectionViewModelFactory
import cn.elrozo.coach.ui.main.MainShell
import cn.elrozo.coach.ui.main.MainUiState
import cn.elrozo.coach.ui.main.PhoneGpsCollectionViewModel
import cn.elrozo.coach.ui.main.PhoneGpsCollectionViewModelFactory
import cn.elrozo.coach.ui.main.phoneGpsExamPreviewState

class PreviewContent(
    private val previewStore: Km3CollectionStore,
    private val previewPhoneGpsRoute: PhoneGpsEditableRoute,
    private val appConfig: AppConfig,
    private val activity: MainActivity,
    private val previewPhoneGpsId: String?,
    private val previewKm3Id: String?
) {

    @Composable
    fun Content() {
        MaterialTheme {
        Surface {
            val k3CollectionViewModel: Km3CollectionViewModel = viewModel(
                factory = Km3CollectionViewModelFactory(previewStore),
            )
            val k3CollectionState by k3CollectionViewModel.state.collectAsStateWithLifecycle()
            // Both data sources are passed as null; the supplied route is given as initialRoute,
            // and access checks go to a checker whose result is always Granted.
            val previewPhoneGpsCollectionViewModel: PhoneGpsCollectionViewModel = viewModel(
                factory = PhoneGpsCollectionViewModelFactory(
                    catalogDataSource = null,
                    routeDataSource = null,
                    initialRoute = previewPhoneGpsRoute,
                    trackOrderAccessChecker = remember { PreviewTrackOrderAccessChecker },
                ),
            )
            val previewPhoneGpsCollectionState by previewPhoneGpsCollectionViewModel.state.collectAsStateWithLifecycle()
            // openReturnRoute comes from the coach.previewRoute intent extra and is null when that
            // extra is absent. For the query, orEmpty applies only to the collection branch: ids
            // r1 and c1 give phone_gps_route_uuid=r1, null and c1 give collection_id=c1, and two
            // nulls give an empty string, never null.
            MainShell(
                bootState = BootUiState(
                    setupStatusLoaded = true,
                    dataBackendConfigured = appConfig.isApiConfigured,
                    apiBaseUrlLabel = "UI预览模式",
                ),
                mainState = MainUiState(),
                km3CollectionUiState = k3CollectionState,
                km3CollectionViewModel = k3CollectionViewModel,
                phoneGpsCollectionUiState = previewPhoneGpsCollectionState,
                phoneGpsCollectionViewModel = previewPhoneGpsCollectionViewModel,
                phoneGpsExamUiState = phoneGpsExamPreviewState(),
                onRequestWechatLogin = {},
                onOpenNotifications = {},
                openReturnRoute = activity.intent.getStringExtra("coach.previewRoute"),
                openReturnQuery = previewPhoneGpsId?.let { "phone_gps_route_uuid=$it" }
                    ?: previewKm3Id?.let { "collection_id=$it" }.orEmpty(),
            )
        }
        }
    }
}

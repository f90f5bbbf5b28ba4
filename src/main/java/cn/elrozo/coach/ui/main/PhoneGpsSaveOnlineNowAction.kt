/*
 * Submits an editable route's canonical JSON to the server and returns the saved route with a
 * route list. invoke copies the server id, version, status and canonical steps into the route. It
 * stores the route and its final JSON through the view model's draft storage when present, then
 * merges a local summary into the view model's current list.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsCanonicalBody
import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.data.road.PhoneGpsRouteDataSource
import cn.elrozo.coach.data.road.PhoneGpsRouteSummary

internal class PhoneGpsSaveOnlineNowAction(
    private val repository: PhoneGpsRouteDataSource,
    private val editableRoute: PhoneGpsEditableRoute,
    private val canonicalBody: PhoneGpsCanonicalBody,
    private val viewModel: PhoneGpsCollectionViewModel,
) {
    suspend operator fun invoke(): Pair<PhoneGpsEditableRoute, List<PhoneGpsRouteSummary>> {
        // If submit throws, the exception propagates and nothing is saved to draft storage.
        val result = repository.submit(editableRoute, canonicalBody.canonicalJson)
        val saved = editableRoute.copy(
            routeSteps = canonicalBody.route.routeSteps,
            serverId = result.id,
            serverVersion = result.version,
            serverStatus = result.status,
            updatedAtMs = viewModel.nowMs(),
        )
        viewModel.draftStorage?.save(saved)
        viewModel.draftStorage?.saveFinal(saved.routeUuid, canonicalBody.canonicalJson)
        val localSummary = with(viewModel) { saved.toSummary(result = result) }
        // Removes every summary sharing the saved routeUuid before adding the fresh one, so the
        // route appears exactly once.
        val cachedSummaries = (viewModel.mutableState.value.summaries.filterNot { it.routeUuid == saved.routeUuid } + localSummary)
            .sortedWith(PhoneGpsRouteUpdatedAtDescending)
        // Falls back to the locally merged list when the published list can't be fetched.
        return saved to (runCatching { repository.listPublished() }.getOrElse { cachedSummaries })
    }
}

/*
 * Deletes a published route remotely, then its local draft, then reloads the published list and
 * draft scan. Each step runs only after the previous one succeeds.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.network.ApiException
import cn.elrozo.coach.data.road.PhoneGpsRouteDataSource
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftScan
import cn.elrozo.coach.data.road.PhoneGpsRouteSummary

/**
 * 删除远端已发布路线 + 删除该路线的本地草稿 + 刷新列表。
 *
 * 404 视为成功（已被删除）。
 */
internal suspend fun deleteRouteAndReload(
    dataSource: PhoneGpsRouteDataSource,
    viewModel: PhoneGpsCollectionViewModel,
    serverId: Long,
    targetUuid: String,
    serverVersion: Int,
): Pair<List<PhoneGpsRouteSummary>, PhoneGpsRouteDraftScan?> {
    runCatching {
        dataSource.deleteRoute(
            serverId,
            targetUuid,
            serverVersion,
        )
    }.onFailure { err ->
        if (err is ApiException && err.code == 404) {
            // 已删除 / 已经不在，当作成功处理
        } else {
            // Any other error, including non-API failures, propagates and skips the draft deletion
            // and reload.
            throw err
        }
    }
    // 删除该路线的本地草稿，失败时抛出
    runCatching { viewModel.draftStorage?.delete(targetUuid) }.getOrThrow()
    val freshRoutes = dataSource.listPublished()
    val freshDraft = viewModel.draftStorage?.scan()
    return freshRoutes to freshDraft
}

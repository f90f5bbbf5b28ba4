package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsRouteDataSource
import cn.elrozo.coach.data.road.PhoneGpsRouteSummary

/**
 * 拉取远端已发布路线列表，失败包装在 [Result] 中返回。
 */
internal suspend fun fetchRemoteRoutes(
    dataSource: PhoneGpsRouteDataSource,
): Result<List<PhoneGpsRouteSummary>> = runCatching { dataSource.listPublished() }

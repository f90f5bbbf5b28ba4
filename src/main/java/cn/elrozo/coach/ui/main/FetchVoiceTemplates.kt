package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsRouteDataSource
import cn.elrozo.coach.data.road.PhoneGpsVoiceTemplate

/**
 * 拉取最新语音模板文案。
 */
internal suspend fun fetchVoiceTemplates(
    dataSource: PhoneGpsRouteDataSource,
): List<PhoneGpsVoiceTemplate> = dataSource.loadVoiceTemplates()

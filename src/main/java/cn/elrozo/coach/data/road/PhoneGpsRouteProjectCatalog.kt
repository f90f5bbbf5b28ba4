package cn.elrozo.coach.data.road

/**
 * The phone GPS project matrix, one entry per project tile (phone_gps_project_01..15, in this
 * order). Point projects take one anchor; range and zone_range projects take a start and an end
 * anchor. Item 23 (the former 四档) is not listed: it must be recorded as 加减档位操作.
 */
val phoneGpsRouteProjectCatalog: List<PhoneGpsRouteProjectSpec> = listOf(
    phoneGpsProject(1, "起步", "qb", "point"),
    phoneGpsProject(2, "直线行驶", "line", "range"),
    phoneGpsProject(3, "加减档位操作", "dang", "range"),
    phoneGpsProject(4, "变更车道", "bg", "point"),
    phoneGpsProject(5, "靠边停车", "stop", "point"),
    phoneGpsProject(6, "直行通过路口", "s", "point"),
    phoneGpsProject(7, "路口左转弯", "l", "point"),
    phoneGpsProject(8, "路口右转弯", "r", "point"),
    phoneGpsProject(9, "超车", "chao", "range"),
    phoneGpsProject(10, "会车", "hui", "point"),
    phoneGpsProject(11, "掉头", "dt", "point"),
    phoneGpsProject(12, "通过人行横道线", "ren", "point"),
    phoneGpsProject(13, "通过学校区域", "sch", "zone_range"),
    phoneGpsProject(14, "通过公共汽车站", "bus", "zone_range"),
    phoneGpsProject(15, "夜间灯光使用", "dk", "point"),
)

private fun phoneGpsProject(itemId: Int, name: String, functionName: String, mode: String) =
    PhoneGpsRouteProjectSpec(
        itemId = itemId,
        name = name,
        functionName = functionName,
        mode = mode,
        startTemplateKey = if (mode == "point") "item_$itemId" else "item_${itemId}_start",
        endTemplateKey = if (mode == "point") null else "item_${itemId}_end",
    )

/**
 * Built-in voice templates, used under the server's ones: a start (and end) line per project,
 * off by default for items 8, 12 and 13, two road tips and the manual route finish.
 */
fun defaultPhoneGpsVoiceTemplates(): List<PhoneGpsVoiceTemplate> =
    phoneGpsRouteProjectCatalog.flatMap { spec ->
        val enabled = spec.itemId !in setOf(8, 12, 13)
        listOfNotNull(
            PhoneGpsVoiceTemplate(
                templateKey = spec.startTemplateKey,
                templateType = "project_anchor",
                itemId = spec.itemId,
                functionName = spec.functionName,
                stepRole = if (spec.mode == "point") "point" else "start",
                defaultEnabled = enabled,
                defaultVoiceText = "前方${spec.name}".takeIf { enabled },
            ),
            spec.endTemplateKey?.let { key ->
                PhoneGpsVoiceTemplate(
                    templateKey = key,
                    templateType = "project_anchor",
                    itemId = spec.itemId,
                    functionName = spec.functionName,
                    stepRole = "end",
                    defaultEnabled = enabled,
                    defaultVoiceText = "${spec.name}结束".takeIf { enabled },
                )
            },
        )
    } + listOf(
        PhoneGpsVoiceTemplate("road_tip_slow", "standalone_voice", stepRole = "point", defaultEnabled = true, defaultVoiceText = "前方减速慢行"),
        PhoneGpsVoiceTemplate("road_tip_observe", "standalone_voice", stepRole = "point", defaultEnabled = true, defaultVoiceText = "注意观察路口交通情况"),
        PhoneGpsVoiceTemplate("route_finish", "route_finish_manual", stepRole = "point", defaultEnabled = true, defaultVoiceText = "考试结束"),
    )

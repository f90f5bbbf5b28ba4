/*
 * Checks phone-GPS routes at three stages and builds the canonical body that is stored for a
 * confirmed route. validateEditableDraft applies lenient rules to a draft. validateBeforePublish
 * and buildCanonicalBody first turn the draft into a final route, with the name trimmed and step
 * orders renumbered, and then apply the strict rules in validate. buildCanonicalBody then
 * serializes the route to canonical JSON, hashes it and passes its own output through
 * validateCanonicalJson. That check re-parses the text, checks exact key sets and runs validate
 * again on the decoded route. Most checks add a path and message issue and keep going, so one
 * result lists every problem; only a failure that blocks further checking ends a check early.
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.location.phoneGpsDistanceMeters
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.nio.charset.StandardCharsets

/**
 * Stateless singleton. Each call builds its own issue list, so calls do not share data between
 * them.
 */
object PhoneGpsRouteValidator {

    /**
     * Builds the final route, checks it, and returns the route together with its canonical JSON
     * and hash. It stops at the first failing stage: the strict validate rules, the 8 MiB cap, and
     * then the check of the serialized text. The confirmation time defaults to the current
     * wall-clock time.
     */
    @Throws(IOException::class)
    fun buildCanonicalBody(
        editableRoute: PhoneGpsEditableRoute,
        confirmedAtMs: Long = System.currentTimeMillis(),
    ): PhoneGpsCanonicalBody {
        // The order rules in validate hold for any input here because normalizeOrders renumbers
        // orders from 1 and keeps the one finish step last. Trimming happens before the 1..80
        // length check, so "  A  " is stored and checked as "A".
        val route = PhoneGpsFinalRoute(
            routeUuid = editableRoute.routeUuid,
            fieldId = editableRoute.fieldId,
            name = editableRoute.name.trim(),
            trackPath = editableRoute.trackPath,
            routeSteps = normalizeOrders(editableRoute.routeSteps),
            confirmedAtMs = confirmedAtMs,
        )
        // Semantic checks run before serialization, so an invalid route is never canonicalized or
        // hashed.
        validate(route).requireValid()
        // The route is converted to a JSON tree and then canonicalized. The text that results is
        // exactly what gets hashed and returned.
        val canonicalJson = Km3JsonCanonicalizer.canonicalize(PhoneGpsRouteJson.routeToJson(route))
        // The limit is counted in UTF-8 bytes, not characters: 8 * 1024 * 1024 = 8,388,608 bytes.
        // A Chinese name character takes 3 bytes. Kotlin's require throws IllegalArgumentException
        // with the given message.
        require(canonicalJson.toByteArray(StandardCharsets.UTF_8).size <= 8 * 1024 * 1024) {
            "手机 GPS 正式线路正文超过 8 MiB"
        }
        // The hash is taken over the same canonical string that is returned, so a consumer that
        // hashes the stored body again gets the same value.
        val bodySha256 = Km3JsonCanonicalizer.sha256(canonicalJson)
        // The new body is read back as a consumer would read it: canonical form, hash, exact key
        // sets and validate on the decoded route. Anything lost or changed in serialization fails
        // here rather than after publishing.
        validateCanonicalJson(canonicalJson, bodySha256).requireValid()
        // The returned route is the normalized one, not the editable input, so its step orders may
        // differ from the draft's.
        return PhoneGpsCanonicalBody(route, canonicalJson, bodySha256)
    }

    /**
     * Runs the same normalization and strict rules as buildCanonicalBody but returns the issues
     * instead of throwing, and does no serialization or size check. A route can pass here and
     * still fail the 8 MiB limit at build time. The caller supplies the confirmation time, which
     * must be positive.
     */
    fun validateBeforePublish(
        editableRoute: PhoneGpsEditableRoute,
        confirmedAtMs: Long,
    ): PhoneGpsRouteValidationResult = validate(
        PhoneGpsFinalRoute(
            routeUuid = editableRoute.routeUuid,
            fieldId = editableRoute.fieldId,
            name = editableRoute.name.trim(),
            trackPath = editableRoute.trackPath,
            routeSteps = normalizeOrders(editableRoute.routeSteps),
            confirmedAtMs = confirmedAtMs,
        )
    )

    /**
     * Lenient check for a draft that is still being edited. Compared with validate, it allows an
     * empty track, unassigned_gps steps, silent finish steps and routes with no project step. It
     * does not normalize orders, so a draft whose finish step is not last is flagged. Unlike
     * validate, it also checks draft timestamps, server version and an optional continuation
     * source.
     */
    fun validateEditableDraft(editableRoute: PhoneGpsEditableRoute): PhoneGpsRouteValidationResult {
        val issues = mutableListOf<PhoneGpsRouteValidationIssue>()
        // Local collector that the helper checks also use, through ::issue, so every issue ends up
        // in one list in the order found.
        fun issue(path: String, message: String) { issues += PhoneGpsRouteValidationIssue(path, message) }
        // Unlike validate, the draft name is checked untrimmed, so a name with surrounding spaces
        // counts those spaces toward the 80-character limit.
        if (!PHONE_GPS_UUID_V4.matches(editableRoute.routeUuid)) issue("route_uuid", "必须为 UUID v4")
        if (editableRoute.fieldId <= 0L) issue("field_id", "考场 ID 必须为正数")
        if (editableRoute.name.isBlank() || editableRoute.name.length > 80) {
            issue("name", "线路名称必须为 1..80 个字符")
        }
        // updatedAtMs may equal createdAtMs but not be earlier. For example, created 1000 and
        // updated 999 is flagged.
        if (editableRoute.createdAtMs <= 0L || editableRoute.updatedAtMs < editableRoute.createdAtMs) {
            issue("updated_at_ms", "草稿时间无效")
        }
        if (editableRoute.serverVersion < 0) issue("server_version", "服务端版本无效")
        // A continuation source adds its own checks and the issues of the old route, each with the
        // "continuation_source." prefix on its path.
        editableRoute.continuationSource?.let { source ->
            if (source.startedAtMs <= 0L) {
                issue("continuation_source.started_at_ms", "部分重采开始时间无效")
            }
            // Reading thresholds may throw. The exception message becomes the issue text, with a
            // fixed message used when the exception has none.
            runCatching { source.thresholds }
                .onFailure { issue("continuation_source", it.message ?: "部分重采阈值无效") }
            if (source.trackPath.isEmpty()) {
                issue("continuation_source.track_path", "旧线路连续轨迹不能为空")
            }
            // The old route is checked on its own, without recursing into its continuation source.
            validateEditableDraft(
                editableRoute.copy(
                    trackPath = source.trackPath,
                    routeSteps = source.routeSteps,
                    continuationSource = null,
                )
            ).issues.forEach { item ->
                issue("continuation_source.${item.path}", item.message)
            }
        }

        // Above 20000 points, per-point checks are skipped entirely, which keeps the issue list
        // short. An empty track raises no issue in a draft.
        if (editableRoute.trackPath.size > 20000) {
            issue("track_path", "连续轨迹点数超过上限")
        } else editableRoute.trackPath.forEachIndexed { index, point ->
            val path = "track_path[$index]"
            // NaN and infinities fail isFinite before the range test. The range ends are
            // inclusive, so -90.0 and 90.0 pass.
            if (!point.latitude.isFinite() || point.latitude !in -90.0..90.0) issue("$path.latitude", "纬度无效")
            if (!point.longitude.isFinite() || point.longitude !in -180.0..180.0) issue("$path.longitude", "经度无效")
            // Bearing is optional. If present it must lie in [0, 360), so 360.0 is rejected and
            // 0.0 is accepted.
            if (point.bearingDegrees != null &&
                (!point.bearingDegrees.isFinite() || point.bearingDegrees < 0.0 || point.bearingDegrees >= 360.0)
            ) issue("$path.bearing_deg", "方向无效")
            if (point.speedMetersPerSecond != null &&
                (!point.speedMetersPerSecond.isFinite() || point.speedMetersPerSecond < 0.0)
            ) issue("$path.speed_mps", "速度无效")
            if (point.timeMs <= 0L) issue("$path.time_ms", "测量时间无效")
            // Sequence must equal the list position. Points with sequences 0, 1, 3 flag index 2,
            // because 3 ≠ 2.
            if (point.sequence != index) issue("$path.sequence", "sequence 必须从 0 连续递增")
        }

        // A route_step_id must be unique among all steps. A measurement id must be unique among
        // every step that has a location, whatever its type.
        val stepIds = mutableSetOf<String>()
        val measurementIds = mutableSetOf<String>()
        // Project steps grouped by project_id so that count and role rules can be checked per
        // project after the loop.
        val projectSequences = mutableMapOf<String, MutableList<PhoneGpsRouteStep>>()
        var finishCount = 0
        editableRoute.routeSteps.forEachIndexed { index, step ->
            val path = "route_steps[$index]"
            validateUuid(step.routeStepId, "$path.route_step_id", ::issue)
            if (!stepIds.add(step.routeStepId)) issue("$path.route_step_id", "路线步骤 ID 重复")
            // Orders are compared with the step's position, not renumbered. Steps with orders 1, 3
            // flag index 1, which expects 2.
            if (step.order != index + 1) issue("$path.order", "order 必须从 1 连续递增")
            validateVoice(step.voice, "$path.voice", ::issue)
            when (step.type) {
                "project_anchor" -> {
                    val projectId = step.projectId
                    if (projectId == null) issue("$path.project_id", "项目步骤缺少 project_id") else {
                        validateUuid(projectId, "$path.project_id", ::issue)
                        // A step is grouped only when its project_id is present, even if that id
                        // is not a valid UUID.
                        projectSequences.getOrPut(projectId) { mutableListOf() }.add(step)
                    }
                    // The catalog entry is looked up by item_id. A null or unknown item_id gives
                    // no entry and is reported on the next lines.
                    val spec = phoneGpsRouteProjectCatalog.firstOrNull { it.itemId == step.itemId }
                    // Item 23 is always flagged, even if the catalog also lists it.
                    if (step.itemId == 23) {
                        issue("$path.item_id", "四档历史别名必须规范化为加减档")
                    }
                    if (spec == null) issue("$path.item_id", "不在手机 GPS 项目矩阵")
                    else {
                        if (step.projectName != spec.name) issue("$path.project_name", "项目名称与矩阵不一致")
                        if (step.functionName != spec.functionName) issue("$path.function_name", "function_name 与矩阵不一致")
                        if (step.projectMode != spec.mode) issue("$path.project_mode", "项目模式与矩阵不一致")
                    }
                    // A null role is not in the set, so it is flagged as invalid.
                    if (step.role !in setOf("point", "start", "end")) issue("$path.role", "项目角色无效")
                    val location = step.location
                    if (location == null) issue("$path.location", "项目步骤必须有 GPS 位置") else {
                        validateLocation(location, "$path.location", ::issue)
                        if (!measurementIds.add(location.measurementId)) issue("$path.location.measurement_id", "measurement_id 重复")
                    }
                }
                "standalone_voice" -> {
                    // Standalone prompts may not carry any project field. The top-level
                    // template_key is required instead and must match the key format.
                    if (step.projectId != null || step.itemId != null || step.projectName != null ||
                        step.functionName != null || step.projectMode != null || step.role != null
                    ) {
                        issue(path, "独立道路提示不能关联项目字段")
                    }
                    val templateKey = step.templateKey
                    if (templateKey.isNullOrBlank() || !PHONE_GPS_TEMPLATE_KEY.matches(templateKey)) {
                        issue("$path.template_key", "独立道路提示模板键无效")
                    }
                    val location = step.location
                    if (location == null) issue("$path.location", "独立道路提示必须有 GPS 位置") else {
                        validateLocation(location, "$path.location", ::issue)
                        if (!measurementIds.add(location.measurementId)) {
                            issue("$path.location.measurement_id", "measurement_id 重复")
                        }
                    }
                }
                "route_finish_manual" -> {
                    // The first finish step is allowed. From the second one on, each extra finish
                    // step is flagged.
                    finishCount++
                    if (finishCount > 1) issue(path, "手工线路结束只能有一个步骤")
                    // Comparison with lastIndex means any finish step before the end is flagged,
                    // including a lone one placed mid-route.
                    if (index != editableRoute.routeSteps.lastIndex) {
                        issue(path, "手工线路结束必须位于最后")
                    }
                    if (step.location != null) issue("$path.location", "手工线路结束不能有 GPS 位置")
                    if (step.projectId != null || step.itemId != null || step.projectName != null ||
                        step.functionName != null || step.projectMode != null || step.role != null ||
                        step.templateKey != null
                    ) {
                        issue(path, "手工线路结束包含禁止字段")
                    }
                }
                "unassigned_gps" -> {
                    if (step.projectId != null || step.itemId != null || step.projectName != null ||
                        step.functionName != null || step.projectMode != null || step.role != null ||
                        step.templateKey != null
                    ) {
                        issue(path, "未关联 GPS 点不能携带项目或语音模板字段")
                    }
                    // An unassigned point must be fully silent: voice off, with no text, template
                    // key or template version.
                    if (step.voice.enabled || step.voice.text != null || step.voice.templateKey != null ||
                        step.voice.templateVersion != null
                    ) {
                        issue("$path.voice", "未关联 GPS 点必须保持静默")
                    }
                    val location = step.location
                    if (location == null) issue("$path.location", "未关联 GPS 点必须有 GPS 位置") else {
                        validateLocation(location, "$path.location", ::issue)
                        if (!measurementIds.add(location.measurementId)) {
                            issue("$path.location.measurement_id", "measurement_id 重复")
                        }
                    }
                }
                else -> issue("$path.type", "未知路线步骤类型")
            }
        }

        // Group checks in the draft use only the first step's catalog entry. A group whose first
        // item is unknown is skipped, because that step was already flagged above.
        projectSequences.forEach { (projectId, steps) ->
            val first = steps.first()
            val spec = phoneGpsRouteProjectCatalog.firstOrNull { it.itemId == first.itemId } ?: return@forEach
            if (steps.any {
                    it.itemId != first.itemId ||
                        it.projectMode != first.projectMode
                }
            ) {
                issue("project[$projectId]", "同一 project_id 的项目元数据不一致")
            }
            // A point-mode project allows one step; other modes allow two. For example, three
            // range steps that share a project_id are flagged.
            if (steps.size > if (spec.mode == "point") 1 else 2) {
                issue("project[$projectId]", "项目步骤数量超过矩阵限制")
            }
            // Null roles are dropped before counting. Two steps with roles "start" and null give a
            // set of size 1 against 2 steps, so this is also flagged.
            val roles = steps.mapNotNull { it.role }
            if (roles.toSet().size != steps.size) issue("project[$projectId]", "同一项目角色重复")
        }
        // Issues equal to an earlier one are dropped, while the first occurrence keeps its place
        // in the list.
        return PhoneGpsRouteValidationResult(issues.distinct())
    }

    /**
     * Checks stored or received body text in stages: size, JSON syntax, object root, canonical
     * form, optional hash, exact key sets, decoding and then validate. Each stage that makes later
     * stages impossible returns early with the issues found so far. Issues about form and hash do
     * not stop the checks that follow.
     */
    fun validateCanonicalJson(
        canonicalJson: String,
        expectedSha256: String? = null,
    ): PhoneGpsRouteValidationResult {
        val issues = mutableListOf<PhoneGpsRouteValidationIssue>()
        // The size check comes first, so an oversized body is never parsed.
        if (canonicalJson.toByteArray(StandardCharsets.UTF_8).size > 8 * 1024 * 1024) {
            issues += PhoneGpsRouteValidationIssue("body_json", "正文超过 8 MiB")
            return PhoneGpsRouteValidationResult(issues)
        }
        val element = runCatching { JsonParser.parseString(canonicalJson) }.getOrElse {
            issues += PhoneGpsRouteValidationIssue("body_json", "JSON 解析失败")
            return PhoneGpsRouteValidationResult(issues)
        }
        if (!element.isJsonObject) {
            issues += PhoneGpsRouteValidationIssue("body_json", "顶层必须为对象")
            return PhoneGpsRouteValidationResult(issues)
        }
        // The text is canonicalized again and compared exactly. Extra whitespace or a different
        // key order makes the strings differ; that is reported, and checking continues.
        val recanonical = runCatching { Km3JsonCanonicalizer.canonicalize(canonicalJson) }.getOrElse {
            issues += PhoneGpsRouteValidationIssue("body_json", "JSON 无法规范化")
            return PhoneGpsRouteValidationResult(issues)
        }
        if (recanonical != canonicalJson) {
            issues += PhoneGpsRouteValidationIssue("body_json", "正文不是 RFC 8785 规范化 JSON")
        }
        // The hash is always computed over the given text, even when it is not canonical.
        val actualSha256 = Km3JsonCanonicalizer.sha256(canonicalJson)
        // A null expected hash skips this check. If a hash is given, it must first match the hash
        // format and then equal the computed value exactly as a string.
        if (expectedSha256 != null &&
            (!PHONE_GPS_SHA256.matches(expectedSha256) || expectedSha256 != actualSha256)
        ) {
            issues += PhoneGpsRouteValidationIssue("sha256", "正文 SHA-256 不匹配")
        }
        // Shape checks run on the parsed tree before decoding, so unknown or missing keys are
        // reported by path even if decoding later fails.
        validateJsonShape(element.asJsonObject, issues)
        // Decoding failure ends the check, because the semantic rules need a decoded route.
        val route = runCatching { PhoneGpsRouteJson.routeFromJson(canonicalJson) }.getOrElse {
            issues += PhoneGpsRouteValidationIssue("body_json", "正式线路字段类型错误")
            return PhoneGpsRouteValidationResult(issues)
        }
        // validate may throw on a decoded route whose fields break their declared types. That case
        // is reported as one issue instead of the exception propagating.
        val structural = runCatching { validate(route) }.getOrElse {
            issues += PhoneGpsRouteValidationIssue("body_json", "正式线路缺少必填字段或字段类型错误")
            return PhoneGpsRouteValidationResult(issues.distinct())
        }
        issues += structural.issues
        return PhoneGpsRouteValidationResult(issues.distinct())
    }

    /**
     * Strict rules for a route about to be published or already stored. It fixes the protocol
     * constants (schema kind, version 3, phone_gps, wgs84), requires a non-empty track and at
     * least one project step, forbids unassigned points, and requires voice on standalone prompts
     * and on the finish step.
     */
    fun validate(route: PhoneGpsFinalRoute): PhoneGpsRouteValidationResult {
        val issues = mutableListOf<PhoneGpsRouteValidationIssue>()
        fun issue(path: String, message: String) { issues += PhoneGpsRouteValidationIssue(path, message) }
        if (route.schemaKind != "km3_phone_gps_route") issue("schema_kind", "协议类型必须为 km3_phone_gps_route")
        if (route.schemaVersion != 3) issue("schema_version", "协议版本不匹配")
        if (route.productLine != "phone_gps") issue("product_line", "产品线必须为 phone_gps")
        if (route.coordSys != "wgs84") issue("coord_sys", "坐标系必须为 wgs84")
        if (!PHONE_GPS_UUID_V4.matches(route.routeUuid)) issue("route_uuid", "必须为 UUID v4")
        if (route.fieldId <= 0L) issue("field_id", "考场 ID 必须为正数")
        if (route.name.isBlank() || route.name.length > 80) issue("name", "线路名称必须为 1..80 个字符")
        if (route.confirmedAtMs <= 0L) issue("confirmed_at_ms", "确认时间无效")
        // Empty, oversized and per-point checks are exclusive. An empty or oversized track gets
        // one issue and no per-point issues.
        if (route.trackPath.isEmpty()) issue("track_path", "连续轨迹不能为空")
        else if (route.trackPath.size > 20000) issue("track_path", "连续轨迹点数超过上限")
        else route.trackPath.forEachIndexed { index, point ->
            val path = "track_path[$index]"
            if (!point.latitude.isFinite() || point.latitude !in -90.0..90.0) issue("$path.latitude", "纬度无效")
            if (!point.longitude.isFinite() || point.longitude !in -180.0..180.0) issue("$path.longitude", "经度无效")
            if (point.bearingDegrees != null &&
                (!point.bearingDegrees.isFinite() || point.bearingDegrees < 0.0 || point.bearingDegrees >= 360.0)
            ) issue("$path.bearing_deg", "方向无效")
            if (point.speedMetersPerSecond != null &&
                (!point.speedMetersPerSecond.isFinite() || point.speedMetersPerSecond < 0.0)
            ) issue("$path.speed_mps", "速度无效")
            if (point.timeMs <= 0L) issue("$path.time_ms", "测量时间无效")
            if (point.sequence != index) issue("$path.sequence", "sequence 必须从 0 连续递增")
        }

        // An empty step list raises this issue and also the anchor-count issue below.
        if (route.routeSteps.isEmpty()) issue("route_steps", "至少需要一个路线步骤")
        val stepIds = mutableSetOf<String>()
        val measurementIds = mutableSetOf<String>()
        // Each step is stored with its position in the route.
        val projectSequences = mutableMapOf<String, MutableList<Pair<Int, PhoneGpsRouteStep>>>()
        var anchorCount = 0
        route.routeSteps.forEachIndexed { index, step ->
            val path = "route_steps[$index]"
            validateUuid(step.routeStepId, "$path.route_step_id", ::issue)
            if (!stepIds.add(step.routeStepId)) issue("$path.route_step_id", "路线步骤 ID 重复")
            if (step.order != index + 1) issue("$path.order", "order 必须从 1 连续递增")
            validateVoice(step.voice, "$path.voice", ::issue)
            when (step.type) {
                "project_anchor" -> {
                    anchorCount++
                    val projectId = step.projectId
                    if (projectId == null) issue("$path.project_id", "项目步骤缺少 project_id")
                    else {
                        validateUuid(projectId, "$path.project_id", ::issue)
                        // Steps are grouped even when item or mode fields are invalid.
                        // validateProjectGroup then checks that every step in a group agrees on
                        // these fields.
                        projectSequences.getOrPut(projectId) { mutableListOf() }.add(index to step)
                    }
                    if (step.itemId == null) issue("$path.item_id", "项目步骤缺少 item_id")
                    val spec = phoneGpsRouteProjectCatalog.firstOrNull { it.itemId == step.itemId }
                    // Item 23 is always flagged, even if the catalog also lists it.
                    if (step.itemId == 23) {
                        issue("$path.item_id", "四档历史别名必须规范化为加减档")
                    }
                    if (spec == null) issue("$path.item_id", "不在手机 GPS 项目矩阵")
                    else {
                        if (step.projectName != spec.name) issue("$path.project_name", "项目名称与矩阵不一致")
                        if (step.functionName != spec.functionName) issue("$path.function_name", "function_name 与矩阵不一致")
                    }
                    // A project step may carry a template key only inside its voice object. A
                    // top-level key is flagged.
                    if (step.templateKey != null) issue("$path.template_key", "项目步骤不能携带顶层 template_key")
                    if (step.location == null) issue("$path.location", "项目步骤必须有 GPS 位置") else {
                        validateLocation(step.location, "$path.location", ::issue)
                        if (!measurementIds.add(step.location.measurementId)) {
                            issue("$path.location.measurement_id", "measurement_id 重复")
                        }
                    }
                    if (step.role !in setOf("point", "start", "end")) issue("$path.role", "项目角色无效")
                    // Here the mode only has to be one of three values. Whether it matches the
                    // catalog is checked per project group.
                    if (step.projectMode !in setOf("point", "range", "zone_range")) {
                        issue("$path.project_mode", "项目模式无效")
                    }
                }
                "standalone_voice" -> {
                    if (step.projectId != null || step.itemId != null || step.projectName != null ||
                        step.functionName != null || step.projectMode != null || step.role != null
                    ) issue(path, "独立道路提示不能关联项目字段")
                    if (step.templateKey.isNullOrBlank() || !PHONE_GPS_TEMPLATE_KEY.matches(step.templateKey)) {
                        issue("$path.template_key", "独立道路提示模板键无效")
                    }
                    // A prompt must speak: disabled voice, or enabled voice with null or blank
                    // text, is flagged. validateVoice checks the 1000-character limit.
                    if (!step.voice.enabled || step.voice.text.isNullOrBlank()) {
                        issue("$path.voice", "独立道路提示必须启用非空语音")
                    }
                    if (step.location == null) issue("$path.location", "独立道路提示必须有 GPS 位置") else {
                        validateLocation(step.location, "$path.location", ::issue)
                        if (!measurementIds.add(step.location.measurementId)) {
                            issue("$path.location.measurement_id", "measurement_id 重复")
                        }
                    }
                }
                "route_finish_manual" -> {
                    // After normalizeOrders the finish step is always last. This check matters for
                    // routes decoded from JSON.
                    if (index != route.routeSteps.lastIndex) issue(path, "手工线路结束必须位于最后")
                    if (step.location != null) issue("$path.location", "手工线路结束不能有 GPS 位置")
                    if (step.projectId != null || step.itemId != null || step.projectName != null ||
                        step.functionName != null || step.projectMode != null || step.role != null ||
                        step.templateKey != null
                    ) issue(path, "手工线路结束包含禁止字段")
                    // The finish step here must have enabled, non-blank voice, which the draft
                    // rules do not require.
                    if (!step.voice.enabled || step.voice.text.isNullOrBlank()) {
                        issue("$path.voice", "启用的手工结束语音不能为空")
                    }
                }
                "unassigned_gps" -> {
                    // Any unassigned point blocks publishing. The field and silence checks still
                    // run, so all of its problems are listed together.
                    issue("$path.type", "未关联项目的 GPS 点不能发布")
                    if (step.projectId != null || step.itemId != null || step.projectName != null ||
                        step.functionName != null || step.projectMode != null || step.role != null ||
                        step.templateKey != null
                    ) issue(path, "未关联 GPS 点不能携带项目或语音模板字段")
                    if (step.voice.enabled || step.voice.text != null || step.voice.templateKey != null ||
                        step.voice.templateVersion != null
                    ) issue("$path.voice", "未关联 GPS 点必须保持静默")
                    if (step.location == null) issue("$path.location", "未关联 GPS 点必须有 GPS 位置") else {
                        validateLocation(step.location, "$path.location", ::issue)
                        if (!measurementIds.add(step.location.measurementId)) {
                            issue("$path.location.measurement_id", "measurement_id 重复")
                        }
                    }
                }
                else -> issue("$path.type", "未知路线步骤类型")
            }
        }
        if (anchorCount == 0) issue("route_steps", "至少需要一个考试项目点")
        // Each project's steps are checked together once every step has been seen.
        projectSequences.forEach { (projectId, indexedSteps) ->
            validateProjectGroup(projectId, indexedSteps, ::issue)
        }
        return PhoneGpsRouteValidationResult(issues)
    }

    /**
     * Checks one project's steps: shared metadata, role rules for the catalog mode, and the
     * start-to-end distance. It reports through the caller's collector.
     */
    private fun validateProjectGroup(
        projectId: String,
        indexedSteps: List<Pair<Int, PhoneGpsRouteStep>>,
        issue: (String, String) -> Unit,
    ) {
        val first = indexedSteps.first().second
        val path = "project[$projectId]"
        // Item, name, function and mode must match across the group. If they do not, the later
        // rules cannot use one catalog entry, so checking stops here.
        if (indexedSteps.any {
                it.second.itemId != first.itemId ||
                    it.second.projectName != first.projectName ||
                    it.second.functionName != first.functionName ||
                    it.second.projectMode != first.projectMode
            }
        ) {
            issue(path, "同一 project_id 的项目元数据不一致")
            return
        }
        // No catalog entry means the steps were already flagged one by one, so the group rules are
        // skipped.
        val spec = phoneGpsRouteProjectCatalog.firstOrNull { it.itemId == first.itemId } ?: return
        // A null role becomes an empty string, so it counts in duplicate checks and fails the
        // start/end check.
        val roles = indexedSteps.map { it.second.role.orEmpty() }
        if (roles.distinct().size != roles.size) issue(path, "同一项目角色重复")
        if (spec.mode == "point") {
            // A point project must be exactly one step with role "point". Two "point" steps fail
            // this check as well as the duplicate check.
            if (first.projectMode != "point" || roles != listOf("point")) {
                issue(path, "POINT 项目必须且只能包含 point")
            }
        } else {
            if (first.projectMode != spec.mode) issue(path, "项目模式与矩阵不一致")
            // Only "start" and "end" are allowed, at most two steps. A group with only a "start"
            // passes the role checks and skips the distance check.
            if (roles.any { it !in setOf("start", "end") }) issue(path, "双点项目角色只能为 start 或 end")
            else if (roles.size > 2) issue(path, "双点项目角色只能为 start 或 end")
        }
        // The distance check runs when the group has exactly one start and one end, in either
        // route order.
        if (roles.size == 2 && roles.toSet() == setOf("start", "end")) {
            val start = indexedSteps.first { it.second.role == "start" }.second.location
            val end = indexedSteps.first { it.second.role == "end" }.second.location
            if (start != null && end != null) {
                // Start and end must be different measurements, whichever step comes first in the
                // route.
                if (start.measurementId == end.measurementId) {
                    issue(path, "区间起止不能使用同一测量")
                }
                // The distance in meters comes from phoneGpsDistanceMeters, using the two steps'
                // location coordinates.
                val distanceMeters = phoneGpsDistanceMeters(
                    start.latitude,
                    start.longitude,
                    end.latitude,
                    end.longitude,
                )
                // NaN or a distance of 0 is rejected, so start and end must be apart.
                if (!distanceMeters.isFinite() || distanceMeters <= 0.0) {
                    issue(path, "区间起止距离必须大于 0 米")
                }
                // Catalog item 9 also has an upper limit. For example, a distance of 250.0 m is
                // flagged, while exactly 200.0 m passes.
                if (spec.itemId == 9 &&
                    distanceMeters > 200.0
                ) {
                    issue(path, "超车区间不能超过 200 米")
                }
            }
        }
    }

    /**
     * Checks one measured GPS fix attached to a step, adding issues under the given path prefix.
     */
    private fun validateLocation(
        location: PhoneGpsLocationFact,
        path: String,
        issue: (String, String) -> Unit,
    ) {
        // The measurement id must be 1..120 characters and start with "gps:". The blank check also
        // rejects "" before the prefix check.
        if (location.measurementId.isBlank() || location.measurementId.length > 120 ||
            !location.measurementId.startsWith("gps:")
        ) issue("$path.measurement_id", "必须为手机 GPS 测量 ID")
        if (!location.latitude.isFinite() || location.latitude !in -90.0..90.0) issue("$path.latitude", "纬度无效")
        if (!location.longitude.isFinite() || location.longitude !in -180.0..180.0) issue("$path.longitude", "经度无效")
        // Accuracy must lie in [0, 30): 29.9 passes and 30.0 fails. NaN fails isFinite.
        if (!location.accuracyMeters.isFinite() || location.accuracyMeters < 0.0 ||
            location.accuracyMeters >= 30.0
        ) issue("$path.accuracy_m", "GPS 精度必须大于等于 0 且严格小于 30 米")
        // Altitude may be any finite value, including negative ones, or absent.
        if (location.altitudeMeters != null && (!location.altitudeMeters.isFinite())) issue("$path.altitude_m", "高程无效")
        if (location.speedMetersPerSecond != null && (!location.speedMetersPerSecond.isFinite() || location.speedMetersPerSecond < 0.0)) {
            issue("$path.speed_mps", "速度无效")
        }
        if (location.bearingDegrees != null && (!location.bearingDegrees.isFinite() || location.bearingDegrees < 0.0 || location.bearingDegrees >= 360.0)) {
            issue("$path.bearing_deg", "方向无效")
        }
        if (location.timeMs <= 0L) issue("$path.time_ms", "测量时间无效")
        // A monotonic timestamp of 0 or less is rejected, just like a wall-clock time of 0 or
        // less.
        if (location.elapsedRealtimeNanos <= 0L) issue("$path.elapsed_realtime_nanos", "单调时间无效")
    }

    /**
     * Voice rules shared by all step types. unassigned_gps steps also require the voice to be
     * silent.
     */
    private fun validateVoice(voice: PhoneGpsVoice, path: String, issue: (String, String) -> Unit) {
        if (voice.enabled) {
            // Enabled voice needs text of 1..1000 characters that is not all whitespace.
            if (voice.text.isNullOrBlank() || voice.text.length > 1000) {
                issue("$path.text", "启用语音时文本必须为 1..1000 个字符")
            }
        } else if (voice.text != null) {
            issue("$path.text", "关闭语音时正式文本必须为 null")
        }
        if (voice.templateKey != null && !PHONE_GPS_TEMPLATE_KEY.matches(voice.templateKey)) {
            issue("$path.template_key", "模板键格式无效")
        }
        // If present, the template version must be 1 or more.
        if (voice.templateVersion != null && voice.templateVersion <= 0) issue("$path.template_version", "模板版本无效")
    }

    private fun validateUuid(value: String, path: String, issue: (String, String) -> Unit) {
        if (!PHONE_GPS_UUID_V4.matches(value)) issue(path, "必须为 UUID v4")
    }

    /**
     * Checks the exact key sets of the parsed JSON, independent of decoding. Each unknown key and
     * each missing required key is reported with its dotted path.
     */
    private fun validateJsonShape(root: JsonObject, issues: MutableList<PhoneGpsRouteValidationIssue>) {
        val rootFields = setOf(
            "schema_kind", "schema_version", "route_uuid", "product_line", "coord_sys",
            "field_id", "name", "route_steps", "track_path", "confirmed_at_ms",
        )
        // The same set is used as both allowed and required, so the root must have exactly these
        // ten keys.
        root.requireOnly(rootFields, "", issues)
        root.requireFields(rootFields, "", issues)
        // Items that are not objects are skipped here; decoding reports type errors later.
        root.arrayOrNull("track_path")?.forEachIndexed { index, item ->
            if (item.isJsonObject) item.asJsonObject.validateTrackPointShape("track_path[$index]", issues)
        }
        root.arrayOrNull("route_steps")?.forEachIndexed { index, item ->
            if (!item.isJsonObject) return@forEachIndexed
            val step = item.asJsonObject
            // The allowed keys depend on the step's type string. For unassigned_gps or an unknown
            // type the set is empty, so every key of that step is flagged.
            val allowed = when (step.primitiveString("type")) {
                "project_anchor" -> setOf(
                    "route_step_id", "order", "type", "project_id", "item_id", "project_name",
                    "function_name", "project_mode", "role", "voice", "location",
                )
                "standalone_voice" -> setOf("route_step_id", "order", "type", "template_key", "voice", "location")
                "route_finish_manual" -> setOf("route_step_id", "order", "type", "voice")
                else -> emptySet()
            }
            // The allowed set doubles as the required set, so a project step must carry all eleven
            // keys. A finish step must carry voice and must not carry location.
            step.requireOnly(allowed, "route_steps[$index]", issues)
            step.requireFields(allowed, "route_steps[$index]", issues)
            // Nested shapes are checked only when voice or location is a JSON object. Other types
            // are left to decoding.
            step.objectOrNull("voice")?.validateVoiceShape("route_steps[$index].voice", issues)
            step.objectOrNull("location")?.validateLocationShape("route_steps[$index].location", issues)
        }
    }

    private fun JsonObject.validateTrackPointShape(path: String, issues: MutableList<PhoneGpsRouteValidationIssue>) {
        val allowed = setOf("latitude", "longitude", "bearing_deg", "speed_mps", "time_ms", "sequence")
        requireOnly(allowed, path, issues)
        // Bearing and speed may be left out of a track point. The other four keys are required.
        requireFields(setOf("latitude", "longitude", "time_ms", "sequence"), path, issues)
    }

    private fun JsonObject.validateVoiceShape(path: String, issues: MutableList<PhoneGpsRouteValidationIssue>) {
        val allowed = setOf("enabled", "text", "template_key", "template_version")
        requireOnly(allowed, path, issues)
        // Template key and version may be left out. enabled and text must be present even when
        // text is null.
        requireFields(setOf("enabled", "text"), path, issues)
    }

    private fun JsonObject.validateLocationShape(path: String, issues: MutableList<PhoneGpsRouteValidationIssue>) {
        val allowed = setOf(
            "measurement_id", "latitude", "longitude", "accuracy_m", "altitude_m",
            "speed_mps", "bearing_deg", "time_ms", "elapsed_realtime_nanos",
        )
        requireOnly(allowed, path, issues)
        // Altitude, speed and bearing are optional in a location. The other six keys are required.
        requireFields(
            setOf(
                "measurement_id", "latitude", "longitude", "accuracy_m",
                "time_ms", "elapsed_realtime_nanos",
            ),
            path,
            issues,
        )
    }

    private fun JsonObject.requireFields(
        required: Set<String>,
        path: String,
        issues: MutableList<PhoneGpsRouteValidationIssue>,
    ) {
        // Gson's has is true for a key present with a JSON null value, so a null still counts as
        // present here. Path parts that are blank are dropped, so at the root "" and "name" give
        // "name", while "route_steps[2]" and "voice" give "route_steps[2].voice".
        required.filterNot(::has).forEach { field ->
            issues += PhoneGpsRouteValidationIssue(listOf(path, field).filter { it.isNotBlank() }.joinToString("."), "缺少必填字段")
        }
    }

    private fun JsonObject.requireOnly(
        allowed: Set<String>,
        path: String,
        issues: MutableList<PhoneGpsRouteValidationIssue>,
    ) {
        // Each key outside the allowed set is reported separately, using the same dotted-path rule
        // as requireFields.
        keySet().filterNot(allowed::contains).forEach { field ->
            issues += PhoneGpsRouteValidationIssue(listOf(path, field).filter { it.isNotBlank() }.joinToString("."), "存在协议外字段")
        }
    }

    /**
     * Returns null when the key is absent or is not an object, so callers skip nested checks
     * silently.
     */
    private fun JsonObject.objectOrNull(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.arrayOrNull(name: String): JsonArray? = get(name)?.takeIf { it.isJsonArray }?.asJsonArray

    /**
     * Returns null for a missing or non-primitive value, which makes the step fall to the empty
     * allowed set.
     */
    private fun JsonObject.primitiveString(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString

    // Keeps only the last manual finish step, moves it to the end and renumbers orders from 1.
    private fun normalizeOrders(steps: List<PhoneGpsRouteStep>): List<PhoneGpsRouteStep> {
        // Example: steps [finish A, anchor B, finish C] give [B with order 1, C with order 2].
        // Finish A is dropped.
        val finish = steps.filter { it.type == "route_finish_manual" }.takeLast(1)
        return (steps.filterNot { it.type == "route_finish_manual" } + finish).mapIndexed { index, step ->
            step.copy(order = index + 1)
        }
    }
}

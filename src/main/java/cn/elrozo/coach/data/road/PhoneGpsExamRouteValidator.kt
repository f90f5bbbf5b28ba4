/*
 * Adds a phone GPS rule on top of the general route checks. Issues from both sets of checks are
 * merged and duplicates are dropped. The JSON entry point runs the base canonical check against
 * the expected SHA-256 first, and it parses the route only when that check passes.
 */
package cn.elrozo.coach.data.road

/**
 * 手机双点项目模式必须按 start/end 完整成对且有序。
 */
object PhoneGpsExamRouteValidator {
    fun validate(route: PhoneGpsFinalRoute): PhoneGpsRouteValidationResult {
        val issues = PhoneGpsRouteValidator.validate(route).issues.toMutableList()
        val projectSteps = route.routeSteps
            .filter { it.type == "project_anchor" && it.projectId != null }
        // Each project's mode comes from its lowest-order step. A range project with only a start
        // step, three steps, or the end before the start fails the check.
        projectSteps.groupBy { it.projectId.orEmpty() }.forEach { (projectId, steps) ->
            val ordered = steps.sortedBy { it.order }
            if (ordered.firstOrNull()?.projectMode in TWO_POINT_MODES &&
                ordered.map { it.role } != listOf("start", "end")
            ) {
                issues += PhoneGpsRouteValidationIssue(
                    "project[$projectId]",
                    "手机 GPS 路考要求双点项目按 start/end 完整且有序",
                )
            }
        }
        return PhoneGpsRouteValidationResult(issues.distinct())
    }

    fun validateCanonicalJson(
        canonicalJson: String,
        expectedSha256: String,
    ): PhoneGpsRouteValidationResult {
        val base = PhoneGpsRouteValidator.validateCanonicalJson(canonicalJson, expectedSha256)
        if (!base.isValid) return base
        // Any parse exception is turned into a single body_json issue instead of being thrown.
        return runCatching { validate(PhoneGpsRouteJson.routeFromJson(canonicalJson)) }
            .getOrElse {
                PhoneGpsRouteValidationResult(
                    listOf(PhoneGpsRouteValidationIssue("body_json", "手机 GPS 路考正式线路解析失败"))
                )
            }
    }

    private val TWO_POINT_MODES = setOf("range", "zone_range")
}

/*
 * Moves one route step, or a range project's whole start-to-end block, before another step, then
 * renumbers order from 1. moveBefore validates the input, asks moveBlockStepIds which IDs travel
 * together, splices them in, and checks that no range end lands before its start. A single manual
 * finish step is kept last in every result.
 */
package cn.elrozo.coach.data.road

object PhoneGpsRouteOrdering {
    private val rangeModes = setOf("range", "zone_range")

    fun moveBefore(
        steps: List<PhoneGpsRouteStep>,
        movingRouteStepId: String,
        beforeRouteStepId: String?,
    ): List<PhoneGpsRouteStep> {
        // IDs must be unique, and each order must equal its position plus one, so orders 1, 2, 4
        // are rejected.
        require(steps.map { it.routeStepId }.distinct().size == steps.size) { "路线步骤 ID 重复，不能调整顺序" }
        steps.forEachIndexed { index, step ->
            require(step.order == index + 1) { "路线步骤顺序不连续，不能调整顺序" }
        }
        // The manual finish step is set aside so it never moves and is re-appended last; more than
        // one is rejected.
        val manualFinishSteps = steps.filter { it.type == "route_finish_manual" }
        require(manualFinishSteps.size <= 1) { "线路结束步骤数量无效" }
        val manualFinish = manualFinishSteps.singleOrNull()
        val moving = steps.filter { it.type != "route_finish_manual" }
        val movingBlockIds = moveBlockStepIds(steps, movingRouteStepId)
        val movingIds = movingBlockIds.toSet()
        // Inserting before a step of the moving block leaves the order unchanged
        if (beforeRouteStepId in movingIds) {
            return (moving + listOfNotNull(manualFinish)).normalized()
        }
        val blockInCurrentOrder = moving.filter { it.routeStepId in movingIds }
        require(blockInCurrentOrder.map { it.routeStepId } == movingBlockIds) { "双点项目移动区间不连续" }
        val withoutMoving = moving.filterNot { it.routeStepId in movingIds }.toMutableList()
        // A null target or the finish step's ID appends the block after all other steps, still
        // ahead of the finish.
        val targetIndex = if (beforeRouteStepId == null || beforeRouteStepId == manualFinish?.routeStepId) {
            withoutMoving.size
        } else {
            withoutMoving.indexOfFirst { it.routeStepId == beforeRouteStepId }
                .also { require(it >= 0) { "目标插入位置不存在" } }
        }
        // The block keeps its internal order: moving S in A,B,S,X,E before B gives withoutMoving
        // [A,B], index 1, result A,S,X,E,B.
        withoutMoving.addAll(targetIndex, blockInCurrentOrder)
        // A lone anchor moved elsewhere can still put some pair's end ahead of its start, so
        // complete pairs are rechecked.
        validateCompletedRangeOrder(withoutMoving)
        return (withoutMoving + listOfNotNull(manualFinish)).normalized()
    }

    fun moveBlockStepIds(
        steps: List<PhoneGpsRouteStep>,
        movingRouteStepId: String,
    ): List<String> {
        val moving = steps.filter { it.type != "route_finish_manual" }
        val movingIndex = moving.indexOfFirst { it.routeStepId == movingRouteStepId }
        require(movingIndex >= 0) { "待排序路线步骤不存在或不可移动" }
        val movingStep = moving[movingIndex]
        val projectId = movingStep.projectId
        // Anything but a range-mode anchor with a project ID moves alone.
        if (movingStep.type != "project_anchor" || movingStep.projectMode !in rangeModes || projectId == null) {
            return listOf(movingStep.routeStepId)
        }
        val pair = moving.withIndex()
            .filter {
                it.value.type == "project_anchor" &&
                    it.value.projectId == projectId &&
                    it.value.projectMode == movingStep.projectMode
            }
        // Without exactly one matching start and one end, the step also moves alone.
        if (pair.size != 2 || pair.map { it.value.role }.toSet() != setOf("start", "end")) {
            return listOf(movingStep.routeStepId)
        }
        val start = pair.single { it.value.role == "start" }.index
        val end = pair.single { it.value.role == "end" }.index
        require(start < end) { "双点项目开始点必须位于结束点之前" }
        // The block is inclusive, so steps between start and end travel with it.
        return moving.subList(start, end + 1).map { it.routeStepId }
    }

    private fun validateCompletedRangeOrder(steps: List<PhoneGpsRouteStep>) {
        val index = steps.mapIndexed { current, step -> step.routeStepId to current }.toMap()
        // Grouping is by project ID only, so both range modes share a group; groups lacking
        // exactly one start and one end are skipped.
        steps.asSequence()
            .filter { it.type == "project_anchor" && it.projectMode in rangeModes && it.projectId != null }
            .groupBy { requireNotNull(it.projectId) }
            .forEach { (_, pair) ->
                val start = pair.filter { it.role == "start" }
                val end = pair.filter { it.role == "end" }
                if (start.size == 1 && end.size == 1) {
                    require(index.getValue(start.single().routeStepId) < index.getValue(end.single().routeStepId)) {
                        "该插入位置会使双点项目结束点排在开始点之前"
                    }
                }
            }
    }

    /**
     * Renumbers order from 1 by copying each step.
     */
    private fun List<PhoneGpsRouteStep>.normalized(): List<PhoneGpsRouteStep> =
        mapIndexed { index, step -> step.copy(order = index + 1) }
}

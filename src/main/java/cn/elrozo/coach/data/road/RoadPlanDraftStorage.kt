/*
 * Local draft persistence keyed by id: save, load, scan all, backup, delete.
 */
package cn.elrozo.coach.data.road

interface RoadPlanDraftStorage {
    fun save(draft: RoadPlanDraft)

    fun load(id: Long): RoadPlanDraft?

    fun scan(): RoadPlanDraftScan

    fun backup(draft: RoadPlanDraft)

    fun delete(id: Long)
}

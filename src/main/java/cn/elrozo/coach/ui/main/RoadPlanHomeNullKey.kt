/*
 * Key function that returns null for every item, regardless of its value.
 */
package cn.elrozo.coach.ui.main

internal object RoadPlanHomeNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}

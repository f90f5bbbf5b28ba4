/*
 * Maps a list index to the content type the supplied function assigns that item.
 */
package cn.elrozo.coach.ui.main

internal class RoadPlanHomeContentTypeSelector(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Adapts a per-item content-type function to an index lookup over a list.
 */
package cn.elrozo.coach.ui.main

class ItemContentTypeLookup(
    private val contentType: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}

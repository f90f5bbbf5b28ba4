/*
 * Adapts a per-item key function to an index lookup over a list.
 */
package cn.elrozo.coach.ui.main

class ItemKeyLookup(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

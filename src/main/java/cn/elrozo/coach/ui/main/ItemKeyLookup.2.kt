package cn.elrozo.coach.ui.main

/**
 * Adapts a per-item key function to the index-based key lambda a lazy grid expects.
 */
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items; the key must be non-null and unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

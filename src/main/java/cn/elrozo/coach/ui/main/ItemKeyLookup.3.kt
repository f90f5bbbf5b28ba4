package cn.elrozo.coach.ui.main

/**
 * Maps a list index to the key of the item at that index; an index outside items throws.
 */
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

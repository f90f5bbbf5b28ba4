package cn.elrozo.coach.ui.main

/**
 * Maps a list index to the content type of the item at that index; the result may be null.
 */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

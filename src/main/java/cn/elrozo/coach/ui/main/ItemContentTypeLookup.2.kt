package cn.elrozo.coach.ui.main

/**
 * Adapts a per-item content type function to the index-based form a lazy grid expects.
 */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null result gives this item no content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps a list index to its item's content type; invalid indices throw.
 */
package cn.elrozo.coach.ui.main

private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

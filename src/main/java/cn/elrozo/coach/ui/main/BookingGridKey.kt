/*
 * Turns a per-item key function into a lookup by index into items.
 */
package cn.elrozo.coach.ui.main

private class BookingGridKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}

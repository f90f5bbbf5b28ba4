/*
 * Adapts a key function of index and entry into the index-only key lambda a lazy list takes.
 */
package cn.elrozo.coach.ui.main

internal class PhoneGpsRailItemKeyLambda(
    private val key: (Int, PhoneGpsRouteRailEntry) -> Any,
    private val items: List<PhoneGpsRouteRailEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}

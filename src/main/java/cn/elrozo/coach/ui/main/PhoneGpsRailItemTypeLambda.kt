/*
 * Content-type lambda that reads the entry at the index, then reports null for every row.
 */
package cn.elrozo.coach.ui.main

internal class PhoneGpsRailItemTypeLambda(
    private val items: List<PhoneGpsRouteRailEntry?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

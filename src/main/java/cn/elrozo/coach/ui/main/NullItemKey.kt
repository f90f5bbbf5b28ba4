/*
 * A key function that returns null for every item passed in.
 */
package cn.elrozo.coach.ui.main

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

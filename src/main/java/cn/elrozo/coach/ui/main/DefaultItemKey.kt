/*
 * Function object that ignores its argument and always yields null.
 */
package cn.elrozo.coach.ui.main

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

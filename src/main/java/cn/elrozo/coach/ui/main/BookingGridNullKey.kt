/*
 * A key function that ignores its item and always returns null.
 */
package cn.elrozo.coach.ui.main

private object BookingGridNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}

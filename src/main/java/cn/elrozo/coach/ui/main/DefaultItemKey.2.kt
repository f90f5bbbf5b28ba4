package cn.elrozo.coach.ui.main

/** 对任意条目均返回 null。 */
internal data object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Always yields null, whatever the item, so it can stand wherever a key or content-type
     * function is expected.
     */
    override fun invoke(p1: Any?): Nothing? = null
}

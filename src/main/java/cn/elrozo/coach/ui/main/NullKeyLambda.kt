package cn.elrozo.coach.ui.main

// Default lookup that gives no value for any item.
private object NullKeyLambda : (Any?) -> Any? {
    /**
     * Every item maps to null, so callers using this as a content type treat all items alike.
     */
    override fun invoke(item: Any?): Any? = null
}

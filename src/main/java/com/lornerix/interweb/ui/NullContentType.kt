package com.lornerix.interweb.ui

/** Default per-item content type: always null. */
private object NullContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}

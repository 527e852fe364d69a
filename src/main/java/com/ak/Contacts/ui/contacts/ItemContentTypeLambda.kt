/*
 * Turns an item-to-content-type function into an index-based one over items.
 */
package com.ak.contacts.ui.contacts

class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return contentType.invoke(items[index])
    }
}

/*
 * Turns an item-to-key function into an index-based one over items.
 */
package com.ak.contacts.ui.contacts

class ItemKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    public override fun invoke(index: Int): Any {
        // An out-of-range index throws.
        return key.invoke(items[index])
    }
}

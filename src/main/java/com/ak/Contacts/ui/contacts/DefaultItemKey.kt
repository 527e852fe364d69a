/*
 * Key function that ignores its item and always returns null.
 */
package com.ak.contacts.ui.contacts

object DefaultItemKey : Function1<Any?, Nothing?> {
    public override fun invoke(item: Any?): Nothing? = null
}

package com.ak.contacts.ui.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ak.contacts.model.Contact

class ContactItemContent(
    private val items: List<Contact>
) {
    // Shows the contact at the given list index
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // Index must stay below items.size, or items[index] throws.
        ContactItem(items[index])
    }
}

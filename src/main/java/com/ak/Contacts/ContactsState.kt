package com.ak.contacts

import com.ak.contacts.model.Contact

/**
 * 联系人列表状态
 */
sealed class ContactsState {
    object Loading : ContactsState()
    object Empty : ContactsState()
    data class Success(val contacts: List<Contact>) : ContactsState()
    data class Error(val message: String) : ContactsState()
}

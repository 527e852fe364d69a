/*
 * Full backup body that backupContacts uploads and restoreContacts returns; backupTime defaults to
 * the moment the object is created.
 */
package com.ak.contacts.model

import java.util.Date

data class ContactsBackup(
    val userId: String,
    val backupTime: Date = Date(),
    val contacts: List<Contact>,
    val backupName: String,
    val description: String? = null
)

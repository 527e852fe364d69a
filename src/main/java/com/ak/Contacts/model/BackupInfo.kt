/*
 * Summary of one stored backup, in which contacts is a count of entries and not the entries
 * themselves.
 */
package com.ak.contacts.model

import java.util.Date

data class BackupInfo(
    val fileName: String,
    val userId: String,
    val backupTime: Date,
    val backupName: String,
    val description: String?,
    val contacts: Int
)

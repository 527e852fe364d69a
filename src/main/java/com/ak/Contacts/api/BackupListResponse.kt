/*
 * Server reply that lists backups, with a count and a summary of each.
 */
package com.ak.contacts.api

import com.ak.contacts.model.BackupInfo

data class BackupListResponse(
    val status: String,
    val count: Int,
    val data: List<BackupInfo>
)

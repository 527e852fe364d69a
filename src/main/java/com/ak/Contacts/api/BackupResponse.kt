/*
 * Server reply to uploading or deleting a backup, giving the backup's file name.
 */
package com.ak.contacts.api

data class BackupResponse(
    val status: String,
    val message: String,
    val fileName: String
)

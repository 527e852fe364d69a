/*
 * Declares the suspending Retrofit endpoints for user accounts and contact backups, which
 * ApiClient turns into apiService. A backup is identified by the file name the server returns in
 * BackupResponse or BackupInfo, and restoreContacts and deleteBackup send that name back as the
 * file query parameter. Every path begins with a slash, so Retrofit resolves it against the host
 * root of the base URL.
 */
package com.ak.contacts.api

import com.ak.contacts.model.AuthResponse
import com.ak.contacts.model.ContactsBackup
import com.ak.contacts.model.LoginRequest
import com.ak.contacts.model.RegisterRequest
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * When getBackups is called with a null userId, the request carries no userId parameter, because
 * Retrofit leaves out query parameters whose value is null.
 */
interface ContactsApiService {

    // 注册用户 POST /contactapi/user/register
    @POST("/contactapi/user/register")
    suspend fun register(@Body request: RegisterRequest): AuthResponse

    // 登录 POST /contactapi/user/login
    @POST("/contactapi/user/login")
    suspend fun login(@Body request: LoginRequest): AuthResponse

    // 登出 POST /contactapi/user/logout
    @POST("/contactapi/user/logout")
    suspend fun logout(@Query("userId") userId: String): BasicResponse

    // 上传备份 POST /contactapi/backup
    @POST("/contactapi/backup")
    suspend fun backupContacts(@Body backup: ContactsBackup): BackupResponse

    // 获取备份列表 GET /contactapi/backups
    @GET("/contactapi/backups")
    suspend fun getBackups(@Query("userId") userId: String? = null): BackupListResponse

    // 恢复备份 GET /contactapi/restore
    @GET("/contactapi/restore")
    suspend fun restoreContacts(@Query("file") fileName: String): ContactsBackup

    // 删除备份 DELETE /contactapi/backup/delete
    @DELETE("/contactapi/backup/delete")
    suspend fun deleteBackup(
        @Query("file") fileName: String,
        @Query("userId") userId: String
    ): BackupResponse
}

/*
 * Links the device contact store (ContactManager) with the backup server (ApiClient.apiService) to
 * read, back up, list, restore and delete contact backups. Each Flow-returning method first emits
 * Loading. It then checks for a logged-in user through UserPreferences.user and calls the API. A
 * response status of exactly "success" becomes Success. Any other status, or a caught exception,
 * becomes an Error with a user-facing message. flowOn(Dispatchers.IO) moves the contact reads,
 * contact writes and network calls off the collector's thread.
 */
package com.ak.contacts.repository

import android.content.Context
import android.util.Log

import com.ak.contacts.api.ApiClient
import com.ak.contacts.api.BackupResponse
import com.ak.contacts.model.BackupInfo
import com.ak.contacts.model.Contact
import com.ak.contacts.model.ContactsBackup
import com.ak.contacts.util.ContactManager
import com.ak.contacts.util.UserPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import retrofit2.HttpException

/**
 * 联系人数据仓库
 * 负责管理联系人的获取、备份和恢复操作
 */
class ContactsRepository(private val context: Context) {
    /**
     * Used for local reads in getContacts and backupContacts, and for local writes in
     * restoreBackup.
     */
    private val contactManager = ContactManager(context)
    /**
     * Internal rather than private, so other code in the same module can reach the shared API
     * service.
     */
    internal val apiService = ApiClient.apiService
    private val TAG = "ContactsRepository"

    /**
     * 获取本地所有联系人
     * @return 联系人列表
     */
    suspend fun getContacts(): List<Contact> {
        // Unlike the flow methods, this has no login check and no error wrapping, so exceptions
        // reach the caller.
        return contactManager.getAllContacts()
    }

    /**
     * 备份联系人到服务器
     * @param backupName 备份名称
     * @param description 备份描述
     * @return Flow<Resource<BackupResponse>> 备份结果
     */
    fun backupContacts(backupName: String, description: String? = null): Flow<Resource<BackupResponse>> = flow {
        Log.d(TAG, "开始备份流程")
        // Emitted before any check, so collectors see Loading even when the flow ends with an
        // immediate Error.
        emit(Resource.Loading())

        try {
            // 检查用户是否已登录
            val currentUser = UserPreferences.user
            // The login check comes before contacts are read, so a logged-out user never triggers
            // a contact query.
            if (currentUser == null) {
                Log.e(TAG, "用户未登录，无法备份")
                emit(Resource.Error("请先登录账号再进行备份"))
                return@flow
            }

            // 获取联系人并检查
            val contacts = contactManager.getAllContacts()
            Log.d(TAG, "获取到联系人数量: ${contacts.size}")

            // An empty list ends the flow with an Error and sends no request to the server.
            if (contacts.isEmpty()) {
                Log.e(TAG, "没有可备份的联系人")
                emit(Resource.Error("没有可备份的联系人"))
                return@flow
            }

            // 创建备份对象，包含用户ID
            val backup = ContactsBackup(
                contacts = contacts,
                backupName = backupName,
                description = description,
                userId = currentUser.userId
            )

            Log.d(TAG, "备份数据创建完成，准备发送到服务器")

            try {
                Log.d(TAG, "开始发送备份请求到服务器")

                // 发送备份请求到服务器
                val response = apiService.backupContacts(backup)
                Log.d(TAG, "收到服务器响应: status=${response.status}, message=${response.message}, fileName=${response.fileName}")

                // Only the exact string "success" counts; for example, "SUCCESS" or "ok" goes to
                // the Error branch with the server's message.
                if (response.status == "success") {
                    Log.d(TAG, "备份成功")
                    emit(Resource.Success(response))
                } else {
                    Log.e(TAG, "备份失败: ${response.message}")
                    emit(Resource.Error(response.message))
                }
            } catch (e: Exception) {
                // 记录接口异常后交给外层统一处理
                Log.e(TAG, "API调用异常", e)
                // Rethrown so the outer catch emits a single Error prefixed with "备份失败: ". The
                // inner catch only adds its own log line.
                throw e
            }
        } catch (e: Exception) {
            Log.e(TAG, "备份过程异常", e)
            emit(Resource.Error("备份失败: ${e.localizedMessage}"))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * 获取所有备份列表
     * @param userId 用户ID，用于只获取该用户的备份
     * @return Flow<Resource<List<BackupInfo>>> 备份列表
     */
    fun getBackups(userId: String? = null): Flow<Resource<List<BackupInfo>>> = flow {
        emit(Resource.Loading())

        try {
            // 如果未指定用户ID且用户已登录，使用当前用户的ID
            val effectiveUserId = userId ?: UserPreferences.user?.userId
            
            // An explicit userId takes precedence over the logged-in user. For example,
            // getBackups("42") queries user 42 even when nobody is logged in.
            if (effectiveUserId == null) {
                emit(Resource.Error("未登录，无法获取备份列表"))
                return@flow
            }
            
            val response = apiService.getBackups(effectiveUserId)
            // On success, response.data is emitted as-is. On failure, the server's message is not
            // passed through.
            if (response.status == "success") {
                emit(Resource.Success(response.data))
            } else {
                emit(Resource.Error("获取备份列表失败"))
            }
        } catch (e: Exception) {
            emit(Resource.Error("获取备份列表失败: ${e.localizedMessage}"))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * 从服务器恢复联系人备份
     * @param fileName 备份文件名
     * @return Flow<Resource<ContactsBackup>> 恢复结果
     */
    fun restoreBackup(fileName: String): Flow<Resource<ContactsBackup>> = flow {
        emit(Resource.Loading())

        try {
            // 检查用户是否已登录
            val currentUser = UserPreferences.user
            if (currentUser == null) {
                Log.e(TAG, "用户未登录，无法恢复备份")
                emit(Resource.Error("请先登录账号再进行恢复"))
                return@flow
            }

            // 发送恢复请求到服务器
            val backup = apiService.restoreContacts(fileName)

            // 检查备份是否属于当前用户
            if (backup.userId != currentUser.userId) {
                // This ownership check runs after the backup has been downloaded, but before
                // anything is written locally. Contacts are added only when the user IDs match.
                emit(Resource.Error("无权限恢复此备份"))
                return@flow
            }

            // 将恢复的联系人添加到本地
            contactManager.addContacts(backup.contacts)

            // Success comes after addContacts, so a failure while writing contacts ends in the
            // catch's Error instead.
            emit(Resource.Success(backup))
        } catch (e: Exception) {
            emit(Resource.Error("恢复备份失败: ${e.localizedMessage}"))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * 删除指定的备份
     * @param backup 要删除的备份信息
     * @return Flow<Resource<BackupResponse>> 删除结果
     */
    fun deleteBackup(backup: BackupInfo): Flow<Resource<BackupResponse>> = flow {
        emit(Resource.Loading())

        try {
            // The inner catch handles only HttpException, so HTTP status codes get their own
            // messages. Any other exception falls through to the outer catch.
            try {
                // 检查用户是否已登录
                val currentUser = UserPreferences.user
                if (currentUser == null) {
                    Log.e(TAG, "用户未登录，无法删除备份")
                    emit(Resource.Error("请先登录账号再进行删除"))
                    return@flow
                }

                // 检查备份是否属于当前用户
                if (backup.userId != currentUser.userId) {
                    // Ownership is judged from the caller-supplied BackupInfo before any network
                    // call is made.
                    Log.e(TAG, "无权删除此备份: 备份所有者=${backup.userId}, 当前用户=${currentUser.userId}")
                    emit(Resource.Error("无权限删除此备份"))
                    return@flow
                }

                Log.d(TAG, "开始发送删除备份请求: ${backup.fileName}")

                // 发送删除请求到服务器
                val response = apiService.deleteBackup(backup.fileName, currentUser.userId)
                
                // The userId sent with the delete request is the logged-in user's, not
                // backup.userId, though the check above makes them equal.
                if (response.status == "success") {
                    Log.d(TAG, "删除备份成功")
                    emit(Resource.Success(response))
                } else {
                    Log.e(TAG, "删除备份失败: ${response.message}")
                    // The server message may be null here, so "删除失败" is used as a fallback.
                    emit(Resource.Error(response.message ?: "删除失败"))
                }
            } catch (e: HttpException) {
                // A 404 is reported as "the file does not exist or was already deleted". Any other
                // code reports e.message(), the HTTP status text.
                if (e.code() == 404) {
                    Log.e(TAG, "删除备份失败: 备份文件不存在或已被删除", e)
                    emit(Resource.Error("备份文件不存在或已被删除"))
                } else {
                    Log.e(TAG, "删除备份HTTP错误: ${e.code()}", e)
                    emit(Resource.Error("删除备份失败: ${e.message()}"))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "删除备份过程异常", e)
            emit(Resource.Error("删除备份失败: ${e.localizedMessage}"))
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * 手动刷新备份列表缓存
     * @return Flow<Resource<List<BackupInfo>>> 刷新结果
     */
    fun refreshBackupsCache(): Flow<Resource<List<BackupInfo>>> = flow {
        emit(Resource.Loading())
        
        try {
            // run lets the elvis branch emit an Error and leave the flow builder before any
            // request is made.
            val userId = UserPreferences.user?.userId ?: run {
                emit(Resource.Error("未登录，无法刷新备份列表"))
                return@flow
            }
            
            // 从服务器获取最新的备份列表
            val response = apiService.getBackups(userId)
            // This makes the same getBackups request as getBackups() with no argument. The list is
            // only emitted and logged with its size; nothing is stored here.
            if (response.status == "success") {
                Log.d(TAG, "刷新备份列表成功，共 ${response.data.size} 个备份")
                emit(Resource.Success(response.data))
            } else {
                Log.e(TAG, "刷新备份列表失败")
                emit(Resource.Error("刷新备份列表失败"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "刷新备份列表过程异常", e)
            emit(Resource.Error("刷新备份列表失败: ${e.localizedMessage}"))
        }
    }.flowOn(Dispatchers.IO)
}

/*
 * Holds Compose-observable state for sign-in, the device contact list and server-side contact
 * backups, and drives each through repository flows collected in viewModelScope. Most actions
 * first set a Loading value, then launch a flow whose emissions overwrite the matching state
 * field. Success branches chain follow-up loads, such as fetching backups after login or reloading
 * contacts after a restore. isLoggedIn and currentUser are read from UserRepository at
 * construction and are checked by the backup load, refresh, create, restore and delete calls.
 * Restore and delete also require the backup's userId to equal the current user's.
 */
package com.ak.contacts

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ak.contacts.api.BackupResponse
import com.ak.contacts.model.BackupInfo
import com.ak.contacts.model.ContactsBackup
import com.ak.contacts.model.User
import com.ak.contacts.repository.ContactsRepository
import com.ak.contacts.repository.Resource
import com.ak.contacts.repository.UserRepository
import com.ak.contacts.util.UserPreferences
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * 应用程序主视图模型
 * 管理联系人和备份相关的状态和业务逻辑
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val TAG = "MainViewModel"

    private val contactsRepository = ContactsRepository(application)
    private val userRepository = UserRepository(application)

    /**
     * Null means no sign-in request is pending or its result was cleared; register and login set
     * Loading and then each emitted result, while logout and clearAuthState reset it to null.
     */
    var authState by mutableStateOf<Resource<User>?>(null)
        private set

    var currentUser by mutableStateOf<User?>(null)
        private set

    var isLoggedIn by mutableStateOf(false)
        private set

    // 联系人状态
    var contactsState by mutableStateOf<ContactsState>(ContactsState.Loading)
        private set

    // 备份列表状态
    var backupsState by mutableStateOf<Resource<List<BackupInfo>>?>(Resource.Loading())
        private set

    // 备份状态
    var backupState by mutableStateOf<Resource<BackupResponse>?>(null)
        private set

    // 备份操作结果消息
    var backupResultMessage by mutableStateOf<String?>(null)
        private set

    // 恢复状态
    var restoreState by mutableStateOf<Resource<ContactsBackup>?>(null)
        private set

    // 当前选中的备份文件
    var selectedBackup by mutableStateOf<BackupInfo?>(null)
        private set

    /**
     * Runs after the property initializers above, so both repositories already exist. Login state
     * must be assigned before loadBackups, because loadBackups reports an error without it. When
     * logged out, backupsState keeps its initial Loading value.
     */
    init {
        // 初始化用户偏好设置
        UserPreferences.init(application)
        // 检查登录状态
        isLoggedIn = userRepository.isLoggedIn()
        currentUser = userRepository.getCurrentUser()
        Log.d(TAG, "初始化: 登录状态=$isLoggedIn, 用户=${currentUser?.username}")
        loadContacts()
        if (isLoggedIn) {
            loadBackups()
        }
    }

    fun register(username: String, password: String, email: String, phoneNumber: String? = null) {
        Log.d(TAG, "开始注册: username=$username, email=$email")
        authState = Resource.Loading()

        // Each emission replaces authState. On Success, isLoggedIn is set before loadBackups so
        // its login check passes; an Error leaves the previous login state unchanged.
        userRepository.register(username, password, email, phoneNumber)
            .onEach { result ->
                authState = result
                if (result is Resource.Success) {
                    currentUser = result.data
                    isLoggedIn = true
                    loadBackups()
                    Log.d(TAG, "注册成功: ${result.data?.username}")
                } else if (result is Resource.Error) {
                    Log.e(TAG, "注册失败: ${result.message}")
                }
            }
            .launchIn(viewModelScope)
    }

    fun login(username: String, password: String) {
        Log.d(TAG, "开始登录: username=$username")
        authState = Resource.Loading()

        // Same flow handling as register: Success stores the user, marks the session logged in and
        // fetches backups.
        userRepository.login(username, password)
            .onEach { result ->
                authState = result
                if (result is Resource.Success) {
                    currentUser = result.data
                    isLoggedIn = true
                    loadBackups()
                    Log.d(TAG, "登录成功: ${result.data?.username}")
                } else if (result is Resource.Error) {
                    Log.e(TAG, "登录失败: ${result.message}")
                }
            }
            .launchIn(viewModelScope)
    }

    fun logout() {
        Log.d(TAG, "用户注销开始")
        // The reset below runs on every emission whatever its type, so local state is cleared even
        // when the repository reports an error. A flow emitting Loading then Success clears it
        // twice. backupsState returns to Loading, its initial value, rather than null.
        userRepository.logout()
            .onEach { result ->
                when (result) {
                    is Resource.Success -> Log.d(TAG, "注销成功: ${result.data}")
                    is Resource.Error -> Log.e(TAG, "注销出现错误: ${result.message}")
                    is Resource.Loading -> Log.d(TAG, "正在注销...")
                }
                currentUser = null
                isLoggedIn = false
                authState = null

                // 清理备份相关数据
                backupsState = Resource.Loading()
                selectedBackup = null
            }
            .launchIn(viewModelScope)
    }

    // 清除认证状态
    fun clearAuthState() {
        authState = null
    }

    // 加载联系人列表
    fun loadContacts() {
        contactsState = ContactsState.Loading
        // Loading is set synchronously before the coroutine starts. Overlapping calls run as
        // independent coroutines, so whichever finishes last decides contactsState. An empty list
        // maps to Empty rather than Success.
        viewModelScope.launch {
            try {
                val contacts = contactsRepository.getContacts()
                contactsState = if (contacts.isEmpty()) {
                    ContactsState.Empty
                } else {
                    ContactsState.Success(contacts)
                }
            } catch (e: Exception) {
                contactsState = ContactsState.Error(e.localizedMessage ?: "无法加载联系人")
            }
        }
    }

    /**
     * With filterCurrentUser true, the id comes from currentUser?.userId, so a null user sends
     * null, the same as an unfiltered request. This call sets no Loading value, so the previous
     * list stays until the first emission.
     */
    fun loadBackups(filterCurrentUser: Boolean = true) {
        if (!isLoggedIn) {
            // 如果用户未登录，不加载备份
            backupsState = Resource.Error("请先登录再查看备份列表")
            return
        }

        // 传递当前用户ID进行过滤，或者传递null不过滤
        val userId = if (filterCurrentUser) currentUser?.userId else null

        contactsRepository.getBackups(userId)
            .onEach { result ->
                backupsState = result
            }
            .launchIn(viewModelScope)
    }

    // 刷新备份列表 - 强制刷新缓存
    fun refreshBackups() {
        if (!isLoggedIn) {
            return
        }

        // Only Success emissions reach backupsState; Loading and Error leave the displayed list
        // untouched, and errors are only logged. When logged out it returns without any state
        // change.
        contactsRepository.refreshBackupsCache()
            .onEach { result ->
                if (result is Resource.Success) {
                    backupsState = result
                    Log.d(TAG, "备份列表已刷新")
                } else if (result is Resource.Error) {
                    Log.e(TAG, "刷新备份列表失败: ${result.message}")
                }
            }
            .launchIn(viewModelScope)
    }

    // 创建备份
    fun createBackup(backupName: String, description: String? = null) {
        Log.d(TAG, "创建备份开始: 名称=$backupName, 描述=$description")

        // When logged out, both the state and the message are set, so either can drive the UI.
        if (!isLoggedIn) {
            backupState = Resource.Error("请先登录再进行备份")
            backupResultMessage = "请先登录再进行备份"
            return
        }

        backupState = Resource.Loading()
        backupResultMessage = "正在备份联系人..."

        contactsRepository.backupContacts(backupName, description)
            .onEach { result ->
                Log.d(TAG, "备份状态更新: $result")
                backupState = result

                // On success, both the backup list and the contact list are reloaded.
                if (result is Resource.Success) {
                    Log.d(TAG, "备份成功，文件名: ${result.data?.fileName}")
                    backupResultMessage = "备份成功！文件名: ${result.data?.fileName}"
                    // 刷新备份列表
                    loadBackups()
                    loadContacts()
                } else if (result is Resource.Error) {
                    Log.e(TAG, "备份失败: ${result.message}")
                    backupResultMessage = "备份失败: ${result.message}"
                }
            }
            .launchIn(viewModelScope)

        // Logged right after the flow is launched, before any result has arrived.
        Log.d(TAG, "createBackup方法执行完毕，异步操作已启动")
    }

    // 恢复备份
    fun restoreBackup(backup: BackupInfo) {
        if (!isLoggedIn) {
            restoreState = Resource.Error("请先登录再进行恢复")
            return
        }
        // 只允许恢复当前用户的备份
        if (backup.userId != currentUser?.userId) {
            restoreState = Resource.Error("无权限恢复此备份")
            return
        }
        // The selection is recorded only after both checks pass.
        selectedBackup = backup
        restoreState = Resource.Loading()
        contactsRepository.restoreBackup(backup.fileName)
            .onEach { result ->
                restoreState = result
                if (result is Resource.Success) {
                    // 恢复成功后刷新联系人列表
                    loadContacts()
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * 选择备份文件
     */
    fun selectBackup(backup: BackupInfo) {
        // Clearing restoreState keeps a previous restore result from showing against the newly
        // chosen backup.
        selectedBackup = backup
        restoreState = null
    }

    /**
     * 清除备份状态
     */
    fun clearBackupState() {
        backupState = null
        backupResultMessage = null
    }

    /**
     * 清除恢复状态
     */
    fun clearRestoreState() {
        restoreState = null
    }

    /**
     * 清除选中的备份
     */
    fun clearSelectedBackup() {
        selectedBackup = null
        restoreState = null
    }

    // 删除备份（带权限检查）
    fun deleteBackup(backup: BackupInfo) {
        // Failures here are only logged; no state field reflects a rejected or failed delete.
        if (!isLoggedIn) {
            Log.e(TAG, "未登录，无法删除备份")
            return
        }

        // 只允许删除当前用户的备份
        if (backup.userId != currentUser?.userId) {
            Log.e(TAG, "无权限删除此备份")
            return
        }
        // refreshBackups launches its own flow that runs alongside the deletion. Its result may
        // land before or after the reload triggered on success.
        refreshBackups()
        Log.d(TAG, "开始删除备份: ${backup.fileName}")

        viewModelScope.launch {
            try {
                // collect suspends inside this coroutine, so the try/catch also covers exceptions
                // thrown while the flow runs.
                contactsRepository.deleteBackup(backup).collect { result ->
                    if (result is Resource.Success) {
                        Log.d(TAG, "删除备份成功")
                        loadBackups()
                    } else if (result is Resource.Error) {
                        val errorMessage = result.message ?: "未知错误"

                        // 提取更友好的错误信息
                        if (errorMessage.contains("404") || errorMessage.contains("不存在")) {
                            Log.e(TAG, "删除备份失败: 备份文件不存在或已被删除")
                        } else {
                            Log.e(TAG, "删除备份失败: $errorMessage")
                        }
                    } else if (result is Resource.Loading) {
                        Log.d(TAG, "正在删除备份...")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "删除备份过程中发生异常", e)
            }
        }
    }
}

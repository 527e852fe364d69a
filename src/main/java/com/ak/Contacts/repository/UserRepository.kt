/*
 * Handles account registration, login and logout against the remote contacts API and keeps the
 * result in UserPreferences. register, login and logout each return a cold Flow that emits Loading
 * first and then a Success or an Error. The work runs on Dispatchers.IO and starts only when the
 * flow is collected. A successful register or login stores the token and user and sets the
 * logged-in flag, while logout clears local data whatever the server answers. getCurrentUser and
 * isLoggedIn read that same stored state without any network call.
 */
package com.ak.contacts.repository

import android.content.Context
import android.util.Log
import com.ak.contacts.api.ApiClient
import com.ak.contacts.api.ContactsApiService
import com.ak.contacts.model.AuthResponse
import com.ak.contacts.model.LoginRequest
import com.ak.contacts.model.RegisterRequest
import com.ak.contacts.model.User
import com.ak.contacts.util.UserPreferences
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import retrofit2.HttpException
import java.io.IOException
import java.security.GeneralSecurityException

class UserRepository @Throws(IOException::class, GeneralSecurityException::class) constructor(private val context: Context) {
    /**
     * Takes the shared service held by ApiClient, so every repository instance sends its requests
     * through that one object.
     */
    private val apiService: ContactsApiService = ApiClient.apiService
    private val TAG = "UserRepository"
    
    init {
        // 初始化用户偏好设置
        UserPreferences.init(context)
    }
    
    /**
     * 注册新用户
     * @param username 用户名
     * @param password 密码
     * @param email 邮箱
     * @param phoneNumber 手机号（可选）
     * @return Flow<Resource<User>>
     */
    fun register(username: String, password: String, email: String, phoneNumber: String? = null): Flow<Resource<User>> = flow {
        Log.d(TAG, "开始注册流程")
        // Loading goes out before the request so a collector can show progress while the network
        // call is pending.
        emit(Resource.Loading())
        
        try {
            val registerRequest = RegisterRequest(username, password, email, phoneNumber)
            val response = apiService.register(registerRequest)
            
            // All three conditions must hold: a "success" status with a missing token or user
            // falls to the else branch and leaves stored data untouched.
            if (response.status == "success" && response.token != null && response.user != null) {
                // 保存用户信息到本地
                UserPreferences.saveToken(response.token)
                UserPreferences.saveUser(response.user)
                // register and login are the only places in this class that set this flag to true.
                UserPreferences.isLoggedIn = true
                Log.d(TAG, "注册成功: ${response.user.username}")
                emit(Resource.Success(response.user))
            } else {
                Log.e(TAG, "注册失败: ${response.message}")
                emit(Resource.Error(response.message))
            }
        } catch (e: Exception) {
            Log.e(TAG, "注册异常", e)
            
            // 处理特定的HTTP错误
            val errorMessage = when (e) {
                is HttpException -> {
                    try {
                        // An error body can be read only once, so it is kept in a local and reused
                        // for both logging and parsing.
                        val errorBody = e.response()?.errorBody()?.string()
                        Log.d(TAG, "注册HTTP异常响应体: $errorBody")
                        
                        if (!errorBody.isNullOrEmpty()) {
                            val gson = Gson()
                            // A body that is not valid JSON makes fromJson throw, and the catch
                            // below falls back to the status-code messages; a parsed body without
                            // a message yields the generic registration-failure text.
                            val authResponse = gson.fromJson(errorBody, AuthResponse::class.java)
                            authResponse.message ?: "注册失败"
                        } else {
                            // With no body, the status code picks the message: for example, 409
                            // gives the "username or email already exists" text, and 502 falls
                            // through to the generic retry text.
                            when (e.code()) {
                                400 -> "注册信息有误"
                                409 -> "用户名或邮箱已存在"
                                500 -> "服务器内部错误"
                                else -> "注册失败，请重试"
                            }
                        }
                    } catch (parseException: Exception) {
                        // 如果读取或解析响应体失败，根据状态码返回默认消息
                        Log.e(TAG, "解析注册错误响应失败", parseException)
                        // This repeats the mapping above, so a failed read or parse still gives a
                        // message for the specific status code.
                        when (e.code()) {
                            400 -> "注册信息有误"
                            409 -> "用户名或邮箱已存在"
                            500 -> "服务器内部错误"
                            else -> "注册失败，请重试"
                        }
                    }
                }
                else -> {
                    // 根据异常类型提供更具体的错误信息
                    when {
                        // The checks run in order and the first matching substring wins. The match
                        // is case-sensitive, and a null localizedMessage fails every check and
                        // reaches the generic fallback.
                        e.localizedMessage?.contains("timeout") == true -> "网络连接超时，请检查网络后重试"
                        e.localizedMessage?.contains("Unable to resolve host") == true -> "无法连接到服务器，请检查网络连接"
                        e.localizedMessage?.contains("Connection refused") == true -> "服务器连接被拒绝，请稍后重试"
                        e.localizedMessage?.contains("No address associated with hostname") == true -> "网络异常，请检查网络设置"
                        else -> "网络连接失败，请检查网络后重试"
                    }
                }
            }
            // Every caught exception ends in one Error emission, and nothing is rethrown to the
            // collector.
            emit(Resource.Error(errorMessage))
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * 用户登录
     * @param username 用户名
     * @param password 密码
     * @return Flow<Resource<User>>
     */
    fun login(username: String, password: String): Flow<Resource<User>> = flow {
        Log.d(TAG, "开始登录流程")
        emit(Resource.Loading())
        
        try {
            val loginRequest = LoginRequest(username, password)
            val response = apiService.login(loginRequest)
            
            // Uses the same acceptance rule as register: the status, token and user must all be
            // present before anything is stored.
            if (response.status == "success" && response.token != null && response.user != null) {
                // 保存用户信息到本地
                UserPreferences.saveToken(response.token)
                UserPreferences.saveUser(response.user)
                UserPreferences.isLoggedIn = true
                Log.d(TAG, "登录成功: ${response.user.username}")
                emit(Resource.Success(response.user))
            } else {
                Log.e(TAG, "登录失败: ${response.message}")
                emit(Resource.Error(response.message))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "登录异常", e)
            
            // 处理特定的HTTP错误
            val errorMessage = when (e) {
                is HttpException -> {
                    try {
                        val errorBody = e.response()?.errorBody()?.string()
                        Log.d(TAG, "HTTP异常响应体: $errorBody")
                        
                        if (!errorBody.isNullOrEmpty()) {
                            val gson = Gson()
                            val authResponse = gson.fromJson(errorBody, AuthResponse::class.java)
                            authResponse.message ?: "登录失败"
                        } else {
                            // Login maps a different set of codes from register: 401 gives the
                            // wrong-credentials text and 403 the account-disabled text, while 409
                            // has no entry and gets the generic text.
                            when (e.code()) {
                                401 -> "用户名或密码错误"
                                404 -> "服务不可用"
                                403 -> "账户被禁用"
                                500 -> "服务器内部错误"
                                else -> "登录失败，请重试"
                            }
                        }
                    } catch (parseException: Exception) {
                        // 如果读取或解析响应体失败，根据状态码返回默认消息
                        Log.e(TAG, "解析错误响应失败", parseException)
                        when (e.code()) {
                            401 -> "用户名或密码错误"
                            404 -> "服务不可用"
                            403 -> "账户被禁用"
                            500 -> "服务器内部错误"
                            else -> "登录失败，请重试"
                        }
                    }
                }
                else -> {
                    // 根据异常类型提供更具体的错误信息
                    when {
                        e.localizedMessage?.contains("timeout") == true -> "网络连接超时，请检查网络后重试"
                        e.localizedMessage?.contains("Unable to resolve host") == true -> "无法连接到服务器，请检查网络连接"
                        e.localizedMessage?.contains("Connection refused") == true -> "服务器连接被拒绝，请稍后重试"
                        e.localizedMessage?.contains("No address associated with hostname") == true -> "网络异常，请检查网络设置"
                        else -> "网络连接失败，请检查网络后重试"
                    }
                }
            }
            
            emit(Resource.Error(errorMessage))
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * 用户注销
     * @return Flow<Resource<String>>
     */
    fun logout(): Flow<Resource<String>> = flow {
        Log.d(TAG, "开始用户注销流程")
        emit(Resource.Loading())
        
        try {
            // The stored user decides whether the server is contacted, because without it there is
            // no userId to send.
            val user = UserPreferences.user
            if (user == null) {
                Log.d(TAG, "本地注销: 用户未登录")
                // Clearing here still drops anything else that may remain stored, such as a token
                // without a user.
                UserPreferences.clear()
                emit(Resource.Success("已注销"))
                // Ends the flow early, so no network call is made.
                return@flow
            }
            
            // If this call throws, control goes straight to the catch, which also clears local
            // data.
            val response = apiService.logout(user.userId)
            
            // 无论服务器响应如何，都清除本地数据
            Log.d(TAG, "服务器注销响应: ${response.status}: ${response.message}")
            // Local data is cleared before the status is checked, so the user is logged out
            // locally even when the server reports a failure.
            UserPreferences.clear()
            
            // 根据服务器响应状态返回相应结果
            if (response.status == "success") {
                emit(Resource.Success(response.message))
            } else {
                // 本地数据已清除，但仍返回服务器的错误信息
                emit(Resource.Error(response.message))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "注销过程中发生异常", e)
            // 即使服务器请求失败，也要清除本地数据
            UserPreferences.clear()
            // The text embeds the exception's localized message; if that message is null, the
            // string template inserts "null".
            emit(Resource.Error("注销过程中发生异常: ${e.localizedMessage}"))
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * 本地注销（仅清除本地数据）
     */
    fun logoutLocally() {
        Log.d(TAG, "执行本地注销")
        // Unlike logout, this has no Flow, no Loading state and no server call, and it returns
        // once local data is cleared.
        UserPreferences.clear()
    }
    
    /**
     * 获取当前登录用户
     * @return User?
     */
    fun getCurrentUser(): User? {
        // Reads straight from UserPreferences on the calling thread, without touching the network.
        return UserPreferences.user
    }
    
    /**
     * 检查用户是否已登录
     * @return Boolean
     */
    fun isLoggedIn(): Boolean {
        // Returns the stored flag; in this class only a successful register or login sets it to
        // true.
        return UserPreferences.isLoggedIn
    }
}

package com.ak.contacts

import androidx.compose.ui.test.isDialog
import com.ak.contacts.api.ContactsApiService
import com.ak.contacts.model.BackupInfo
import com.ak.contacts.model.Contact
import com.ak.contacts.repository.ContactsRepository
import com.ak.contacts.repository.Resource
import com.ak.contacts.repository.UserRepository
import com.ak.contacts.util.UserPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import java.lang.reflect.Proxy
import java.util.Date

/** The rules and error paths that the jobs rest on. */
class RulesTest : AppTest() {
    private fun <T> Flow<Resource<T>>.result() = runBlocking { last() }

    // A server that answers every call with this HTTP status and an empty body.
    private fun UserRepository.againstServerAnswering(status: Int) = apply {
        val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ContactsApiService::class.java)) { _, _, _ ->
            throw HttpException(Response.error<Any>(status, "".toResponseBody()))
        }
        UserRepository::class.java.getDeclaredField("apiService").apply { isAccessible = true }.set(this, api)
    }

    private fun loggedIn(): UserRepository {
        val users = UserRepository(context)
        assertTrue(users.register(newName(), "secret", "me@example.com").result() is Resource.Success)
        return users
    }

    @Test
    fun `auth errors without a JSON body show the message for their status`() {
        assertEquals("用户名或邮箱已存在", UserRepository(context).againstServerAnswering(409).register("a", "b", "c").result().message)
        assertEquals("用户名或密码错误", UserRepository(context).againstServerAnswering(401).login("a", "b").result().message)
        assertFalse(UserPreferences.isLoggedIn)
    }

    @Test
    fun `log out clears the session even when the server fails`() {
        val users = loggedIn().againstServerAnswering(500)
        assertTrue(users.logout().result() is Resource.Error)
        assertFalse(UserPreferences.isLoggedIn)
        assertNull(UserPreferences.user)
    }

    @Test
    fun `backup needs contacts and a login`() {
        launch()
        tap("联系人")
        tap("测试备份")
        waitFor("没有账号？去注册")
        assertTrue(compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty())

        val user = registerInApp()
        tap("测试备份")
        tap("开始备份")
        waitFor("备份失败: 没有可备份的联系人")
        assertTrue(runBlocking { api.getBackups(user.userId) }.data.isEmpty())
    }

    @Test
    fun `delete and restore refuse another user's backup, and delete reports one the server no longer has`() {
        val others = backupOnServer(registerOnServer(), listOf(Contact("Eve", "13800000009")))
        loggedIn()
        val me = UserPreferences.user!!
        val repository = ContactsRepository(context)

        assertEquals("无权限恢复此备份", repository.restoreBackup(others.fileName).result().message)
        assertTrue(contactManager.getAllContacts().isEmpty())
        val othersInfo = BackupInfo(others.fileName, "someone else", Date(), "备份", null, 1)
        assertEquals("无权限删除此备份", repository.deleteBackup(othersInfo).result().message)

        val gone = BackupInfo("gone.json", me.userId, Date(), "备份", null, 1)
        assertEquals("备份文件不存在或已被删除", repository.deleteBackup(gone).result().message)
    }
}

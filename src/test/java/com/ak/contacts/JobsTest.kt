package com.ak.contacts

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.isDialog
import com.ak.contacts.api.DateTypeAdapter
import com.ak.contacts.model.Contact
import com.ak.contacts.util.UserPreferences
import com.google.gson.JsonPrimitive
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** One test a job of the app, from MainActivity through its screens, against the stand-ins. */
class JobsTest : AppTest() {
    private val alice = Contact("Alice", "13800000001", "alice@example.com")
    private val bob = Contact("Bob", "13800000002")

    @Test
    fun `1 start shows Login and reaches Contacts, Backups and Profile`() {
        launch()
        waitFor("没有账号？去注册")
        registerInApp()
        tap("备份")
        waitFor("备份列表")
        tap("我的")
        waitFor("个人资料")
        tap("联系人")
        waitFor("我的联系人")
    }

    @Test
    fun `2 register saves the session and shows Contacts, a taken name shows the 409 message`() {
        val taken = registerOnServer()
        launch()
        tap("没有账号？去注册")
        type("用户名", taken.username)
        type("密码", "secret")
        type("邮箱", "other@example.com")
        tap("注册")
        waitFor("用户名已存在")

        type("用户名", newName())
        tap("注册")
        waitFor("我的联系人")
        assertTrue(UserPreferences.isLoggedIn)
        assertEquals("other@example.com", UserPreferences.user?.email)
    }

    @Test
    fun `3 login shows Contacts, a wrong password the error, and a relaunch starts at Contacts`() {
        val user = registerOnServer()
        val httpLog = Logger.getLogger(OkHttpClient::class.java.name)
        val logged = StringBuffer()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.append(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        httpLog.addHandler(handler)
        launch()
        type("用户名", user.username)
        type("密码", "wrong")
        tap("登录")
        waitFor("用户名或密码错误")
        type("密码", "secret")
        tap("登录")
        waitFor("我的联系人")
        httpLog.removeHandler(handler)
        assertFalse("the password is logged", logged.contains("secret"))

        launch()
        waitFor("我的联系人")
        assertFalse(shows("没有账号？去注册"))
    }

    @Test
    fun `4 contacts screen asks for the permission and lists the phone's contacts`() {
        shadowOf(context).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        launch()
        tap("联系人")
        waitFor("没有联系人")
        contactManager.addContacts(listOf(alice, bob))
        scenario!!.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertTrue(Manifest.permission.READ_CONTACTS in request.requestedPermissions)
            shadowOf(context).grantPermissions(*request.requestedPermissions)
            val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
        }
        waitFor("Alice")
        assertTrue(shows("电话: 13800000001") && shows("邮箱: alice@example.com") && shows("Bob"))
        assertFalse(shows("没有联系人"))
    }

    @Test
    fun `5 backup sends the phone's contacts to the server`() {
        contactManager.addContacts(listOf(alice, bob))
        launch()
        val user = registerInApp()
        tap("测试备份")
        tap("开始备份")
        waitFor("备份成功！文件名: ", substring = true)

        val backups = runBlocking { api.getBackups(user.userId) }.data
        assertEquals(1, backups.size)
        assertEquals(2, backups[0].contacts)
        assertTrue(shows("备份成功！文件名: ${backups[0].fileName}"))
    }

    @Test
    fun `6 backups screen lists the user's backups only`() {
        launch()
        val user = registerInApp()
        tap("备份")
        waitFor("没有可用的备份")

        backupOnServer(user, listOf(alice, bob), name = "周末备份", description = "换机前")
        backupOnServer(registerOnServer(), listOf(alice), name = "别人的备份")
        tap("刷新")
        waitFor("周末备份")
        val backup = runBlocking { api.getBackups(user.userId) }.data.single()
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(backup.backupTime)
        assertTrue(shows("备份时间: $time") && shows("联系人数量: 2") && shows("描述: 换机前"))
        assertFalse(shows("别人的备份"))

        // Backup times go over the wire in UTC, whatever the phone's time zone.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            val adapter = DateTypeAdapter()
            assertEquals("1970-01-01T00:00:00Z", adapter.serialize(Date(0), null, null).asString)
            assertEquals(Date(0), adapter.deserialize(JsonPrimitive("1970-01-01T00:00:00Z"), null, null))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun `7 restore writes the backup's contacts to the phone`() {
        launch()
        val user = registerInApp()
        backupOnServer(user, listOf(alice, bob), name = "旧手机")
        tap("备份")
        tap("刷新")
        waitFor("旧手机")
        tap("旧手机")
        tap("开始恢复")
        assertTrue(compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty())
        tap("开始恢复")
        waitFor("恢复成功！成功导入 2 个联系人。")

        assertEquals(listOf(alice, bob), contactManager.getAllContacts())
        tap("返回")
        tap("联系人")
        waitFor("Alice")
        assertTrue(shows("Bob"))
    }

    @Test
    fun `8 delete removes the backup from the server and the list`() {
        launch()
        val user = registerInApp()
        backupOnServer(user, listOf(alice), name = "要删除的备份")
        tap("备份")
        tap("刷新")
        waitFor("要删除的备份")
        tap("要删除的备份")
        tap("删除备份")
        tap("删除")
        waitFor("没有可用的备份")

        assertTrue(runBlocking { api.getBackups(user.userId) }.data.isEmpty())
        assertFalse(shows("要删除的备份"))
    }

    @Test
    fun `9 profile shows the user, and log out clears the session`() {
        launch()
        val user = registerInApp()
        tap("我的")
        waitFor(user.username)
        assertTrue(shows("邮箱: ${user.email}"))
        tap("退出登录")
        waitFor("没有账号？去注册")
        assertFalse(UserPreferences.isLoggedIn)
        assertNull(UserPreferences.user)

        tap("备份")
        waitFor("没有账号？去注册")
        assertFalse(shows("备份列表"))
    }
}

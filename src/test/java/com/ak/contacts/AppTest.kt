package com.ak.contacts

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ak.contacts.api.ApiClient
import com.ak.contacts.model.Contact
import com.ak.contacts.model.ContactsBackup
import com.ak.contacts.model.RegisterRequest
import com.ak.contacts.model.User
import com.ak.contacts.stubs.AppHost
import com.ak.contacts.stubs.tap
import com.ak.contacts.stubs.type
import com.ak.contacts.util.ContactManager
import com.ak.contacts.util.UserPreferences
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** Launches MainActivity against the stand-ins and taps through it as a person would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected var scenario: ActivityScenario<MainActivity>? = null
    protected val context: Application get() = ApplicationProvider.getApplicationContext()
    protected val contactManager get() = ContactManager(context)
    protected val api get() = ApiClient.apiService

    // A new app process each test: androidx keeps the first test's Application for AndroidViewModels otherwise.
    @Before
    fun prepareHost() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        AppHost.prepare()
    }

    @After
    fun closeApp() {
        scenario?.close()
    }

    protected fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    protected fun tap(text: String) = compose.tap(text)

    protected fun type(label: String, text: String) = compose.type(label, text)

    // Answers from the server stand-in come on other threads: idles the app until the text shows.
    protected fun waitFor(text: String, substring: Boolean = false) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!shows(text, substring)) {
            check(System.currentTimeMillis() < deadline) { "\"$text\" not shown" }
            Thread.sleep(20)
        }
    }

    protected fun shows(text: String, substring: Boolean = false): Boolean {
        compose.waitForIdle()
        return compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun newName() = "u" + UUID.randomUUID().toString().take(8)

    /** Registers a new user through the Register screen, from the Login screen; ends on Contacts. */
    protected fun registerInApp(name: String = newName()): User {
        tap("没有账号？去注册")
        type("用户名", name)
        type("密码", "secret")
        type("邮箱", "$name@example.com")
        tap("注册")
        waitFor("我的联系人")
        return checkNotNull(UserPreferences.user)
    }

    protected fun registerOnServer(name: String = newName()): User =
        runBlocking { checkNotNull(api.register(RegisterRequest(name, "secret", "$name@example.com")).user) }

    protected fun backupOnServer(user: User, contacts: List<Contact>, name: String = "备份", description: String? = null) =
        runBlocking { api.backupContacts(ContactsBackup(user.userId, contacts = contacts, backupName = name, description = description)) }
}

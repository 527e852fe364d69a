/*
 * Stand-in for the phone that hosts the app under Robolectric: before MainActivity starts, it starts the
 * contacts server stand-in once and points ApiClient at it (system property contacts.api.url), registers
 * the contacts store stand-in, and grants the contacts permissions as a user would in the system dialog.
 */
package com.ak.contacts.stubs

import android.Manifest
import android.provider.ContactsContract
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object AppHost {
    val server: ContactsServer by lazy {
        ContactsServer().start().also { System.setProperty("contacts.api.url", it.url) }
    }

    fun prepare() {
        server
        Robolectric.setupContentProvider(ContactsStoreProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    }
}

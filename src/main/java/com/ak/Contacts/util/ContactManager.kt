package com.ak.contacts.util

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import com.ak.contacts.model.Contact

/**
 * 通过 ContentResolver 读写手机通讯录
 */
class ContactManager(private val context: Context) {

    /**
     * 读取所有联系人：姓名、第一个电话号码和第一个邮箱（如果有）
     */
    fun getAllContacts(): List<Contact> {
        val names = LinkedHashMap<Long, String>()
        val phones = HashMap<Long, String>()
        val emails = HashMap<Long, String>()
        context.contentResolver.query(
            Data.CONTENT_URI,
            arrayOf(Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1),
            "${Data.MIMETYPE} IN (?, ?)",
            arrayOf(Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE),
            "${Data.DISPLAY_NAME} ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val contactId = cursor.getLong(0)
                names.getOrPut(contactId) { cursor.getString(1) ?: "" }
                val values = if (cursor.getString(2) == Phone.CONTENT_ITEM_TYPE) phones else emails
                cursor.getString(3)?.let { values.getOrPut(contactId) { it } }
            }
        }
        return names.map { (contactId, name) -> Contact(name, phones[contactId] ?: "", emails[contactId]) }
    }

    /**
     * 把每个联系人写入通讯录：一个原始联系人及其姓名、电话和邮箱
     */
    fun addContacts(contacts: List<Contact>) {
        for (contact in contacts) {
            val rawContactUri = context.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues()) ?: continue
            val rawContactId = ContentUris.parseId(rawContactUri)
            insertData(rawContactId, StructuredName.CONTENT_ITEM_TYPE, contact.name)
            insertData(rawContactId, Phone.CONTENT_ITEM_TYPE, contact.phoneNumber)
            contact.email?.let { insertData(rawContactId, Email.CONTENT_ITEM_TYPE, it) }
        }
    }

    private fun insertData(rawContactId: Long, mimeType: String, value: String) {
        val values = ContentValues().apply {
            put(Data.RAW_CONTACT_ID, rawContactId)
            put(Data.MIMETYPE, mimeType)
            put(Data.DATA1, value)
        }
        context.contentResolver.insert(Data.CONTENT_URI, values)
    }
}

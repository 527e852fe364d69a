/*
 * Stand-in for the phone's contacts store (the ContactsContract provider that Android gives and Robolectric
 * lacks): an in-memory SQLite database that answers exactly what util.ContactManager asks of it, the insert
 * of a raw contact, the insert of its data rows (name, phone, email) and the query of data rows joined with
 * their contact's name. Registered under ContactsContract.AUTHORITY by AppHost.
 */
package com.ak.contacts.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

class ContactsStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)")
        db.execSQL(
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, " +
                "mimetype TEXT NOT NULL, data1 TEXT)"
        )
        // Each raw contact stands for one contact here, so contact_id is its raw contact's id.
        db.execSQL(
            "CREATE VIEW data_view AS SELECT data.*, data.raw_contact_id AS contact_id, " +
                "name.data1 AS display_name FROM data LEFT JOIN data AS name " +
                "ON name.raw_contact_id = data.raw_contact_id AND name.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}'"
        )
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        require(uri == Data.CONTENT_URI) { "Unknown URI $uri" }
        return db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = when (uri) {
            RawContacts.CONTENT_URI -> "raw_contacts"
            Data.CONTENT_URI -> "data"
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, "_id", values))
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
}

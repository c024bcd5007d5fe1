/*
 * A content provider registered under the contacts authority and backed by an in-memory SQLite
 * database with a contacts table and a phones table. Tests build data through add, which links
 * each number to its contact's row id. query routes each request by the first path segment of its
 * URI, and the write calls do nothing.
 */
package org.velrivex.app.callsrecall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Stands in for the phone's Contacts app in tests: contacts with their numbers, answering the
 * contacts, phones and phone-lookup queries that the app makes.
 */
public class FakeContacts extends ContentProvider {
    private SQLiteDatabase mDb;

    static FakeContacts install() {
        // Registering under ContactsContract.AUTHORITY makes the app's ContentResolver queries on
        // contacts URIs reach this provider.
        return Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so every installed provider starts with empty
        // tables.
        mDb = SQLiteDatabase.create(null);
        // Column names match the ContactsContract ones (_id, display_name, has_phone_number,
        // contact_id, and data1 for the number), so the app's projections and selections work
        // unchanged.
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
        mDb.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT)");
        return true;
    }

    /** Adds a contact; a null number gives a contact without a phone number. */
    FakeContacts add(String name, String number) {
        final ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("has_phone_number", number == null ? 0 : 1);
        // The returned row id is the contact's _id, since _id is an INTEGER PRIMARY KEY.
        final long id = mDb.insert("contacts", null, contact);
        if (number != null) {
            final ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("data1", number);
            mDb.insert("phones", null, phone);
        }
        return this;
    }

    /** Makes every contacts query fail. */
    void broken() {
        mDb.execSQL("DROP TABLE contacts");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        final String kind = uri.getPathSegments().get(0);
        if ("phone_lookup".equals(kind)) {
            // A lookup URI ends with the number; the join returns the names of the contacts that
            // have it and ignores the caller's projection.
            return mDb.rawQuery("SELECT display_name FROM contacts JOIN phones ON _id = contact_id WHERE data1 = ?",
                    new String[] {uri.getLastPathSegment()});
        }
        // Paths under data go to phones; everything else goes to contacts.
        return mDb.query("data".equals(kind) ? "phones" : "contacts", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

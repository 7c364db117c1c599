/*
 * An in-memory contacts ContentProvider for tests, registered under the ContactsContract authority
 * so the app's resolver queries reach it. query() picks its result by the first path segment: a
 * phone lookup by number, phone data by contact id, or else the contact rows. Every answer is a
 * fresh MatrixCursor built from the rows added so far. Inserts, updates and deletes change
 * nothing.
 */
package com.belvaren.recordercall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Test contacts provider: PhoneLookup filter (display_name of a known number), Contacts rows
 * (_id, display_name, has_phone_number) and Phone rows ("contact_id = ?", data1). Ids start at 1.
 */
public class FakeContacts extends ContentProvider {
    /**
     * Each row is {id, name, number}, where id is the row's 1-based position as text and number
     * may be null.
     */
    private final List<String[]> rows = new ArrayList<String[]>();

    public static FakeContacts register() {
        // Creates the provider and attaches it to the contacts authority; the returned instance is
        // then filled with add().
        return Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    /** number may be null for a contact without one. */
    public FakeContacts add(String name, String number) {
        // The id is taken before adding, so the first row gets "1" and the second "2". A repeated
        // name or number simply adds another row.
        rows.add(new String[] { String.valueOf(rows.size() + 1), name, number });
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cur;
        if (path.get(0).equals("phone_lookup")) {
            cur = new MatrixCursor(new String[] { "_id", "display_name", "number" });
            for (String[] r : rows) {
                // The number must equal the last path segment exactly, so "555-1234" would not
                // match a stored "5551234".
                if (uri.getLastPathSegment().equals(r[2])) cur.addRow(r);
            }
        } else if (path.get(0).equals("data")) {
            cur = new MatrixCursor(new String[] { "contact_id", "data1" });
            for (String[] r : rows) {
                // Only args[0] is used as the contact id. Rows without a number give no phone
                // data.
                if (r[2] != null && r[0].equals(args[0])) cur.addRow(new String[] { r[0], r[2] });
            }
        } else {
            cur = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
            for (String[] r : rows) {
                // A path with one segment lists every contact, while contacts/2 gives only the row
                // with id "2". has_phone_number is "0" when the number is null.
                if (path.size() < 2 || r[0].equals(path.get(1))) cur.addRow(new String[] { r[0], r[1], r[2] == null ? "0" : "1" });
            }
        }
        return cur;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) { return null; }

    /**
     * Writes are not supported: insert returns null, and delete and update report 0 rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

/*
 * Tests the Contact plugin's add, find and remove against Contacts, an in-memory ContentProvider
 * registered under ContactsContract.AUTHORITY. Contacts keeps raw contacts and their data rows in
 * SQLite, and serves ContactsContract's contacts and data addresses from two views built over
 * them. Read and write contact permissions are granted before the activity starts.
 */
package calsator.client.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ContactPluginTest extends PluginTest {

    /** The device's contacts: raw contacts and their data rows, as ContactsContract reads them. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database, which is lost when the
            // provider goes away.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, account_type, account_name)");
            db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1, data2, data3)");
            // A contact's _id and lookup are both its raw contact _id. Its display_name is data1
            // of its structured name data row.
            db.execSQL("CREATE VIEW contacts AS SELECT _id, _id AS lookup, (SELECT data1 FROM data WHERE raw_contact_id = r._id"
                    + " AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM raw_contacts r");
            // data_view adds to each data row its contact_id and the contact's display_name, as
            // ContactsContract's data rows carry them.
            db.execSQL("CREATE VIEW data_view AS SELECT d.*, raw_contact_id AS contact_id, c.display_name FROM data d"
                    + " JOIN contacts c ON c._id = d.raw_contact_id");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // An address whose first path segment is data reads data_view; any other address reads
            // contacts.
            String table = uri.getPathSegments().get(0).equals("data") ? "data_view" : "contacts";
            return db.query(table, projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(StructuredName.MIMETYPE))) {
                // For a structured name row, the display name is the given and family names joined
                // by a space, for example Ann and Lee give Ann Lee.
                values.put(StructuredName.DISPLAY_NAME, values.getAsString(StructuredName.GIVEN_NAME) + " " + values.getAsString(StructuredName.FAMILY_NAME));
            }
            // Only the RawContacts address writes raw_contacts; every other address writes to
            // data.
            String table = uri.equals(ContactsContract.RawContacts.CONTENT_URI) ? "raw_contacts" : "data";
            // The new row id is appended to the address, as ContentResolver.insert callers expect.
            return ContentUris.withAppendedId(uri, db.insert(table, null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The id is the address's last segment. The contact's data rows go first, and the
            // count returned is of raw contacts deleted.
            String[] id = {uri.getLastPathSegment()};
            db.delete("data", "raw_contact_id = ?", id);
            return db.delete("raw_contacts", "_id = ?", id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void addFindRemove() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The provider must be registered before start(), so the plugin's queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        WebView view = start();

        call(view, "c1", "Contact", "add", "{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"mobile\":\"010-1234\",\"email\":\"ann@example.com\"}");
        call(view, "c2", "Contact", "add", "{\"firstName\":\"Bob\",\"lastName\":\"Kim\",\"work\":\"02-555\"}");
        // A successful add answers with an empty result array.
        assertArrayEquals(ok("[]"), answer(view, "c1"));

        // Only Ann's mobile number contains 1234, so the search finds one contact.
        call(view, "c3", "Contact", "find", "*", "1234");
        JSONArray found = new JSONArray(answer(view, "c3")[1]).getJSONArray(0);
        assertEquals(1, found.length());
        JSONObject ann = found.getJSONObject(0);
        assertEquals("Ann Lee", ann.getString("displayName"));
        assertEquals("[{\"mobile\":\"010-1234\"}]", ann.getJSONArray("phoneNumbers").toString());
        assertEquals("[\"ann@example.com\"]", ann.getJSONArray("email").toString());

        call(view, "c4", "Contact", "remove", ann.getString("id"));
        // After Ann is removed, a phone search with an empty value returns Bob alone. His id is 2
        // because rows are numbered in insert order, and his email list is empty.
        call(view, "c5", "Contact", "find", "phone", "");
        assertArrayEquals(ok("[]"), answer(view, "c4"));
        JSONArray left = new JSONArray(answer(view, "c5")[1]).getJSONArray(0);
        assertEquals("[{\"id\":\"2\",\"displayName\":\"Bob Kim\",\"phoneNumbers\":[{\"work\":\"02-555\"}],\"email\":[]}]", left.toString());
    }
}

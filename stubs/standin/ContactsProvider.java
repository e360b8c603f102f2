/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It answers phone-number lookups and opens display photos for the contacts that the host
 * side adds; the host registers it with Robolectric.setupContentProvider.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private static class Contact {
        long id;
        String name, number;
        byte[] photo;
    }

    private final List<Contact> contacts = new ArrayList<>();

    /** Adds a contact; photo holds its display photo's encoded bytes, or null for none. */
    public void addContact(long id, String name, String number, byte[] photo) {
        Contact contact = new Contact();
        contact.id = id;
        contact.name = name;
        contact.number = number;
        contact.photo = photo;
        contacts.add(contact);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Answers content://com.android.contacts/phone_lookup/NUMBER with the matching contacts. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only _ID and DISPLAY_NAME get values, and any other requested column stays null.
        // Selection, selectionArgs and sortOrder are ignored, where the real contacts provider
        // applies them.
        MatrixCursor cursor = new MatrixCursor(projection);
        String number = uri.getLastPathSegment();
        for (Contact contact : contacts) {
            if (PhoneNumberUtils.compare(contact.number, number)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    if (PhoneLookup._ID.equals(projection[i])) {
                        row[i] = contact.id;
                    } else if (PhoneLookup.DISPLAY_NAME.equals(projection[i])) {
                        row[i] = contact.name;
                    }
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    /** Opens content://com.android.contacts/contacts/ID/display_photo. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = Long.parseLong(uri.getPathSegments().get(1));
        for (Contact contact : contacts) {
            if (contact.id == id && contact.photo != null) {
                File file = new File(getContext().getCacheDir(), "contact_photo_" + id);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(contact.photo);
                } catch (IOException e) {
                    throw new FileNotFoundException(e.toString());
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException("No display photo for " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null comes back, where the real provider inserts a row and returns
        // its URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

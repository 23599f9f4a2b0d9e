// Stand-in for the phone's contacts provider and its contact / photo pickers (other apps on the phone): the contacts a tester sets, served under ContactsContract's authority on Robolectric.
package standin.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Call install() in the test, add contacts, then answer the pickers the app starts with pick(),
 * pickPhoto() or cancel(). Data row ids: phone = id * 10 + 1, e-mail = id * 10 + 2.
 */
public class FakeContacts {
    /** One contact: the id is the contact id the app stores; photo (PNG bytes) may be null. */
    public static class Contact {
        public final long id;
        public final String name, phone, email;
        public byte[] photo;

        Contact(long id, String name, String phone, String email) {
            this.id = id;
            this.name = name;
            this.phone = phone;
            this.email = email;
        }

        public Uri contactUri() {
            return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        }

        public Uri phoneUri() {
            return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id * 10 + 1);
        }

        public Uri emailUri() {
            return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id * 10 + 2);
        }
    }

    private static final String[] COLUMNS = {"_id", "contact_id", "display_name", "has_phone_number", "data1", "data2", "mimetype", "data15"};
    private static final Pattern WHERE = Pattern.compile("\\s*(\\w+)\\s*=\\s*(\\?|'[^']*'|\\S+)\\s*");

    private final Provider provider;
    private final Media media;

    private FakeContacts(Provider provider, Media media) {
        this.provider = provider;
        this.media = media;
    }

    /**
     * Registers the provider under ContactsContract.AUTHORITY, the media store's file scan under
     * MediaStore.AUTHORITY, and the contacts app's e-mail picker and a camera as apps that answer
     * ACTION_PICK on Email.CONTENT_URI and ACTION_IMAGE_CAPTURE.
     */
    public static FakeContacts install(Context context) {
        FakeContacts contacts = new FakeContacts(Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY),
                Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK).setData(ContactsContract.CommonDataKinds.Email.CONTENT_URI),
                app("com.android.contacts", "com.android.contacts.PickerActivity"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("com.android.camera", "com.android.camera.CaptureActivity"));
        return contacts;
    }

    private static ResolveInfo app(String packageName, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activity;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    /** Adds a contact; phone or email may be null. */
    public Contact add(long id, String name, String phone, String email) {
        Contact contact = new Contact(id, name, phone, email);
        provider.contacts.add(contact);
        return contact;
    }

    public List<Contact> contacts() {
        return new ArrayList<>(provider.contacts);
    }

    public void clear() {
        provider.contacts.clear();
    }

    /**
     * Answers the activity's next ACTION_PICK as the contacts app does: a pick on Phone.CONTENT_URI
     * returns the phone data row, on Email.CONTENT_URI the e-mail row, on Contacts.CONTENT_URI the
     * contact. Pass the activity that hosts the fragment. False when no pick is waiting.
     */
    public boolean pick(Activity activity, Contact contact) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        Uri asked = request.intent.getData();
        Uri result = ContactsContract.CommonDataKinds.Phone.CONTENT_URI.equals(asked) ? contact.phoneUri()
                : ContactsContract.CommonDataKinds.Email.CONTENT_URI.equals(asked) ? contact.emailUri()
                : contact.contactUri();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(result));
        return true;
    }

    /** The user backs out of the activity's next picker. */
    public boolean cancel(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        return true;
    }

    /**
     * Answers the activity's next gallery pick (a content URI serving a PNG) or camera capture (the
     * PNG written to EXTRA_OUTPUT) with a 64x64 picture of this colour.
     */
    public boolean pickPhoto(Activity activity, int color) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        final byte[] png = png(color);
        Intent data = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            String path = "file".equals(out.getScheme()) ? out.getPath() : media.files.get(out);
            try (FileOutputStream file = new FileOutputStream(path)) {
                file.write(png);
            }
        } else {
            Uri uri = media.newUri("");
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
            data = new Intent().setData(uri);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        return true;
    }

    /** A small PNG, e.g. for Contact.photo. */
    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The media store's "scan_file" call, which Android makes when an app hands a camera a file://
     * EXTRA_OUTPUT: the file gets a content URI (the camera writes to the file behind it).
     */
    public static class Media extends ContentProvider {
        final Map<Uri, String> files = new ConcurrentHashMap<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if ("scan_file".equals(method)) {
                out.putParcelable(Intent.EXTRA_STREAM, newUri(arg));
            }
            return out;
        }

        synchronized Uri newUri(String path) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() + 1000);
            files.put(uri, path);
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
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

    /**
     * contacts[/id[/photo]], data/id, data/phones[/id], data/emails[/id]; a selection of the form
     * "column = ?" or "column = value"; the columns of COLUMNS (unknown ones are null).
     */
    public static class Provider extends ContentProvider {
        final List<Contact> contacts = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            String table = path.isEmpty() ? "" : path.get(0);
            String kind = path.size() > 1 && !path.get(1).matches("\\d+") ? path.get(1) : "";
            String last = path.isEmpty() ? "" : path.get(path.size() - 1);
            Long id = last.matches("\\d+") ? Long.valueOf(last) : null;
            boolean photo = table.equals("contacts") && last.equals("photo");
            if (photo) {
                // No picker grants a photo: as on the phone, reading it needs READ_CONTACTS.
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("Permission Denial: reading contacts requires android.permission.READ_CONTACTS");
                }
                id = Long.valueOf(path.get(1));
            }
            String column = null, value = null;
            if (selection != null) {
                Matcher m = WHERE.matcher(selection);
                if (m.matches()) {
                    column = m.group(1);
                    value = m.group(2).equals("?") ? args[0] : m.group(2).replace("'", "");
                }
            }
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            for (Contact c : contacts) {
                List<Object[]> rows = new ArrayList<>();
                if (table.equals("contacts")) {
                    if (!photo || c.photo != null) {
                        rows.add(row(c, c.id, null, null, null));
                    }
                } else {
                    if (c.phone != null && !kind.equals("emails")) {
                        rows.add(row(c, c.id * 10 + 1, c.phone, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
                    }
                    if (c.email != null && !kind.equals("phones")) {
                        rows.add(row(c, c.id * 10 + 2, c.email, ContactsContract.CommonDataKinds.Email.TYPE_HOME, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
                    }
                }
                for (Object[] r : rows) {
                    boolean idMatches = id == null || (photo ? c.id == id : ((Long) r[0]) == (long) id);
                    int at = column == null ? -1 : indexOf(column);
                    if (idMatches && (column == null || (at >= 0 && String.valueOf(r[at]).equals(value)))) {
                        Object[] out = new Object[cursor.getColumnCount()];
                        for (int i = 0; i < out.length; i++) {
                            int from = indexOf(cursor.getColumnName(i));
                            out[i] = from < 0 ? null : r[from];
                        }
                        cursor.addRow(out);
                    }
                }
            }
            return cursor;
        }

        private static Object[] row(Contact c, long rowId, String data1, Integer data2, String mimetype) {
            return new Object[]{rowId, c.id, c.name, c.phone != null ? 1 : 0, data1, data2, mimetype, c.photo};
        }

        private static int indexOf(String column) {
            for (int i = 0; i < COLUMNS.length; i++) {
                if (COLUMNS[i].equals(column)) {
                    return i;
                }
            }
            return -1;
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
}

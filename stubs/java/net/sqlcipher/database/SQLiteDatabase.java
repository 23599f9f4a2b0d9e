// Stand-in for SQLCipher's SQLiteDatabase (its AAR holds only native code for Android devices): plain SQLite through android.database.sqlite; the key is taken and not used, sqlcipher_export copies for real.
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike SQLCipher, this is plain SQLite and nothing is ever encrypted.
 */
public class SQLiteDatabase {

    public interface CursorFactory {
    }

    private static final Pattern ATTACH = Pattern.compile(
            "\\s*ATTACH\\s+(?:DATABASE\\s+)?'([^']*)'\\s+AS\\s+(\\w+)(?:\\s+KEY\\s+.*)?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern EXPORT = Pattern.compile(
            "\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE = Pattern.compile(
            "(\\s*CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)(.*)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** No native libraries to load here. */
    public static void loadLibs(Context context) {
    }

    /**
     * The password and factory are ignored, so the file is created or opened without a key.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new PlainCursor(db.rawQuery(sql, selectionArgs));
    }

    /**
     * Runs a statement, SQLCipher's included: ATTACH ... KEY '...' attaches without the key, and
     * select sqlcipher_export('name') copies every object of main, rows too, into the attached database.
     */
    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            // Attaches the file unkeyed, where SQLCipher would key it with the KEY clause.
            db.execSQL("ATTACH DATABASE ? AS " + attach.group(2), new Object[]{attach.group(1)});
        } else if (export.matches()) {
            export(export.group(1));
        } else {
            db.execSQL(sql);
        }
    }

    public void close() {
        db.close();
    }

    /** Tables (schema, then rows) first, then indexes, views and triggers; then user_version. */
    private void export(String target) {
        // Mimics sqlcipher_export by replaying main's CREATE statements on the target and copying
        // table rows, with no change of encryption between the two.
        List<String[]> objects = new ArrayList<>();
        android.database.Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
                + " WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY type = 'table' DESC, rowid", null);
        try {
            while (c.moveToNext()) {
                objects.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        } finally {
            c.close();
        }
        db.beginTransaction();
        try {
            for (String[] object : objects) {
                Matcher create = CREATE.matcher(object[2]);
                if (!create.matches()) {
                    continue;
                }
                db.execSQL(create.group(1) + target + "." + create.group(2));
                if ("table".equals(object[0])) {
                    String name = "\"" + object[1].replace("\"", "\"\"") + "\"";
                    db.execSQL("INSERT INTO " + target + "." + name + " SELECT * FROM main." + name);
                }
            }
            db.execSQL("PRAGMA " + target + ".user_version = " + db.getVersion());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static class PlainCursor extends CursorWrapper implements Cursor {
        PlainCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}

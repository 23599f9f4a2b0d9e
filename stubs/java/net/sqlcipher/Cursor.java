// Stand-in for SQLCipher's Cursor (its AAR holds only native code for Android devices): an android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}

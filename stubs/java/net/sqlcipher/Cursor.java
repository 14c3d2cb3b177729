// Stand-in for SQLCipher (net.sqlcipher), not the real library: the cursor type its queries return.
package net.sqlcipher;

/** The cursor returned by {@link net.sqlcipher.database.SQLiteDatabase}; an ordinary Android cursor. */
public interface Cursor extends android.database.Cursor {
}

// Stand-in for SQLCipher (net.sqlcipher), not the real library: a broken constraint (unique, not null...).
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {
    public SQLiteConstraintException(String message, Throwable cause) {
        super(message, cause);
    }
}

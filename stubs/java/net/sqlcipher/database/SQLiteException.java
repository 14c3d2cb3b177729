// Stand-in for SQLCipher (net.sqlcipher), not the real library: the database error callers catch.
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}

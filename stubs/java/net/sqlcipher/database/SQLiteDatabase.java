// Stand-in for SQLCipher (net.sqlcipher), not the real library: Android's SQLite underneath, the password kept as a key check.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteQuery;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The calls the app makes on an encrypted database, handed on to android.database.sqlite.SQLiteDatabase.
 * The data are not encrypted; the password still guards the file: a salted SHA-256 of it is kept in
 * "&lt;database&gt;-key", and opening an existing database with another password fails as SQLCipher does.
 */
public class SQLiteDatabase {
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native code here; the stand-in has none. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openOrCreateDatabase(new File(path), password, factory);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        File keyFile = keyFile(file.getPath());
        // The password is checked only when both the database and its key file exist. A database
        // file with no key file opens with any password, and that password is then stored as its
        // key. SQLCipher instead refuses any file the given key does not decrypt.
        if (file.exists() && keyFile.exists() && !keyMatches(keyFile, password)) {
            throw new SQLiteException("file is not a database");
        }
        try {
            SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
            if (!keyFile.exists()) {
                writeKey(keyFile, password);
            }
            return database;
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    /** Rekeys the open database: from now on only the new password opens it. */
    public void changePassword(String password) {
        if (!db.isOpen()) {
            throw new IllegalStateException("database not open");
        }
        // This rewrites only the key file, with a fresh salt. SQLCipher's changePassword also
        // re-encrypts the data with the new key, but here the data stay plain.
        writeKey(keyFile(db.getPath()), password);
    }

    public void close() {
        db.close();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public String getPath() {
        return db.getPath();
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy) {
        try {
            return wrap(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return wrap(db.rawQuery(sql, selectionArgs));
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    /** Binds each argument with its own type (Long, Double, byte[], null or text). */
    public net.sqlcipher.Cursor rawQuery(String sql, Object[] args) {
        android.database.sqlite.SQLiteDatabase.CursorFactory binder = (database, driver, editTable, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, editTable, query);
        };
        try {
            return wrap(db.rawQueryWithFactory(binder, sql, null, null));
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    /** Returns -1 on failure, as Android's insert does. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        try {
            return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    /** Returns -1 on failure, as Android's replace does. */
    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    private static void bind(SQLiteQuery query, Object[] args) {
        for (int i = 0; args != null && i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                query.bindNull(i + 1);
            } else if (arg instanceof Double || arg instanceof Float) {
                query.bindDouble(i + 1, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                query.bindLong(i + 1, ((Number) arg).longValue());
            } else if (arg instanceof Boolean) {
                query.bindLong(i + 1, (Boolean) arg ? 1 : 0);
            } else if (arg instanceof byte[]) {
                query.bindBlob(i + 1, (byte[]) arg);
            } else {
                query.bindString(i + 1, arg.toString());
            }
        }
    }

    private static net.sqlcipher.Cursor wrap(android.database.Cursor cursor) {
        return new WrappedCursor(cursor);
    }

    private static final class WrappedCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        WrappedCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }

    /** SQLCipher throws its own exception types, which the callers catch. */
    private static SQLiteException translate(android.database.sqlite.SQLiteException e) {
        if (e instanceof android.database.sqlite.SQLiteConstraintException) {
            return new SQLiteConstraintException(e.getMessage(), e);
        }
        return new SQLiteException(e.getMessage(), e);
    }

    private static File keyFile(String databasePath) {
        return new File(databasePath + "-key");
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean keyMatches(File keyFile, String password) {
        try {
            String[] parts = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim().split(":");
            byte[] salt = Base64.getDecoder().decode(parts[0]);
            return MessageDigest.isEqual(Base64.getDecoder().decode(parts[1]), hash(salt, password));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static void writeKey(File keyFile, String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String line = Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash(salt, password));
        try {
            Files.write(keyFile.toPath(), line.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new SQLiteException("cannot write the key of " + keyFile, e);
        }
    }
}

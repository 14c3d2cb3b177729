/*
 * Sets up process-wide state in one order in onCreate: SDK init, logging, the notification
 * channel, the SQLCipher native libraries, then both databases through one DatabaseHelper. The
 * instance and the open handles live in static fields, so the static getters work anywhere once
 * onCreate has run and return null before it. openDatabase swaps the user database handle and
 * records its key, and closeDatabase closes whichever handle is current. The DAOs are per-instance
 * and built on first use; the element DAO is built around the shared attribute DAO.
 */
package com.dalledor.apps.iform.core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dalledor.apps.iform.core.database.DatabaseHelper;
import com.dalledor.apps.iform.core.repositories.ElementDao;
import com.dalledor.apps.iform.core.repositories.LookupDataRepository.SqlTempTableDao;
import com.dalledor.apps.iform.core.repositories.LookupDataRepository.TempTableDao;
import com.dalledor.apps.iform.core.repositories.SqlElementDao;
import com.dalledor.apps.iform.core.repositories.elementattributes.ElementAttributeDao;
import com.dalledor.apps.iform.core.repositories.elementattributes.SqlElementAttributeDao;
import com.evnevia.iformdomainsdk.data.Iform;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

import timber.log.Timber;

/**
 * The application: initialises the SDK and logging, and holds the two open databases (the user
 * database, keyed with the user's password, and the company-info database, read before any login).
 */
public class EMApplication extends Application {
    /**
     * Id of the channel registered in onCreate on Android 8.0 and later, where a notification is
     * only shown on an existing channel.
     */
    public static final String ASSIGNED_RECORD_CHANNEL_ID = "assigned_record_notification_channel";

    /**
     * Set in onCreate and never cleared; getInstance, isAppEs and the folder helpers all depend on
     * it.
     */
    private static EMApplication sInstance;
    private static DatabaseHelper sDatabaseHelper;
    /**
     * Replaced by every openDatabase call; the static getters hand out whichever handle was opened
     * last.
     */
    private static SQLiteDatabase sDatabase;
    private static SQLiteDatabase sCompanyInfoDatabase;

    /** The password the open user database is keyed with. */
    private String mLastGoodPassword;

    /**
     * Built lazily by the accessors below; the element DAO holds this same attribute DAO.
     */
    private ElementAttributeDao mElementAttributeDao;
    private ElementDao mElementDao;
    private TempTableDao mTempTableDao;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Iform.INSTANCE.init(this);
        Timber.plant(new Timber.DebugTree());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel only exists from API 26; creating a channel whose id already
            // exists only updates its name, so running this on every start is harmless.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    ASSIGNED_RECORD_CHANNEL_ID, getString(R.string.assigned_record_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The SQLCipher native libraries must be loaded before any encrypted database opens, so
        // this comes before both open calls.
        SQLiteDatabase.loadLibs(this);
        sDatabaseHelper = new DatabaseHelper(this);
        sCompanyInfoDatabase = sDatabaseHelper.openCompanyInfoDatabase();
        // Until the first rekey the user database is keyed with the stored password ("" before any login).
        openDatabase(PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""));
    }

    /**
     * Opens the user database with the given key, which becomes the last good password.
     */
    public void openDatabase(String password) {
        // The password is stored only after the open returns, so an open that throws leaves both
        // the previous handle and the previous password in place.
        sDatabase = sDatabaseHelper.openDatabase(password);
        mLastGoodPassword = password;
    }

    /**
     * Returns true when the user database is closed afterwards.
     */
    public boolean closeDatabase() {
        // The null check covers the case where no user database was ever opened.
        if (sDatabase != null && sDatabase.isOpen()) {
            sDatabase.close();
        }
        // True when there was never a handle or the handle is now closed, e.g. after the close
        // above; false only if the handle still reports itself open.
        return sDatabase == null || !sDatabase.isOpen();
    }

    public String getLastGoodPassword() {
        return mLastGoodPassword;
    }

    public ElementAttributeDao elementAttributeDao() {
        if (mElementAttributeDao == null) {
            mElementAttributeDao = new SqlElementAttributeDao();
        }
        return mElementAttributeDao;
    }

    public ElementDao elementDao() {
        if (mElementDao == null) {
            // Calls elementAttributeDao() so the attribute DAO is created first if needed and then
            // shared.
            mElementDao = new SqlElementDao(elementAttributeDao());
        }
        return mElementDao;
    }

    public TempTableDao tempTableDao() {
        if (mTempTableDao == null) {
            mTempTableDao = new SqlTempTableDao();
        }
        return mTempTableDao;
    }

    public static EMApplication getInstance() {
        return sInstance;
    }

    public static DatabaseHelper getDatabaseHelper() {
        return sDatabaseHelper;
    }

    /** The user database; the same open handle as {@link #getWriteableDatabase()}. */
    public static SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    /**
     * The readable and writable getters return one and the same handle, here and for the
     * company-info database.
     */
    public static SQLiteDatabase getWriteableDatabase() {
        return sDatabase;
    }

    public static SQLiteDatabase getCompanyInfoReadableDatabase() {
        return sCompanyInfoDatabase;
    }

    public static SQLiteDatabase getCompanyInfoWritableDatabase() {
        return sCompanyInfoDatabase;
    }

    public static File getMediaFolder() {
        return folder("media");
    }

    public static File getAttachmentFolder() {
        return folder("attachments");
    }

    public static boolean isAppEs() {
        return sInstance.getResources().getBoolean(R.bool.prefs_is_es);
    }

    private static File folder(String name) {
        // The File is returned whether or not mkdirs created anything, for example when the folder
        // already exists under the app's internal files directory.
        File folder = new File(sInstance.getFilesDir(), name);
        folder.mkdirs();
        return folder;
    }
}

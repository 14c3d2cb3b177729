/*
 * Lists the object keys in the support bucket and downloads the tapped object over the local
 * database. The listing runs on the IO dispatcher, newest object first, and fills the list adapter
 * on the main thread. A tap writes the object to a ".download" file next to the database. The
 * database is then closed, its journal, WAL and SHM side files are deleted, and the new file is
 * renamed over it. The database is reopened whether or not the rename worked. Success shows a
 * toast and closes the screen; failure logs the error and shows its message.
 */
package com.dalledor.apps.iform.core.activities

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.services.DbUploadIntentService
import com.dalledor.apps.iform.core.util.Util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

import java.io.File
import java.io.IOException

/**
 * Lists the databases uploaded for support, newest first, and downloads the one tapped in place of
 * the local database.
 */
class S3SelectDownloadActivity : IdleTimeoutActivity() {

    /**
     * Shown while the listing and while a download run; hidden once the listing ends, whether it
     * worked or failed, and after a failed download.
     */
    private lateinit var progress: ProgressBar
    /**
     * Made visible with the layout's text when the bucket has no objects, or with the exception
     * message when listing fails.
     */
    private lateinit var emptyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_s3_select_download)
        Util.setToolBar(this, findViewById<Toolbar>(R.id.toolbar))
        Util.prepareSupportActionBar(this, getString(R.string.prefs_title_database_download), true)

        progress = findViewById(R.id.pb_s3_download)
        emptyText = findViewById(R.id.tv_s3_empty)
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        val list = findViewById<ListView>(R.id.lv_s3_databases)
        list.adapter = adapter
        // The adapter holds only the keys added from the listing, so the position gives the object
        // key directly.
        list.setOnItemClickListener { _, _, position, _ -> download(adapter.getItem(position)!!) }

        lifecycleScope.launch {
            try {
                // Only the keys are kept, ordered by lastModified descending, so the newest upload
                // heads the list.
                val keys = withContext(Dispatchers.IO) {
                    val store = DbUploadIntentService.supportStore(this@S3SelectDownloadActivity)
                    store.listObjects(DbUploadIntentService.supportBucket(this@S3SelectDownloadActivity))
                        .objectSummaries.sortedByDescending { it.lastModified }.map { it.key }
                }
                adapter.addAll(keys)
                if (keys.isEmpty()) emptyText.visibility = View.VISIBLE
            } catch (e: Exception) {
                Timber.e(e)
                emptyText.text = e.message
                emptyText.visibility = View.VISIBLE
            }
            // Reached on both paths because the catch block does not return.
            progress.visibility = View.GONE
        }
    }

    private fun download(key: String) {
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val store = DbUploadIntentService.supportStore(this@S3SelectDownloadActivity)
                    store.getObject(DbUploadIntentService.supportBucket(this@S3SelectDownloadActivity), key).objectContent.use { input ->
                        val database = File(EMApplication.getDatabase().path)
                        // The transfer goes to a separate file first, so a failed copy leaves the
                        // current database file untouched.
                        val downloaded = File(database.path + ".download")
                        downloaded.outputStream().use { input.copyTo(it) }
                        // The file is replaced while the database is closed, then opened again.
                        val application = EMApplication.getInstance()
                        application.closeDatabase()
                        try {
                            // Side files of the old database would not match the replaced file, so
                            // they are removed before the rename.
                            listOf("-journal", "-wal", "-shm").forEach { File(database.path + it).delete() }
                            // renameTo reports failure only through its result; the IOException
                            // reaches the catch below and is shown in the toast.
                            if (!downloaded.renameTo(database)) throw IOException("Cannot replace ${database.path}")
                        } finally {
                            // Runs even when the rename or delete throws, so the application gets
                            // a database reopened with lastGoodPassword in every case.
                            application.openDatabase(application.lastGoodPassword)
                        }
                    }
                }
                Toast.makeText(this@S3SelectDownloadActivity, getString(R.string.database_downloaded, key), Toast.LENGTH_LONG).show()
                finish()
            } catch (e: Exception) {
                Timber.e(e)
                progress.visibility = View.GONE
                // Falls back to toString when the exception has no message, so the toast is never
                // blank.
                Toast.makeText(this@S3SelectDownloadActivity, e.message ?: e.toString(), Toast.LENGTH_LONG).show()
            }
        }
    }
}

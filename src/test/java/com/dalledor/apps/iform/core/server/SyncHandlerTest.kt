/*
 * Runs SyncHandler as an AsyncTask on a paused main looper against StubServer, using the
 * credentials and options that login writes to the default preferences. The sync helper starts the
 * task and idles the looper until the task finishes, then reads the outcome from the SyncViewModel
 * events. The count and text helpers check the database afterwards with raw SQL. Tests cover a
 * first sync over each transport, uploading a record, a second sync, remote wipe and SSO, the sync
 * threshold, and logout. Each test starts from setUp's fresh server, screen and alice login.
 */
package com.dalledor.apps.iform.core.server

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.data.ZCBitmap
import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.data.ZCDataField
import com.dalledor.apps.iform.core.data.ZCDataRecord
import com.dalledor.apps.iform.core.util.media.ExternalMedia
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import stubs.StubServer
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.Base64

/**
 * Whole syncs through SyncHandler against the stand-in server (stubs/server, user alice unless
 * said otherwise), checked by reading the rows back.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SyncHandlerTest {

    /** The screen a sync runs for, kept to the ISyncCallback contract. */
    class SyncScreen : AppCompatActivity(), ISyncCallback {
        /**
         * Collects every status the sync reports, storing null as "", so tests can wait for a
         * given step.
         */
        val statuses = mutableListOf<String>()

        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate because AppCompatActivity requires an
            // AppCompat theme.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }

        override fun getContext(): Context = this

        override fun updateSyncStatus(status: String?) {
            statuses.add(status ?: "")
        }
    }

    /**
     * Host and port of the stub server, used both as the serverName preference and in https URLs.
     */
    private lateinit var server: String
    private lateinit var screen: SyncScreen
    /**
     * One view model is shared by every sync in a test, so each event is read with
     * getContentIfNotHandled.
     */
    private val vm = SyncViewModel()
    /**
     * With LooperMode PAUSED, work posted to the main thread runs only when this shadow is idled.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        server = StubServer.start()
        screen = Robolectric.buildActivity(SyncScreen::class.java).setup().get()
        login("alice", "secret1")
    }

    /**
     * Every API toggle listed gets the same value, so api = true moves all of these steps to the
     * API and false leaves them on XML-RPC.
     */
    private fun login(user: String, password: String, api: Boolean = false, serverName: String = server) {
        val edit = PreferenceManager.getDefaultSharedPreferences(screen).edit()
            .putString("username", user).putString("password", password).putString("serverName", serverName)
            .putBoolean("downloadRecords", true)
        listOf(R.string.prefs_key_api_post_processsing, R.string.prefs_key_api_user_header, R.string.prefs_key_api_pages,
            R.string.prefs_key_api_optionlists, R.string.prefs_key_api_assigned_record_download, R.string.prefs_key_api_users,
            R.string.prefs_key_api_lookup).forEach { edit.putBoolean(screen.getString(it), api) }
        // commit writes synchronously, so the preferences are in place before the next sync reads
        // them.
        edit.commit()
    }

    /** Runs one sync to its end (onPostExecute or onCancelled) and returns the reported successes and errors. */
    private fun sync(logout: Boolean = false, whileRunning: () -> Unit = {}): Pair<List<String>, List<String>> {
        // A new task is built on every call because an AsyncTask can be executed only once.
        val task = SyncHandler(logout, vm)
        task.execute(screen)
        val deadline = System.currentTimeMillis() + 120_000
        while (task.status != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline) {
            // Idling lets progress and results posted to the main looper run; whileRunning lets a
            // test act between turns.
            looper.idle()
            whileRunning()
            Thread.sleep(10)
        }
        looper.idle()
        // Fails here if the 120-second deadline passed before the task finished.
        assertEquals(AsyncTask.Status.FINISHED, task.status)
        val done = vm.syncCompleteEvent.value?.getContentIfNotHandled()
        // With no completion event, for example after a cancel, both lists are empty.
        return Pair(done?.first ?: emptyList(), done?.second ?: emptyList())
    }

    /**
     * Arguments are bound as strings, and the first column of the first row is read as the count.
     */
    private fun count(sql: String, vararg args: Any): Int =
        EMApplication.getDatabase().rawQuery(sql, args.map { it.toString() }.toTypedArray()).use {
            it.moveToFirst(); it.getInt(0)
        }

    private fun text(sql: String, vararg args: Any): String? =
        EMApplication.getDatabase().rawQuery(sql, args.map { it.toString() }.toTypedArray()).use {
            // Returns null when the query finds no row.
            if (it.moveToFirst()) it.getString(0) else null
        }

    /**
     * Over the API the record download takes only top-level assignments and the page download
     * collects no option-count elements, so the child record and the option-count dependencies
     * come over XML-RPC only.
     */
    private fun assertFirstSyncFilled(result: Pair<List<String>, List<String>>, overXmlRpc: Boolean) {
        assertEquals(emptyList<String>(), result.second)
        // forms, sub form and lookup form with their elements, labels and attributes
        assertEquals(3, count("SELECT COUNT(*) FROM ZCPage WHERE STRUCTURE_STATUS = 0 AND VERSION > 0"))
        assertEquals("1", text("SELECT IS_LOOKUP FROM ZCPage WHERE ID = 300"))
        assertEquals(8, count("SELECT COUNT(*) FROM ZCElement WHERE PAGE_ID = 100"))
        assertEquals("Estado", text("SELECT LABEL FROM ZCElementLabel WHERE ELEMENT_ID = 1003 AND LANG_CODE = 'es'"))
        assertEquals(1, count("SELECT COUNT(*) FROM ZCPageAttribute WHERE PAGE_ID = 100"))
        assertEquals(1, count("SELECT COUNT(*) FROM ZCElementAttribute WHERE ELEMENT_ID = 1004"))
        // the label icon and the attachment are fetched and kept locally
        assertEquals(1, count("SELECT COUNT(*) FROM ZCElement WHERE ID = 2003 AND LABEL_ICON IS NOT NULL"))
        // The stored attachment link must name a file that exists locally.
        assertTrue(File(text("SELECT ATTACHMENT_LINK FROM ZCElement WHERE ID = 2004")!!).isFile)
        // option list, users and assignments
        assertEquals(3, count("SELECT COUNT(*) FROM ZCOptions WHERE OPTION_LIST_ID = 50"))
        assertEquals(5, count("SELECT COUNT(*) FROM ZCUser"))
        assertEquals(1, count("SELECT COUNT(*) FROM ZCUserPage WHERE ID = 21 AND PAGEID = 100"))
        assertEquals(1, count("SELECT COUNT(*) FROM ZCUserGroup WHERE ID = 31 AND GROUP_ID = 9"))
        assertEquals(1, count("SELECT COUNT(*) FROM ZCPageGroup WHERE ID = 41 AND PAGE_ID = 300"))
        // company info in its own database
        EMApplication.getCompanyInfoReadableDatabase().rawQuery("SELECT NAME FROM ZCCompanyInfo", null).use {
            assertTrue(it.moveToFirst()); assertEquals("Harbor Works", it.getString(0))
        }
        // assigned record with its fields (and child), and the lookup records
        assertEquals("alice", text("SELECT F.VALUE_TXT FROM ZCDataField F JOIN ZCDataRecord R ON R.ID = F.RECORD_ID " +
                "WHERE R.SERVER_ID = 7001 AND F.ELEMENT_ID = 1001"))
        // The child record 7002 under 7001 exists only after an XML-RPC sync, so it counts 1 there
        // and 0 over the API.
        assertEquals(if (overXmlRpc) 1 else 0, count("SELECT COUNT(*) FROM ZCDataRecord C JOIN ZCDataRecord P " +
                "ON P.ID = C.PARENT_ID WHERE C.SERVER_ID = 7002 AND P.SERVER_ID = 7001"))
        assertEquals(3, count("SELECT COUNT(*) FROM ZCDataRecord WHERE PAGE_ID = 300 AND IS_LOOKUP = 1"))
        // element dependencies: the page's own and the option-count ones
        assertEquals(1, count("SELECT COUNT(*) FROM ZCElementDependency WHERE PARENT_ELEMENT_ID = 1003 AND NOTIFY_ELEMENT_ID = 1004"))
        assertEquals(if (overXmlRpc) 1 else 0,
            count("SELECT COUNT(*) FROM ZCElementDependency WHERE PARENT_ELEMENT_ID = 3004 AND NOTIFY_ELEMENT_ID = 3005"))
    }

    @Test
    fun firstSyncOverXmlRpcFillsTheDatabase() {
        assertFirstSyncFilled(sync(), overXmlRpc = true)
    }

    @Test
    fun firstSyncOverTheApiFillsTheDatabase() {
        // Switches every listed step to the API before the first sync.
        login("alice", "secret1", api = true)
        assertFirstSyncFilled(sync(), overXmlRpc = false)
    }

    @Test
    fun uploadsALocalRecordWithItsMediaAndPostProcessesIt() {
        // A first sync loads pages and elements so the new record has a page 100 to belong to.
        sync()
        val photo = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEklEQVR4nGOQ63gKRAz/Z4AQACwGBkWh5itcAAAAAElFTkSuQmCC")
        // The record is marked as not a draft before saving, and the next sync reports it as
        // uploaded.
        val record = ZCDataRecord(-1).apply { pageId = 100; insertIntoDatabase(); setIsDraft(false); save() }
        // One field of each kind: two strings, a number, a boolean and a ZCBitmap built from the
        // photo bytes.
        mapOf(1001L to "bob", 1003L to "good", 1004L to 4.5, 1005L to true, 1006L to ZCBitmap(photo)).forEach { (element, v) ->
            ZCDataField(-1).apply {
                pageId = 100; elementId = element; recordId = record.primaryKey
                insertIntoDatabase(); value = v; save()
            }
        }
        val (successes, errors) = sync()
        assertEquals(emptyList<String>(), errors)
        assertTrue(successes.toString(), successes.contains("Uploaded 1 record"))
        // The row must have UPLOADSTATUS 100 after the upload; its SERVER_ID is then used to fetch
        // it back.
        val serverId = text("SELECT SERVER_ID FROM ZCDataRecord WHERE ID = ? AND UPLOADSTATUS = 100", record.primaryKey)!!.toLong()
        // post-processed on the server, so nothing is left queued
        assertEquals(0, count("SELECT COUNT(*) FROM ZCRecordPostProcessing"))
        // Turns the server's FIELDS array into a map from element id to value.
        val fields = (ServerProxy.getInstance().getRecordFromServer(serverId, 100)["FIELDS"] as Array<*>)
            .associate { (it as Map<*, *>)["ELEMENT_ID"] to it["VALUE"] }
        assertEquals("bob", fields[1001])
        assertEquals("good", fields[1003])
        assertEquals(4.5, fields[1004])
        // The boolean comes back from the server as the string "1".
        assertEquals("1", fields[1005])
        // The media field holds a reference that downloadFile resolves, and the downloaded bytes
        // must equal the uploaded photo.
        val media = ExternalMedia.downloadFile(screen, fields[1006] as String).use { it.readBytes() }
        assertTrue(media.contentEquals(photo))
    }

    @Test
    fun secondSyncFetchesOnlyChangesAndRemovesWhatIsUnassigned() {
        sync()
        // Adds a page and a user that the server does not assign, and sets page 200's version to 0
        // so it looks outdated.
        EMApplication.getDatabase().execSQL("INSERT INTO ZCPage (ID, NAME, VERSION) VALUES (999, 'gone', 1)")
        EMApplication.getDatabase().execSQL("INSERT INTO ZCUser (ID, USERNAME) VALUES (77, 'gone')")
        EMApplication.getDatabase().execSQL("UPDATE ZCPage SET VERSION = 0 WHERE ID = 200")
        val (successes, errors) = sync()
        assertEquals(emptyList<String>(), errors)
        // The unassigned page and user are deleted by the second sync.
        assertEquals(0, count("SELECT COUNT(*) FROM ZCPage WHERE ID = 999"))
        assertEquals(0, count("SELECT COUNT(*) FROM ZCUser WHERE ID = 77"))
        // only the sub form whose version changed is fetched again; nothing else is downloaded
        assertTrue(successes.toString(), successes.any { it.startsWith("Downloaded 1 subform") })
        assertTrue(successes.toString(), successes.none { it.contains(" form") || it.contains("option list") || it.contains("lookup") })
        // The three lookup records from the first sync are kept, since nothing removed them.
        assertEquals(3, count("SELECT COUNT(*) FROM ZCDataRecord WHERE PAGE_ID = 300 AND IS_LOOKUP = 1"))
    }

    @Test
    fun remoteWipeBadCredentialsAndSsoLeadWhereTheCodeSendsThem() {
        sync()
        // dave's sync gets a remote wipe, which empties ZCPage.
        login("dave", "secret4")
        sync()
        assertTrue(vm.remoteWipeEvent.value!!.getContentIfNotHandled()!!.contains("Remote wipe"))
        assertEquals(0, count("SELECT COUNT(*) FROM ZCPage"))
        // the wipe was reported, so the server now refuses the device's credentials (-901): they are forgotten
        login("dave", "secret4")
        val (_, errors) = sync()
        // The server's refusal is reported as an error asking to sign in again, and the stored
        // username is cleared.
        assertTrue(errors.toString(), errors.any { it.contains("Sign in again") })
        assertNull(PreferenceManager.getDefaultSharedPreferences(screen).getString("username", null))
        // an SSO user goes to single sign-on and its password is dropped
        login("carol", "x")
        sync()
        // The SSO event carries false, and the in-memory password is null afterwards.
        assertEquals(false, vm.ssoEvent.value!!.getContentIfNotHandled()!!)
        assertNull(ServerProxy.getInstance().unencryptedPassword)
    }

    @Test
    fun syncThresholdCancelsASlowLogin() {
        sync()
        EMApplication.getCompanyInfoWritableDatabase().execSQL("UPDATE ZCCompanyInfo SET SYNC_THRESHOLD = 2")
        // Reloads the shared company info so the handler sees the threshold of 2.
        ZCCompanyInfo.getNewSharedCompanyInfo()
        // Statuses are cleared so the check below sees only this sync's messages.
        screen.statuses.clear()
        // The socket is bound but never served, so the connection to it never completes.
        ServerSocket(0).use { silent ->
            login("alice", "secret1", serverName = "localhost:${silent.localPort}")
            sync {
                // Once the SSL connection step is reported, each turn moves the paused looper's
                // clock by one second so delayed main-thread work can run.
                if (screen.statuses.contains(screen.getString(R.string.connecting_with_ssl))) {
                    looper.idleFor(Duration.ofSeconds(1))
                }
            }
        }
        // The first message in the cancel event must be sync_too_long.
        assertEquals(listOf(screen.getString(R.string.sync_too_long)), vm.syncCancelledEvent.value!!.getContentIfNotHandled()!!.take(1))
    }

    @Test
    fun logoutSyncThenLogout() {
        sync()
        // With logout set, the result arrives in logoutSyncCompleteEvent instead of
        // syncCompleteEvent.
        sync(logout = true)
        val messages = vm.logoutSyncCompleteEvent.value!!.getContentIfNotHandled()!!
        assertTrue(messages.contains(screen.getString(R.string.synchronization_successful)))
        // Calls the logout API with the device id from ServerProxy and passes on the sync's
        // messages.
        vm.logoutApi("alice", "secret1", "https://$server", LogoutParams(ServerProxy.getInstance().deviceId), messages)
        val deadline = System.currentTimeMillis() + 30_000
        // Polls the looper for up to 30 seconds until the logout event is set.
        while (vm.logoutCompletedEvent.value == null && System.currentTimeMillis() < deadline) {
            looper.idle(); Thread.sleep(10)
        }
        // The second element of the logout result must be a LocalResponse.Success.
        assertTrue(vm.logoutCompletedEvent.value!!.getContentIfNotHandled()!!.second is LocalResponse.Success<*>)
    }
}

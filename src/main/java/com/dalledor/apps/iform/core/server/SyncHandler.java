/*
 * Runs one full synchronisation with the server as a background AsyncTask. doInBackground reads
 * the settings in startSync, then calls performSyncTask with step numbers 0 to 19 in order. It
 * stops at the first exception, when the task is cancelled, or when step 19 sets _syncDone. The
 * early steps log in, upload changed records and post-process them. Step 4 reads the user header
 * and fills the shared download lists (pages, sub pages, option lists, records, users, groups,
 * lookup pages) that steps 5 to 18 consume, so the order of steps matters. Most steps have an
 * XML-RPC form through ServerProxy and an API form through SyncLifeCycleComponent, chosen per step
 * by a preference. Progress text goes through publishProgress to the callback, and results collect
 * in _successList and _errorList until onPostExecute or onCancelled hands them to the
 * SyncViewModel.
 */
package com.dalledor.apps.iform.core.server;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

import com.google.gson.JsonParser;
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute;
import com.dalledor.apps.apisdk.ResponseObjects.Element;
import com.dalledor.apps.apisdk.ResponseObjects.LookupHeader;
import com.dalledor.apps.apisdk.ResponseObjects.Page;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.UserTimeoutHelper;
import com.dalledor.apps.iform.core.data.ZCBitmap;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCElementAttribute;
import com.dalledor.apps.iform.core.data.ZCLocation;
import com.dalledor.apps.iform.core.data.ZCMap;
import com.dalledor.apps.iform.core.data.ZCOptionList;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.data.ZCPageAttribute;
import com.dalledor.apps.iform.core.data.ZCPageGroup;
import com.dalledor.apps.iform.core.data.ZCUser;
import com.dalledor.apps.iform.core.data.ZCUserGroup;
import com.dalledor.apps.iform.core.data.ZCUserPage;
import com.dalledor.apps.iform.core.database.DatabaseHelper;
import com.dalledor.apps.iform.core.fcm.IformFirebaseMessagingService;
import com.dalledor.apps.iform.core.repositories.RepositoriesObject;
import com.dalledor.apps.iform.core.sdkimplementations.CompanyInfoSqliteRepository;
import com.dalledor.apps.iform.core.settings.ApiAppSettings;
import com.dalledor.apps.iform.core.util.PageAttributePrefSaver;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;
import com.dalledor.apps.iform.core.util.media.ExternalMedia;
import com.dalledor.apps.iform.core.util.media.MediaHtml;
import com.dalledor.apps.iform.core.util.media.MediaS3;
import com.dalledor.apps.iform.core.widget.ZCTimer;
import com.evnevia.iformdomainsdk.data.retrofit.RetrofitClient;
import com.evnevia.iformdomainsdk.domain.ErrorResponseFormatter;
import com.evnevia.iformdomainsdk.domain.LoginParams;
import com.evnevia.iformdomainsdk.domain.repository.AssignedRecordCallback;
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse;
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo;
import com.evnevia.iformdomainsdk.domain.repository.user.User;
import com.evnevia.iformdomainsdk.domain.repository.userheader.Counts;
import com.evnevia.iformdomainsdk.domain.repository.userheader.ProcessedHeaderData;
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment;
import com.evnevia.iformdomainsdk.domain.syncstep.LookupHeaderSyncStepReturnData;
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kotlin.Pair;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.io.IOUtils;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

import timber.log.Timber;

/**
 * The task takes one ISyncCallback, publishes String progress messages and returns nothing. All
 * per-sync state lives in instance fields that the steps fill and read in turn. An AsyncTask can
 * be executed only once, so each sync needs a new instance.
 */
public class SyncHandler extends AsyncTask<ISyncCallback, String, Void> {
    /**
     * Holds every USER_ID seen in the XML-RPC header, whether or not it needs downloading.
     * downloadHeaderForUser passes this list and the three other total lists to the ZCUser,
     * ZCUserPage, ZCUserGroup and ZCPageGroup not-assigned deletes, so local rows whose ids are
     * missing from the header are removed.
     */
    private ArrayList<Long> _totalUserDownloadList;
    private ArrayList<Long> _totalUserPageDownloadList;
    /**
     * Holds only the group ids whose local copy needs a download; steps 12 and 13 fetch just
     * these. The total lists keep every id in the header, for the deletes.
     */
    private ArrayList<Long> _userGroupDownloadList;
    private ArrayList<Long> _pageGroupDownloadList;
    private ArrayList<Long> _totalUserGroupDownloadList;
    private ArrayList<Long> _totalPageGroupDownloadList;
    /**
     * Holds assignment keys in the form pageId::serverRecordId. They are collected by
     * downloadRecords in step 9 and by deleteRecordAssignment itself, and sent to the server in
     * slices of 100 in step 14. downloadHeaderForUser replaces the list with an empty one.
     */
    private ArrayList<String> _topRecordsDeleteList = new ArrayList<>();

    /**
     * Record assignments delivered by the API user header in userHeaderApi.
     * downloadAssignedRecordsApi downloads them in step 9 when the API record path is selected.
     */
    private List<RecordAssignment> assignedRecordsApi = new ArrayList<>();

    /**
     * Set from the first execute argument in doInBackground. It supplies the context and receives
     * every progress message through onProgressUpdate.
     */
    private ISyncCallback _callback;
    private ServerProxy _sp;
    /**
     * Taken from the callback. observeLifecycle casts it to AppCompatActivity, so every step that
     * uses SyncLifeCycleComponent needs the callback to hand over an activity.
     */
    private Context _context;
    /**
     * Written by whichever header form runs in step 4 and read by downloadCompanyInfoViaApi in
     * step 5.
     */
    boolean _shouldDownloadCompanyInfo = false;
    /**
     * Every page and sub page id found in the XML-RPC header. Pages outside this list are deleted
     * locally once both header passes finish without cancellation.
     */
    private ArrayList<Long> _assignedPages;
    /**
     * Main pages whose structure step 6 downloads, lookup pages included.
     */
    private ArrayList<Long> _pageDownloadList;
    /**
     * Lookup pages of the user, whether or not their structure needs a download. Steps 15, 16 and
     * 18 use this list to fetch and prune lookup records.
     */
    private ArrayList<Long> _pageLookupList;
    /**
     * Non-lookup pages from the header. A page that is on both this list and the lookup list is
     * downloaded as a normal page, so only pages absent here count as lookups.
     */
    private ArrayList<Long> _pageToDownloadList;
    /**
     * Sub pages that need a download in step 7. The list is filled in the second header pass, so
     * pages already queued as main pages are left out.
     */
    private ArrayList<Long> _subPageDownloadList;
    /**
     * Option list ids whose local version needs a download in step 8.
     */
    private ArrayList<Long> _optionListDownloadList;
    /**
     * Option lists that downloadOptionLists fetched without an XML-RPC error. Only these go to
     * processSegmentedOptionList after the transaction ends.
     */
    private ArrayList<Long> _optionListDownloadedList = new ArrayList<Long>();
    /**
     * One long[6] per assigned record: server record id, page id, a slot kept at 0, top page id,
     * top record id, and a downloaded flag that downloadRecords sets to 1. deleteRecordAssignment
     * reads slots 3 to 5 to decide which assignments to drop.
     */
    private ArrayList<long[]> _recordDownloadList;
    /**
     * Lookup records to fetch in step 16. Each entry is an Object[] of server id, page id and 1,
     * sent unchanged to getRecordsFromServer in batches.
     */
    private ArrayList<Object[]> _lookupRecordDownloadList = new ArrayList<>();
    /**
     * Keys pageId::localId::modifiedTime of records sent in the current upload step. A key is
     * removed once a server reply is matched to it, so it cannot match a second reply.
     */
    private ArrayList<String> _sendRecordKeyList;
    /**
     * Messages shown after the sync. Besides step results they receive the totals that each
     * download writes; the view model gets them in onPostExecute.
     */
    private final ArrayList<String> _successList = new ArrayList<>();
    /**
     * Error texts passed to the view model at the end. Step handlers write here from the
     * background thread, and the sync threshold timer writes here from the main thread.
     */
    private final ArrayList<String> _errorList = new ArrayList<>();
    /**
     * Cleared when the second header pass is cancelled. That stops pages outside _assignedPages
     * from being deleted on a partial header.
     */
    private boolean _removeUnassigned;
    /**
     * Value of the downloadRecords preference. Assigned records and lookup records are fetched
     * only when it is true.
     */
    private boolean _shouldDownloadRecords;
    /**
     * Value of the deleteOnUpload preference. When true, uploaded records are queued for removal
     * and deleted during post processing.
     */
    private boolean _deleteOnUpload;
    private ArrayList<Long> _userDownloadList;
    private ArrayList<Long> _userPageDownloadList;
    /**
     * Elements already loaded by processServerRecord, keyed by element id. startSync rebuilds it,
     * so each sync reads element definitions afresh.
     */
    private HashMap<Long, ZCElement> elementHashMap;

    /**
     * Maps an option list id to the elements whose dynamic value calls iformbuilder.option.count(
     * on that list. downloadPages fills it, and step 19 hands it to getOptionCountDependencies.
     */
    private Map<Long, Set<OptionCountData>> optionCount;

    /**
     * True while loginApi runs. The sync threshold timer cancels the task only inside that window.
     */
    private boolean mIsLoggingIn;

    /**
     * Makes onPostExecute raise the logout events instead of the plain completion event.
     */
    private boolean mShouldLogout;

    private final static String TAG = "SyncHandler";

    /**
     * Creates a handler for a sync that does not end in logout.
     */
    public SyncHandler() {
        mShouldLogout = false;
    }

    /**
     * Creates a handler whose results go to the given view model. mShouldLogout selects the logout
     * events in onPostExecute.
     */
    public SyncHandler(boolean mShouldLogout, SyncViewModel mSyncViewModel) {
        this.mShouldLogout = mShouldLogout;
        this.mSyncViewModel = mSyncViewModel;
    }

    /**
     * Lifecycle observers may only be added or removed on the main thread, and the steps run in
     * the background, so the change is posted to the main thread.
     */
    private void observeLifecycle(LifecycleObserver observer, boolean add) {
        // Throws ClassCastException when the context is not an AppCompatActivity.
        Lifecycle lifecycle = ((AppCompatActivity) _context).getLifecycle();
        // The add or remove runs later on the main thread, so it is not yet applied when this
        // method returns. Posts from one thread to the same looper run in order, so a removal
        // posted after an add runs after it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (add) lifecycle.addObserver(observer); else lifecycle.removeObserver(observer);
        });
    }

    /**
     * Cancels the sync and switches the user when the user's idle timeout has elapsed.
     */
    private void checkForUserTimeout() {
        // The component is attached only for as long as it takes to read the idle timeout
        // interval, then detached again.
        SyncLifeCycleComponent synchLifeCycle = new SyncLifeCycleComponent();
        observeLifecycle(synchLifeCycle, true);
        long appIdleTimeout = synchLifeCycle.getTimeOutInterval();
        observeLifecycle(synchLifeCycle, false);

        // Checked once per sync, right after post processing in step 3. cancel(true) sets
        // isCancelled, so doInBackground leaves its loop after this step, and the view model's
        // switchUser runs next.
        if (UserTimeoutHelper.INSTANCE.timeoutIntervalElapsed(appIdleTimeout)) {
            // calls onCancelled
            cancel(true);
            // fire timeout event
            mSyncViewModel.switchUser();
        }
    }

    /**
     * Ticks once a second until the given time is up. It is created and started in onPreExecute on
     * the main thread, so both callbacks run on that thread.
     */
    private CountDownTimer createSyncThresholdTimer(long timeInMilliseconds) {
        return new CountDownTimer(timeInMilliseconds, 1000) {
            public void onTick(long millisUntilFinished) {
                // Stops the countdown early once the task has finished, so onFinish does not fire
                // for a sync that already completed.
                if (getStatus() == Status.FINISHED) {
                    cancel();
                }
            }

            public void onFinish() {
                // Only a login still in progress is cut short; after loginApi clears the flag, the
                // threshold no longer applies. It adds the sync_too_long error, cancels the task
                // and aborts the Retrofit calls in flight, so the blocked login returns instead of
                // waiting.
                if (mIsLoggingIn) {
                    _errorList.add(_context.getString(R.string.sync_too_long));
                    SyncHandler.this.cancel(true);
                    RetrofitClient.INSTANCE.cancelCalls();
                }
            }
        };
    }

    /**
     * Runs at the start of step 2, before anything is uploaded. It fills PARENT_SERVER_ID for the
     * records that DatabaseHelper reports as orphaned.
     */
    private void dataIntegrityCheckForMissingParentServerId() {

        SQLiteDatabase database = EMApplication.getWriteableDatabase();
        List<ZCDataRecord> orphanedRecords;

        orphanedRecords = DatabaseHelper.getOrphanedRecordUsingParentId(database);
        // The loop below writes back the value each record holds after this call, one update per
        // record by primary key.
        DatabaseHelper.setParentServerId(database, orphanedRecords);

        if (orphanedRecords.size() != 0) {
            // One ContentValues is reused and cleared after each update, so each statement carries
            // only the current record's value.
            ContentValues cv = new ContentValues();
            for (ZCDataRecord record : orphanedRecords) {
                String[] id = {String.valueOf(record.getPrimaryKey())};
                cv.put("PARENT_SERVER_ID", record.getParentServerId());
                database.update("ZCDataRecord", cv, "ID=?", id);
                cv.clear();
            }
        }
    }

    /**
     * Step 18. Removes local lookup records that the server no longer lists. It returns the
     * lookup_records_deleted text followed directly by the count (three deleted rows give that
     * text then 3). It returns null when nothing was deleted or the task is cancelled.
     */
    private String deleteLookups(String mServerName ,String mUserName, String mPassword) {
        if (isCancelled())
            return null;

        ZCUser loadUser = new ZCUser(ZCUser.getUserIdByUserName(mUserName));
        loadUser.load();

        String deleteLookupRecordMsg = _context.getString(R.string.lookup_records_deleted);

        int totalLookupRecordDeleted = 0;
        // An empty id list means step 15 ran the XML-RPC form or found nothing to delete. In that
        // case each lookup page is compared with the server through the API here; otherwise the
        // ids gathered in step 15 are deleted directly.
        if(lookupRecordIdDeleteList.isEmpty()) {

            String accessToken;
            LookupHeader lookupHeader;

            ServerProxyApi appApi = new ServerProxyApi();

            for (Long lookupId : _pageLookupList) {
                if (isCancelled())
                    break;

                // The latest local modified date of the page's lookups is sent as a UTC string
                // with second precision.
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));

                String modifiedSinceDate =
                        dateformat.format(ZCDataRecord.getLatestLookupModifiedDate(lookupId));

                // Two counts go with the request: the records stamped with that latest date, and
                // that number plus the older ones. With 4 records at the date and 10 older, the
                // counts sent are 4 and 14.
                int totalRecordCountClient = ZCDataRecord.getLookupRecordCountLatestModifiedDate(lookupId);
                int totalDataRecordCountClient = ZCDataRecord.getLookupRecordCountOlderThanLatestModifiedDate(lookupId);
                int totalRecordCountClientUpToLastModDate = totalRecordCountClient + totalDataRecordCountClient;

                // A fresh access token is requested for each lookup page. mProfileId must already
                // hold the profile id read in step 4.
                accessToken = "Bearer " + appApi.getAccessToken(mServerName, mUserName, mPassword).getAccessToken();
                lookupHeader = appApi.getLookupHeader(accessToken, mServerName, mProfileId, lookupId,
                        modifiedSinceDate, String.valueOf(totalRecordCountClient), String.valueOf(totalRecordCountClientUpToLastModDate));

                if(lookupHeader != null) {

                    int totalRecordCountServerUpToLastModDate = lookupHeader.getTotalRecordCountServer();
                    List<Long> clientDataRecords = ZCDataRecord.getRecordIdsForPageId(lookupId);

                    // When the server reports no records up to the date while some exist locally,
                    // every lookup record of the page is deleted.
                    if(totalRecordCountServerUpToLastModDate == 0 && clientDataRecords.size() > 0){
                        publishProgress(_context.getString(R.string.deleting_lookup_records));
                        totalLookupRecordDeleted += ZCDataRecord.deleteLookupsForPage(lookupId);
                    }
                    // The server lists the ids still current. They are mapped to local ids, and
                    // any local record not among them is deleted. With local ids 10, 11 and 12 and
                    // server ids that map to 10 and 12, only 11 is removed.
                    List<Integer> idsToDelete = lookupHeader.getLessEqualModDate();
                    List<Long> longIdsToDelete = new ArrayList<>();
                    if(idsToDelete.size() > 0) {
                        publishProgress(_context.getString(R.string.deleting_lookup_records));

                        for(Integer id: idsToDelete){
                            longIdsToDelete.add(ZCDataRecord.getRecordIdWithServerId(id, lookupId));
                        }

                        clientDataRecords.removeAll(longIdsToDelete);
                        totalLookupRecordDeleted += ZCDataRecord.deleteLookupsForRecordIds(clientDataRecords);
                    }
                }
            }
        } else {
            publishProgress(_context.getString(R.string.deleting_lookup_records));
            totalLookupRecordDeleted += ZCDataRecord.deleteLookupsForRecordIds(lookupRecordIdDeleteList);
        }

        if (totalLookupRecordDeleted > 0) {
            return deleteLookupRecordMsg + totalLookupRecordDeleted;
        }

        return null;
    }

    /**
     * Step 14. Sends the server the assignment keys collected in _topRecordsDeleteList. The keys
     * come from downloadRecords in step 9 and from the download flags checked here.
     */
    private void deleteRecordAssignment() {
        if (isCancelled())
            return;

        // downloaded top records are removal candidates; records still pending as descendants are kept
        if(_recordDownloadList != null && _recordDownloadList.size() > 0) {

            List<String> topRecordsToKeep = new ArrayList<>();
            for (int i = 0; i < _recordDownloadList.size(); i++) {

                long[] recordData = _recordDownloadList.get(i);

                // A record with no top page, no top record, and a downloaded flag of 1 from step 9
                // becomes a removal candidate. An entry with both top ids set that was not
                // downloaded protects its own pageId::serverId key.
                if ((int) recordData[3] == 0 && (int) recordData[4] == 0 && (int) recordData[5] == 1) {
                    _topRecordsDeleteList.add(String.format(Locale.US, "%d::%d", recordData[1], recordData[0]));
                } else if ((int) recordData[3] > 0 && (int) recordData[4] > 0 && (int) recordData[5] == 0) {
                    topRecordsToKeep.add(String.format(Locale.US, "%d::%d", recordData[1], recordData[0]));
                }
            }

            // Keep keys win: a key found in both lists is taken off the removal list.
            // remove(Object) drops the first matching occurrence.
            for(int i = 0; i < topRecordsToKeep.size(); i++){
                String recordPage = topRecordsToKeep.get(i);
                if(_topRecordsDeleteList.contains(recordPage)){
                    _topRecordsDeleteList.remove(recordPage);
                }
            }
        }

        if (_topRecordsDeleteList.size() > 0) {
            // Sends the keys in slices of at most 100; 250 keys go as 0 to 100, 100 to 200 and 200
            // to 250. A slice that fails is printed, and the remaining slices are still sent.
            for (int i = 0; i < _topRecordsDeleteList.size(); i += 100) {
                int sizeToAdd = i + 100;
                if (sizeToAdd > _topRecordsDeleteList.size())
                    sizeToAdd = _topRecordsDeleteList.size();

                List<String> subList = _topRecordsDeleteList.subList(i, sizeToAdd);
                if (subList.size() > 0) {
                    try {
                        _sp.removeRecordAssignments(subList);
                    } catch (XMLRPCException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * API form of step 9. The component downloads the records assigned by the API header and
     * returns local ids whose assignments must be removed. It runs only when record download is on
     * and the header assigned at least one record.
     */
    private void downloadAssignedRecordsApi() {
        if (_shouldDownloadRecords && assignedRecordsApi.size() > 0) {

            SyncLifeCycleComponent synchLifeCycle = new SyncLifeCycleComponent();
            observeLifecycle(synchLifeCycle, true);

            // One-element arrays let the callback below change the counters, because captured
            // locals must be effectively final.
            Integer[] recordsDownloaded = {0};
            Integer[] totalDownloads = {0};
            String downloadRecordMessage = _context.getString(R.string.downloading_record);

            // The callback reports the total once, then once per processed record. That drives
            // progress such as 3/20.
            List<Long> removeRecords = synchLifeCycle.downloadAssignedRecords(_sp.getUsername(),
                    _sp.getUnencryptedPassword(), "https://" + _sp.getServerName(),
                    new AssignedRecordCallback() {
                        @Override
                        public void totalDownloads(int totalRecords) {
                            totalDownloads[0] = totalRecords;
                            publishProgress(new String[]{downloadRecordMessage + " "
                                    + String.valueOf(recordsDownloaded[0]) + "/" + totalRecords});
                        }

                        @Override
                        public void recordProcessed() {
                            recordsDownloaded[0]++;
                            publishProgress(new String[]{downloadRecordMessage + " "
                                    + String.valueOf(recordsDownloaded[0]) + "/" + totalDownloads[0]});
                        }
                    },
                    assignedRecordsApi);

            if(!removeRecords.isEmpty()) {
                synchLifeCycle.removeAssignments(_sp.getUsername(), _sp.getUnencryptedPassword(),
                        "https://" + _sp.getServerName(), removeRecords);
            }

            List<LocalResponse.Failure> failures = synchLifeCycle.getFailures();

            // Every failure is written to the error list in full, and the task is cancelled. The
            // loop then stops after this step, and onCancelled receives those errors.
            if(failures.size() > 0) {
                processFailures(failures);

                // cancel the task so that the sync process stops
                observeLifecycle(synchLifeCycle, false);
                cancel(true);
            }

            observeLifecycle(synchLifeCycle, false);

            // The count message is added whenever at least one record came down, even on the
            // cancelled path.
            if (recordsDownloaded[0] > 0) {
                String downloaded = _context.getString(R.string.concat_two_strings_with_space, _context.getString(R.string.record_downloads),
                        String.valueOf(recordsDownloaded[0]));

                _successList.add(downloaded);
            }
        }
    }

    /**
     * Step 5. When the header asked for it, downloads company info through the API and stores it
     * with insertCompanyInfo. It returns the success text, the failure message, or null when
     * nothing was needed. Step 5 adds any non-null result to _successList.
     */
    private String downloadCompanyInfoViaApi(String mServerName, String mUserName,String mPassword) {
        if (isCancelled())
            return null;

        if (_shouldDownloadCompanyInfo) {
            publishProgress(_context.getString(R.string.downloading_company_info_api));

            SyncLifeCycleComponent synchLifeCycle = new SyncLifeCycleComponent();
            observeLifecycle(synchLifeCycle, true);

            LocalResponse<CompanyInfo> localResponse = synchLifeCycle
                    .downloadCompanyInfo(new CompanyInfoSqliteRepository(), mUserName, mPassword, "https://" + mServerName);

            observeLifecycle(synchLifeCycle, false);

            if(localResponse instanceof LocalResponse.Success) {
                insertCompanyInfo(((LocalResponse.Success<CompanyInfo>) localResponse).getData());
                publishProgress(_context.getString(R.string.downloaded_company_info_api));
                return _context.getString(R.string.downloaded_company_info_api);
            } else if (localResponse instanceof LocalResponse.Failure) {
                return ((LocalResponse.Failure) localResponse).getMessage();
            }
        }

        return null;
    }

    /**
     * Reads the whole remote file into memory in 8000-byte chunks. The stream is closed even when
     * reading fails, and both download and read errors reach the caller.
     */
    private byte[] downloadFile(String fileName) throws ExternalMedia.MediaDownloadException, IOException {
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8000];

        int bytesRead = 0;
        try (InputStream is = ExternalMedia.downloadFile(_context, fileName)) {
            while ((bytesRead = is.read(buffer)) != -1) {
                ostream.write(buffer, 0, bytesRead);
            }
        }

        return ostream.toByteArray();
    }

    /**
     * XML-RPC form of step 4. Turns the user header into the download lists the later steps read,
     * then deletes local pages, users, user pages and groups that are no longer assigned.
     */
    private void downloadHeaderForUser() {
        if (isCancelled())
            return;

        long recordId, recordPageId, pageId, recordIdCreatedIn, recordPageIdCreatedIn;
        Object[] headerObjectArray = _sp.getHeaderForUser();
        // Every list is replaced, so nothing from an earlier call carries into this header.
        _shouldDownloadCompanyInfo = false;
        _assignedPages = new ArrayList<Long>();
        _pageDownloadList = new ArrayList<Long>();
        _pageLookupList = new ArrayList<Long>();
        _pageToDownloadList = new ArrayList<Long>();
        _subPageDownloadList = new ArrayList<Long>();
        _optionListDownloadList = new ArrayList<Long>();
        _optionListDownloadedList = new ArrayList<Long>();
        _recordDownloadList = new ArrayList<long[]>();
        _userDownloadList = new ArrayList<Long>();
        _userPageDownloadList = new ArrayList<Long>();
        _lookupRecordDownloadList = new ArrayList<Object[]>();
        ArrayList<Object[]> recordAssignedToLookupRecords;
        recordAssignedToLookupRecords = new ArrayList<Object[]>();
        _totalUserDownloadList = new ArrayList<Long>();
        _totalUserPageDownloadList = new ArrayList<Long>();
        _userGroupDownloadList = new ArrayList<Long>();
        _pageGroupDownloadList = new ArrayList<Long>();
        _totalUserGroupDownloadList = new ArrayList<Long>();
        _totalPageGroupDownloadList = new ArrayList<Long>();
        _topRecordsDeleteList = new ArrayList<>();
        HashMap<String, String> tmpData;
        long userPageId;
        long userGroupId;
        long userId;
        long pageGroupId;
        int version;
        // First pass. Each header entry is a String map, classified by the first matching key in
        // the chain below; an entry with PAGE_ID and VERSION is a page whatever else it holds. Sub
        // pages wait for the second pass.
        for (int i = 0; i < headerObjectArray.length; i++) {
            if (isCancelled())
                break;
            tmpData = ((HashMap<String, String>) headerObjectArray[i]);

            // Entries without VERSION use -1. The page, option list and profile branches require
            // VERSION to be present anyway.
            if (tmpData.containsKey("VERSION")) {
                version = Integer.parseInt(tmpData.get("VERSION"));
            } else {
                version = -1;
            }
            if (tmpData.containsKey("PAGE_ID") && tmpData.containsKey("VERSION")) {
                pageId = Long.parseLong(tmpData.get("PAGE_ID"));
                _assignedPages.add(pageId);
                ZLog.d(TAG,"TMPMAP PAGE_ID =" + tmpData.get("PAGE_ID") + " and IS_LOOKUP =" + tmpData.get("IS_LOOKUP"));
                // A page whose structure needs a download is queued. Lookup pages go to the
                // download and lookup lists only; others go to the download list and
                // _pageToDownloadList.
                if (ZCPage.shouldDownloadPage(pageId, version)) {
                    if (tmpData.containsKey("IS_LOOKUP")) {
                        String isLookup = tmpData.get("IS_LOOKUP");
                        if (isLookup != null && isLookup.equals("1")) {
                            _pageLookupList.add(pageId);
                            if(!_pageDownloadList.contains(pageId))
                                _pageDownloadList.add(pageId);
                        } else {
                            _pageDownloadList.add(pageId);
                            _pageToDownloadList.add(pageId);
                        }
                    } else {

                        _pageDownloadList.add(pageId);
                        _pageToDownloadList.add(pageId);
                    }
                } else {
                    // An up-to-date lookup page is still listed, so its records are refreshed in
                    // steps 15, 16 and 18 even without a structure download.
                    if (tmpData.containsKey("IS_LOOKUP")) {
                        String isLookup = tmpData.get("IS_LOOKUP");
                        if (isLookup != null && isLookup.equals("1")) {
                            _pageLookupList.add(pageId);
                        }
                    }
                }
            } else if (tmpData.containsKey("OPTION_LIST_ID") && tmpData.containsKey("VERSION")) {
                if (ZCOptionList.shouldDownloadOptionList(Long.parseLong(tmpData.get("OPTION_LIST_ID")), version)) {
                    _optionListDownloadList.add(Long.parseLong(tmpData.get("OPTION_LIST_ID")));
                }
            } else if (tmpData.containsKey("SERVER_RECORD_ID")) {
                recordId = Long.parseLong(tmpData.get("SERVER_RECORD_ID"));
                recordPageId = Long.parseLong(tmpData.get("SERVER_RECORD_PAGE_ID"));
                recordPageIdCreatedIn = tmpData.containsKey("SERVER_RECORD_TOP_PAGE_ID") ? Long.parseLong(tmpData.get("SERVER_RECORD_TOP_PAGE_ID")) : 0;
                recordIdCreatedIn = tmpData.containsKey("SERVER_RECORD_TOP_RECORD_ID") ? Long.parseLong(tmpData.get("SERVER_RECORD_TOP_RECORD_ID")) : 0;
                // Missing top ids become 0. Slot 2 and the downloaded flag in slot 5 start at 0.
                _recordDownloadList.add(new long[]{recordId, recordPageId, 0, recordPageIdCreatedIn, recordIdCreatedIn, 0});
            } else if (tmpData.containsKey("PROFILE_ID") && tmpData.containsKey("VERSION")) {
                // The profile id is kept for the API calls of later steps, such as lookup headers
                // and page and element attributes.
                mProfileId = Long.valueOf(tmpData.get("PROFILE_ID"));
                _shouldDownloadCompanyInfo = ZCCompanyInfo.shouldDownloadCompanyInfo(version, mProfileId);
            } else if (tmpData.containsKey("USER_ID")) {
                userId = Long.parseLong(tmpData.get("USER_ID"));

                // The user entry that carries VERSION is taken as the signed-in user. Its id and
                // version are kept for step 10, and the component decides whether it must be
                // fetched again.
                if (tmpData.containsKey("VERSION")) {

                    mCurrentUserId = userId;
                    mCurrentUserVersion = Integer.parseInt(tmpData.get("VERSION"));

                    SyncLifeCycleComponent synchLifeCycle = new SyncLifeCycleComponent();
                    observeLifecycle(synchLifeCycle, true);

                    boolean useNewApiToDownloadUser = synchLifeCycle.shouldDownloadUser(
                            mCurrentUserId,
                            mCurrentUserVersion,
                            RepositoriesObject.INSTANCE.getUserRepository());

                    observeLifecycle(synchLifeCycle, false);

                    if (useNewApiToDownloadUser) {
                        _userDownloadList.add(mCurrentUserId);
                    }
                }

                // Every user id counts as assigned, while only the ids ZCUser reports as needing
                // it are downloaded.
                _totalUserDownloadList.add(userId);

                if (ZCUser.shouldDownloadUser(userId)) {
                    _userDownloadList.add(userId);
                }
            } else if (tmpData.containsKey("USER_PAGE_ID")) {
                userPageId = Long.parseLong(tmpData.get("USER_PAGE_ID"));
                _totalUserPageDownloadList.add(userPageId);
                if(ZCUserPage.shouldDownloadUserPage(userPageId)){
                    _userPageDownloadList.add(userPageId);
                }
            } else if (tmpData.containsKey("USER_GROUP_ID")) {
                userGroupId = Long.parseLong(tmpData.get("USER_GROUP_ID"));
                _totalUserGroupDownloadList.add(userGroupId);
                if(ZCUserGroup.shouldDownloadUserGroup(userGroupId)){
                    _userGroupDownloadList.add(userGroupId);
                }
            } else if (tmpData.containsKey("PAGE_GROUP_ID")) {
                pageGroupId = Long.parseLong(tmpData.get("PAGE_GROUP_ID"));
                _totalPageGroupDownloadList.add(pageGroupId);
                if(ZCPageGroup.shouldDownloadPageGroup(pageGroupId)){
                    _pageGroupDownloadList.add(pageGroupId);
                }
            }
        }

        // Second pass over the same entries. It runs after the first pass is complete, so a sub
        // page already queued as a main page is not fetched twice.
        for (int i = 0; i < headerObjectArray.length; i++) {
            if (isCancelled()) {
                ZLog.d(TAG,"change _removeUnassigned to false");
                _removeUnassigned = false;
                break;
            }
            // Set before each entry and cleared only on cancellation, so an interrupted pass never
            // deletes unassigned pages.
            _removeUnassigned = true;
            tmpData = ((HashMap<String, String>) headerObjectArray[i]);
            if (tmpData.containsKey("VERSION")) {
                version = Integer.parseInt(tmpData.get("VERSION"));
            } else {
                version = -1;
            }

            if (tmpData.containsKey("SUB_PAGE_ID") && tmpData.containsKey("VERSION")) {
                pageId = Long.parseLong(tmpData.get("SUB_PAGE_ID"));
                _assignedPages.add(pageId);
                if (!_pageDownloadList.contains(pageId) && ZCPage.shouldDownloadPage(pageId, version)) {
                    _subPageDownloadList.add(pageId);
                }
            }
        }
        // Pages outside the assigned list are deleted only when the second pass ran to its end.
        if(_removeUnassigned) {
            ZCPage.deletePagesNotAssigned(_assignedPages);
        }

        // Rows whose ids are missing from the matching total list are deleted. These four calls
        // run whether or not the task was cancelled.
        ZCUser.deleteUsersNotAssigned(_totalUserDownloadList.toArray());
        ZCUserPage.deleteUserPagesNotAssigned(_totalUserPageDownloadList.toArray());
        ZCUserGroup.deleteUserGroupsNotAssigned(_totalUserGroupDownloadList.toArray());
        ZCPageGroup.deletePageGroupsNotAssigned(_totalPageGroupDownloadList.toArray());

        // Called last, after the unassigned pages have been removed.
        ZCPage.initializeAllPagesStructureStatus();
    }

    /**
     * Decodes a remote image straight from the stream as RGB_565 with dithering. BitmapFactory
     * returns null when the data cannot be decoded, and a failed download reaches the caller.
     */
    private Bitmap downloadImage(String fileName) throws ExternalMedia.MediaDownloadException {
        Rect bitmapDim = new Rect();
        BitmapFactory.Options bitopts = new BitmapFactory.Options();
        bitopts.inPreferredConfig = Bitmap.Config.RGB_565;
        bitopts.inDither = true; /*optional*/
        Bitmap b = null;
        try (InputStream is = ExternalMedia.downloadFile(_context, fileName)) {
            b = BitmapFactory.decodeStream(is, bitmapDim, bitopts);
        } catch (IOException e) {
            // only closing the stream throws here, and the bitmap read before it is kept
        }

        return b;
    }

    /**
     * Reads the remote image as bytes and wraps them in a ZCBitmap. Any failure, failed downloads
     * included, is printed and yields null.
     */
    private ZCBitmap downloadImageExif(String fileName) throws ExternalMedia.MediaDownloadException {
        byte [] bArray = null;
        ZCBitmap b = null;
        try (InputStream is = ExternalMedia.downloadFile(_context, fileName)) {
            bArray = Util.readByteArrayFromInputStream(is);
            b = new ZCBitmap(bArray);
        }catch(java.lang.Exception e){
            e.printStackTrace();
        }
        return b;
    }

    /**
     * XML-RPC form of step 15. Asks the server which lookup records of each listed page must be
     * fetched, and queues them in _lookupRecordDownloadList for step 16.
     */
    private void downloadLookupHeaderForUser(ArrayList<Long> pageList) {

        if (isCancelled())
            return;

        if (pageList != null && pageList.size() > 0) {
            Object[] headerObjects = _sp.getLookupHeaderForUser(pageList);

            for (int i = 0; i < headerObjects.length && !isCancelled(); i++) {
                // Each entry holds the page id, new record ids, ids sharing the latest modified
                // date, and ids older than that date.
                Object[] data = (Object[]) headerObjects[i];

                int pageId = (int) data[0];
                Object[] recordIds = (Object[]) data[1];
                Object[] recordIdsEqModDate = (Object[]) data[2];
                Object[] recordIdsOlderModDate = (Object[]) data[3];

                ZLog.d(TAG, "HELLO WORLD = " +  i);

                // New records are queued without any local comparison.
                if (recordIds != null && recordIds.length > 0) {
                    for (int j = 0; j < recordIds.length && !isCancelled(); j++) {
                        int id = (int) recordIds[j];
                        ZLog.d(TAG, "NEW RECORD ID =" + id);
                        _lookupRecordDownloadList.add(new Object[]{id, pageId, 1});
                    }
                }

                // Ids at the latest date are compared with the local server ids. Only when the
                // server lists more are the missing ones queued: server 5, 6, 7 against local 5, 6
                // queues 7, while lists of equal size queue nothing.
                if(recordIdsEqModDate != null && recordIdsEqModDate.length > 0) {
                    ArrayList<Long> datasourceData = ZCDataRecord.
                            getLookupRecordServerIdsLatestModifiedDate(pageId);

                    ArrayList<Long> serverData = new ArrayList<>();

                    for (int j = 0; j < recordIdsEqModDate.length; j++) {
                        serverData.add(new Long((int) recordIdsEqModDate[j]));
                    }

                    if(serverData.size() > datasourceData.size()) {
                        serverData.removeAll(datasourceData);
                        ZLog.d(TAG, "Equal TO MOD DATE to ADD = " + serverData.size());
                        for (int j = 0; j < serverData.size(); j++) {
                            int id = serverData.get(j).intValue();
                            ZLog.d(TAG, "EQUAL RECORD ID TO ADD =" + id);
                            _lookupRecordDownloadList.add(new Object[]{id, pageId, 1});
                        }
                    }
                }

                // The same comparison, for ids older than the latest date.
                if(recordIdsOlderModDate != null && recordIdsOlderModDate.length > 0) {

                    ArrayList<Long> datasourceData = ZCDataRecord.
                            getLookupRecordServerIdsOlderThanLatestModifiedDate(pageId);

                    ArrayList<Long> serverData = new ArrayList<>();

                    for (int j = 0; j < recordIdsOlderModDate.length; j++) {
                        serverData.add(new Long((int) recordIdsOlderModDate[j]));
                    }

                    if(serverData.size() > datasourceData.size()) {
                        serverData.removeAll(datasourceData);
                        ZLog.d(TAG, "Older Than MOD DATE to ADD = " + serverData.size());
                        for (int j = 0; j < serverData.size(); j++) {
                            int id = serverData.get(j).intValue();
                            ZLog.d(TAG, "Older than RECORD ID TO ADD =" + id);
                            _lookupRecordDownloadList.add(new Object[]{id, pageId, 1});
                        }
                    }
                }
            }
        }
    }

    /**
     * Step 16. Fetches the queued lookup records in batches and stores each one as a lookup record
     * through processServerRecord.
     */
    private void downloadLookupRecords() {
        if (isCancelled())
            return;

        if (_lookupRecordDownloadList != null && _lookupRecordDownloadList.size() > 0) {
            if (_shouldDownloadRecords) {
                int recordsDownloadSize = 0;
                int maxCount;

                // The batch size comes from company info; 0 falls back to 50.
                recordsDownloadSize = ZCCompanyInfo.getSharedCompanyInfo().getRecordsDownloadSize();
                if (recordsDownloadSize == 0)
                    recordsDownloadSize = 50;

                if (_lookupRecordDownloadList == null)
                    return;

                ZLog.d(TAG, "RECORD LOOKUP DOWNLOAD LIST SIZE =" + _lookupRecordDownloadList.size());
                // Ceiling division. 120 records in batches of 50 give two full batches plus one of
                // 20, so maxCount is 3.
                maxCount = _lookupRecordDownloadList.size() / recordsDownloadSize;
                if (_lookupRecordDownloadList.size() % recordsDownloadSize > 0) {
                    maxCount++;
                }

                ZLog.d(TAG, "MAX COUNT = " + maxCount);

                int index, toIndex;
                int lookUpRecordCount = 0;
                String downloadingRecordMessage = _context.getString(R.string.downloading_lookup);
                for (int i = 0; i < maxCount && !isCancelled(); i++) {
                    // Progress shows the position of the batch's first record, so 120 records read
                    // 1/120, 51/120 and 101/120.
                    lookUpRecordCount = i * recordsDownloadSize + 1;
                    publishProgress(new String[] {downloadingRecordMessage + " " + lookUpRecordCount + "/" + _lookupRecordDownloadList.size()});
                    try {
                        index = i * recordsDownloadSize;
                        toIndex = index + recordsDownloadSize;
                        if (toIndex > _lookupRecordDownloadList.size())
                            toIndex = _lookupRecordDownloadList.size();
                        List<Object[]> batch = _lookupRecordDownloadList.subList(index, toIndex);
                        Object[] recordsObject = _sp.getRecordsFromServer(batch.toArray());
                        ZLog.d(TAG,"Records size = " + recordsObject.length);

                        SQLiteDatabase database = EMApplication.getWriteableDatabase();
                        // Each batch is stored in one transaction. An XML-RPC or I/O error skips
                        // that batch, and the loop moves on to the next.
                        database.beginTransaction();
                        for (int j = 0; j < recordsObject.length; j++) {
                            processServerRecord((HashMap<String, Object>) recordsObject[j], true);
                        }

                        database.setTransactionSuccessful();
                        database.endTransaction();
                    } catch (XMLRPCException e) {
                        e.printStackTrace();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                // The total reports every queued record, whatever the outcome of each batch.
                if (_lookupRecordDownloadList.size() > 0) {
                    String lookupDownload = _context.getString(R.string.lookup_record);
                    lookupDownload = _context.getString(R.string.downloaded) + " " + _lookupRecordDownloadList.size() + " " + lookupDownload + (_lookupRecordDownloadList.size() > 1 ? "s" : "");
                    _successList.add(lookupDownload);
                }
            }
        }
    }

    /**
     * XML-RPC form of step 8. Downloads each queued option list with its options, option icons and
     * labels inside one transaction, then processes the segmented lists.
     */
    private void downloadOptionLists() {
        if (isCancelled())
            return;

        Object[] optionListObject;
        HashMap<String, Object> tmpData;
        int optionListId = -1, version = 0;
        int optionListDownloadCount = 0;

        SQLiteDatabase database = EMApplication.getWriteableDatabase();

        if (_optionListDownloadList == null)
            return;

        String downloadingOptionListMessage = _context.getString(R.string.downloading_option_list);
        // One transaction covers all lists; it is committed after the loop ends.
        database.beginTransaction();
        for (int i = 0; i < _optionListDownloadList.size() && !isCancelled(); i++) {
            publishProgress(new String[] {downloadingOptionListMessage  + " " + (i + 1) + "/" + _optionListDownloadList.size()});
            try {
                // get the optionlist from the server
                optionListObject = _sp.getOptionListFromServer(_optionListDownloadList.get(i));
                String optionIcons = null;
                // add optionList to database
                if (optionListObject.length > 0) {
                    // Slot 0 is the list header, slot 1 its options and slot 2 its labels.
                    tmpData = (HashMap<String, Object>) optionListObject[0];
                    optionListId = (int) tmpData.get("OPTION_LIST_ID");
                    // The real version is kept aside. The row is stored with version 0 and status
                    // -2 until the update below writes the real version with status 1.
                    version = (int) tmpData.get("VERSION");
                    tmpData.put("VERSION", 0);
                    tmpData.put("STRUCTURE_STATUS", -2);
                    optionIcons = (String)tmpData.get("OPTION_ICONS_URL");
                    // The list's old options are deleted first, so options dropped on the server
                    // are not left behind.
                    database.execSQL("DELETE FROM ZCOptions WHERE OPTION_LIST_ID=" + optionListId);
                    executeInsertOrReplace("ZCOptionList", tmpData);
                } else {
                    optionListId = -1;
                    version = 0;
                }
                // go through the options
                if (optionListObject.length > 1) {
                    for (int j = 0; j < ((Object[]) optionListObject[1]).length; j++) {
                        tmpData = (HashMap<String, Object>) ((Object[]) optionListObject[1])[j];
                        String keyValue = (String) tmpData.get("KEY_VALUE");
                        // With an icon base URL, each option's icon is fetched as the key followed
                        // by .png under that URL, scaled with the default selection size and
                        // stored in ICON. A failed icon is logged, and the option is stored
                        // without one.
                        if(optionIcons != null) {
                            try {
                                String optionIconUrl = optionIcons + "/" + keyValue + ".png";
                                byte[] iconByteArray;
                                try (InputStream inputStream = ExternalMedia.downloadFile(_context, optionIconUrl)) {
                                    iconByteArray = IOUtils.toByteArray(inputStream);
                                }
                                Bitmap bitmap;
                                bitmap = Util.scaleBitmapForSelection("default", iconByteArray);
                                byte[] normalByteArray = Util.getBitmapAsByteArray(bitmap);
                                bitmap.recycle();
                                bitmap = null;
                                tmpData.put("ICON", normalByteArray);
                            }catch (ExternalMedia.MediaDownloadException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }catch (java.io.IOException ioe) {
                                Log.e(TAG, ioe.getMessage(), ioe);
                            }
                        }

                        // A missing or empty SORT_ORDER is stored as 0.
                        if (tmpData.get("SORT_ORDER") == null
                                || tmpData.get("SORT_ORDER") instanceof String && ((String) tmpData.get("SORT_ORDER")).length() == 0) {
                            tmpData.put("SORT_ORDER", 0);
                        }
                        executeInsertOrReplace("ZCOptions", tmpData);

                    }
                }

                // go through the option labels
                if (optionListObject.length > 2) {
                    for(int j =0;j<((Object[])optionListObject[2]).length;j++){
                        try{
                            tmpData =   (HashMap<String,Object>) ((Object[])optionListObject[2])[j];
                            executeInsertOrReplace("ZCOptionsLabel", tmpData);

                        }catch(SQLiteException ex){
                            ZLog.e(TAG,"Failed to insert/update optionLabel ");
                            ZLog.e(TAG,ex.getMessage());
                        }
                    }

                }
                // Writes back the kept version with status 1, but only when a header with a
                // non-zero version arrived.
                if (optionListId != -1 && version != 0) {
                    ZLog.d(TAG, "set option list structure status to 1(complete)" + " and version = " + version + " optionListId = " + optionListId );
                    database.execSQL(String.format(Locale.US, "UPDATE ZCOptionList" +
                                    " SET VERSION=%d, STRUCTURE_STATUS=%d WHERE OPTION_LIST_ID=%d",
                            version,
                            1, optionListId));
                }
                // Counted only when the server call did not throw. An XML-RPC error skips the
                // list, and the loop continues with the next one.
                optionListDownloadCount++;
                _optionListDownloadedList.add(_optionListDownloadList.get(i));
            } catch (XMLRPCException e) {
                e.printStackTrace();
            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();

        // The count only chooses the plural ending; no number goes into this message.
        if (_optionListDownloadList.size() > 0) {
            String optionListDownload = _context.getString(R.string.option_list);
            optionListDownload = _context.getString(R.string.downloaded) + " " + optionListDownload + (optionListDownloadCount > 1 ? "s" : "");
            _successList.add(optionListDownload);
        }

        // Segmented lists are processed after the commit, one downloaded list at a time.
        for (int i = 0; i < _optionListDownloadedList.size(); i++) {
            ZCOptionList.processSegmentedOptionList(_optionListDownloadedList.get(i));
        }
    }

    /**
     * API form of step 8. The component downloads the queued option lists and calls back once per
     * list, which drives the n/total progress.
     */
    private void downloadOptionListsApi() {
        if (_optionListDownloadList != null && !_optionListDownloadList.isEmpty()) {

            SyncLifeCycleComponent synchLifeCycle = new SyncLifeCycleComponent();
            observeLifecycle(synchLifeCycle, true);

            Integer[] downloads = {0};

            String downloadingListMessage = _context.getString(R.string.downloading_option_list);
            publishProgress(new String[] {downloadingListMessage + " " + downloads[0] + "/" + _optionListDownloadList.size()});

            synchLifeCycle.downloadOptionLists(
                    _sp.getUsername(),
                    _sp.getUnencryptedPassword(),
                    "https://" + _sp.getServerName(),
                    _optionListDownloadList,
                    () -> {
                        ++downloads[0];
                        publishProgress(new String[] {downloadingListMessage + " " + downloads[0] + "/" +
                                _optionListDownloadList.size()});
                    });

            observeLifecycle(synchLifeCycle, false);

            // The count message is added whenever lists were queued, even if none finished.
            String optionListDownload = _context.getString(R.string.concat_two_strings_with_space,
                    _context.getString(R.string.option_list), _context.getString(R.string.downloads));

            String finalMessage = _context.getString(R.string.concat_two_strings_with_space,
                    optionListDownload, String.valueOf(downloads[0]));

            _successList.add(finalMessage);
        }
    }

    /**
     * Step 13. Fetches all queued page groups in one server call and stores them in one
     * transaction. An XML-RPC error is printed, and the step ends without a message.
     */
    private void downloadPageGroups() {
        if (isCancelled())
            return;

        try {
            Object[] pageGroupObjectArray;
            HashMap<String, Object> tmpData;

            if (_pageGroupDownloadList != null && _pageGroupDownloadList.size() > 0) {
                String downloadPageGroup = _context.getString(R.string.downloading_page_groups);
                publishProgress(new String[] {downloadPageGroup});
                pageGroupObjectArray = _sp.getPageGroupFromServer(Util.convertArrayListToObjectArrayForXMLRPC(_pageGroupDownloadList));

                SQLiteDatabase database = EMApplication.getWriteableDatabase();
                database.beginTransaction();
                for (int i = 0; i < pageGroupObjectArray.length && !isCancelled(); i++) {
                    tmpData = (HashMap<String, Object>) pageGroupObjectArray[i];
                    executeInsertOrReplace("ZCPageGroup", tmpData);
                }
                database.setTransactionSuccessful();
                database.endTransaction();

                String downloaded = _context.getString(R.string.page_group);
                downloaded = _context.getString(R.string.downloaded) + " " + pageGroupObjectArray.length + " " + downloaded + (pageGroupObjectArray.length > 1 ? "s" : "");

                _successList.add(downloaded);

            }
        } catch (XMLRPCException e) {
            e.printStackTrace();
        }
    }

    /**
     * XML-RPC form of steps 6 and 7. Downloads each page's structure, attributes, elements,
     * labels, icons, attachments and element dependencies, and counts the pages whose download did
     * not throw.
     */
    private void downloadPages(ArrayList<Long> pageList, boolean isSub) {
        if (isCancelled())
            return;

        HashMap<String, Object> tmpData;
        Object[] data;
        SQLiteDatabase database = EMApplication.getWriteableDatabase();

        if (pageList == null)
            return;

        String downloadingMessage = _context.getString(R.string.downloading);
        String subformLabel = _context.getString(R.string.subform);
        String formLabel = _context.getString(R.string.form);
        int totalPagesDownloaded = 0;
        for (int i = 0; i < pageList.size() && !isCancelled(); i++) {
            try {
                String pageType = isSub ? subformLabel : formLabel;
                publishProgress(new String[]{downloadingMessage + " " + pageType + " " + (i + 1) + "/" + pageList.size()});
                long pageId = pageList.get(i);
                boolean isLookup = false;
                // A page counts as a lookup only when it is on the lookup list and not on
                // _pageToDownloadList.
                if (!_pageToDownloadList.contains(pageId)) {
                    if (_pageLookupList.contains(pageId)) {
                        isLookup = true;
                    }
                }
                ZLog.i(TAG, "Downloading page id:" + pageId);
                data = _sp.getPageFromServer(pageId, isSub);
                // Page dynamic attributes come through the API. The result decides, at the end,
                // whether the page keeps its real version.
                boolean success = processPageDynamicAttributes(_sp.getUsername(),_sp.getServerName(),
                        _sp.getUnencryptedPassword(),mProfileId,pageId);

                String pageIconLink = null;
                int downloadedPageId = -1;
                int version = 0;
                boolean disabled = false;
                String labelIconUrl = null;

                if(data.length >= 1) {
                    tmpData = (HashMap<String, Object>) data[0];

                    pageIconLink = (String)tmpData.get("_S_ICON_LINK");
                    downloadedPageId = (int) tmpData.get("ID");
                    tmpData.put("IS_SUB", isSub);
                    tmpData.put("IS_LOOKUP", isLookup ? "1" : "0");
                    labelIconUrl = (String)tmpData.get("LABEL_ICONS_URL");
                    // The real version and disabled flag are kept aside. The row is first stored
                    // with version 0, disabled and status -2, and the ZCPage saved below writes
                    // the final values.
                    version = tmpData.containsKey("VERSION") ? (int) tmpData.get("VERSION") : 0;
                    disabled = tmpData.containsKey("IS_DISABLED") ? ((int)tmpData.get("IS_DISABLED") == 0 ? false : true) : false;
                    tmpData.put("VERSION", 0);
                    tmpData.put("IS_DISABLED", true);
                    tmpData.put("STRUCTURE_STATUS", -2);

                    // if the sort order key has no value then use a default
                    if (!tmpData.containsKey("SORT_ORDER")
                            || tmpData.get("SORT_ORDER") == null || "".equals(tmpData.get("SORT_ORDER"))) {
                        tmpData.put("SORT_ORDER", "0");
                    }
                    // Labels and elements of the page are deleted before the page row is replaced,
                    // so elements removed on the server do not survive.
                    try {
                        database.execSQL("DELETE FROM ZCPageLabel WHERE PAGE_ID=" + downloadedPageId);
                        database.execSQL("DELETE FROM ZCElementLabel WHERE PAGE_ID=" + downloadedPageId);
                        database.execSQL("DELETE FROM ZCElement WHERE PAGE_ID=" + downloadedPageId);
                        ZLog.e("SyncHandler","INSERT OR REPLACE ZCPage " + "with PAGE_ID=" + tmpData.get("ID") + " AND IS_LOOKUP = " + tmpData.get("IS_LOOKUP"));
                        executeInsertOrReplace("ZCPage", tmpData);
                    } catch (SQLiteException ex) {
                        ZLog.e("SyncHandler","Failed to insert/update page " + downloadedPageId);
                        ZLog.e("SyncHandler",ex.getMessage());
                    }catch (SQLException sqEx){
                        ZLog.e("SyncHandler","Failed to delete element for page " + downloadedPageId);
                        ZLog.e("SyncHandler",sqEx.getMessage());
                    }
                }
                if (data.length >= 2) { // go through the elements
                    Object[] elementsArray = (Object[])data[1];
                    // This replaces the page attribute result. With elements present, the page's
                    // final version depends on the element attribute request.
                    success = processElementDynamicAttributes(_sp.getUsername(),_sp.getServerName(),
                            _sp.getUnencryptedPassword(),pageId);
                    for (int j = 0; j < elementsArray.length; j++) {
                        tmpData = (HashMap<String, Object>) elementsArray[j];
                        // For elements of data type 35 when a label icon base URL exists, the icon
                        // named after the element is fetched and stored as LABEL_ICON bytes. Any
                        // failure leaves the element without it.
                        if (labelIconUrl != null && labelIconUrl.length() > 0 &&
                                (int) tmpData.get("DATA_TYPE") == 35) {

                            String iconPathUrl = labelIconUrl + "/" + tmpData.get("NAME") + ".png";

                            try {

                                Bitmap bitmap;
                                try (InputStream is = ExternalMedia.downloadFile(_context, iconPathUrl)) {
                                    bitmap = BitmapFactory.decodeStream(is);
                                }
                                if (bitmap != null) {
                                    tmpData.put("LABEL_ICON", Util.getBitmapAsByteArray(bitmap));
                                }
                            }catch (java.lang.Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // only S3 media keeps its reference id for the attachment download
                        String referenceId = (String) tmpData.get("REFERENCE_ID_1");
                        // Type 45 with reference id 3RD_PARTY_FILE_UPLOAD becomes type 49 when the
                        // widget_file_upload_enabled resource is true. Its reference id is never
                        // used for media.
                        if((int)tmpData.get("DATA_TYPE") == 45) {
                            if((null!=referenceId) && (referenceId.equals("3RD_PARTY_FILE_UPLOAD"))){
                                boolean libraryPresent = _context.getResources().getBoolean(R.bool.widget_file_upload_enabled);
                                if(libraryPresent) {
                                    tmpData.put("DATA_TYPE", 49);
                                }
                            }
                            referenceId = null;
                        } else if ((int)tmpData.get("DATA_TYPE") != 32 || referenceId == null
                                || !(referenceId.contains("AWS_KEY") && referenceId.contains("AWS_SECRET"))) {
                            referenceId = null;
                        }
                        if (tmpData.containsKey("ATTACHMENT_LINK")) {
                            String attachmentPath = (String) tmpData.get("ATTACHMENT_LINK");
                            if (null != attachmentPath) {

                                // The extension is the text after the last dot, in lower case, so
                                // a link ending in .PDF is handled as pdf. A link without a dot is
                                // taken whole, normally matches no case, and stays unchanged.
                                String extension = (attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1)).toLowerCase();
                                // if a media reference id is set the attachment is S3 media
                                if (null == referenceId) {
                                    // download according to the extension of the file
                                    switch (extension) {
                                        // These types are downloaded, and the link is replaced by
                                        // what downloadAttachment returns. A failure keeps the
                                        // remote link.
                                        case "mov":
                                        case "pdf":
                                        case "mp4":
                                        case "jpeg":
                                        case "jpg":
                                        case "png":
                                            try {
                                                String link = ServerProxy.downloadAttachment((String) tmpData.get("ATTACHMENT_LINK"), _context, null);
                                                tmpData.put("ATTACHMENT_LINK", link);
                                            } catch (Exception e) {
                                                Log.e("SyncHandler", e.getMessage());
                                            }
                                            break;
                                        // HTML is saved through MediaHtml, and the link is
                                        // replaced only when that returned a result.
                                        case "html":
                                            String attachmentLink = new MediaHtml((String) tmpData.get("ATTACHMENT_LINK")).downloadHtml(null);
                                            if (attachmentLink != null) {
                                                tmpData.put("ATTACHMENT_LINK", attachmentLink);
                                            }
                                            break;
                                    }
                                } else {
                                    // S3 media is fetched with the reference id. The remote link
                                    // is kept when nothing comes back.
                                    String s3AttachmentLink = new MediaS3(_context, (String) tmpData.get("ATTACHMENT_LINK"), referenceId).downloadMedia(false, null);
                                    if (s3AttachmentLink != null) {
                                        tmpData.put("ATTACHMENT_LINK", s3AttachmentLink);
                                    }
                                }
                            }
                        }

                        // Elements whose dynamic value calls the option count function are
                        // recorded against the option list id parsed from it. A result below 0
                        // means no id was found, and nothing is recorded.
                        if(tmpData.containsKey("DYNAMIC_VALUE")) {
                            String dynamicValue = (String) tmpData.get("DYNAMIC_VALUE");
                            Integer elementId = (Integer) tmpData.get("ID");
                            if (elementId != null &&
                                    dynamicValue != null && dynamicValue.contains("iformbuilder.option.count(")) {

                                OptionCountOptionListIdHelper helper = new OptionCountOptionListIdHelper();
                                long optionListId = helper.getOptionListIdFromCountFunction(dynamicValue);

                                if (optionListId > -1) {
                                    // The set is created on first use and stored back, so one list
                                    // can gather elements from several pages.
                                    Set<OptionCountData> optionCountData = optionCount.get(optionListId);
                                    if (optionCountData == null) {
                                        optionCountData = new HashSet<>();
                                    }

                                    // The page name comes from the page header row in slot 0.
                                    HashMap pageRow = (HashMap) data[0];

                                    optionCountData.add(new OptionCountData(elementId,pageRow.get("NAME").toString(), pageId));
                                    optionCount.put(optionListId, optionCountData);
                                }
                            }
                        }
                        try {
                            // A failed element insert is logged, and the remaining elements are
                            // still stored.
                            executeInsertOrReplace("ZCElement", tmpData);
                        } catch (SQLiteException ex) {
                            Log.e("SyncHandler","Failed to insert/update element " + downloadedPageId);
                            Log.e("SyncHandler",ex.getMessage());
                        }
                    }
                }
                // Slots 2 and 3 hold page labels and element labels. Each failed insert is logged
                // and skipped.
                if (data.length >= 3) { // go through the page labels
                    Object[] arr = (Object[])data[2];
                    for (int j = 0; j < arr.length; j++) {
                        tmpData = (HashMap<String, Object>) arr[j];
                        try {
                            executeInsertOrReplace("ZCPageLabel", tmpData);
                        } catch (SQLiteException ex) {
                            ZLog.e("SyncHandler","Failed to insert/update pageLabel " + downloadedPageId);
                            ZLog.e("SyncHandler", ex.getMessage());
                        }
                    }
                }
                if (data.length >= 4) { // go through the element labels
                    Object[] arr = (Object[])data[3];
                    for (int j = 0; j < arr.length; j++) {
                        tmpData = (HashMap<String, Object>) arr[j];
                        try {
                            executeInsertOrReplace("ZCElementLabel", tmpData);
                        } catch (SQLiteException ex) {
                            ZLog.e("SyncHandler", "Failed to insert/update elementLabel " + downloadedPageId);
                            ZLog.e("SyncHandler", ex.getMessage());
                        }
                    }
                }

                // Final values are written through ZCPage only when a page header arrived.
                if(downloadedPageId != -1){
                    ZCPage downloadedPage = new ZCPage(downloadedPageId);
                    downloadedPage.load();
                    if(pageIconLink != null && !pageIconLink.isEmpty()) {
                        Bitmap pageIconBmp;
                        try {
                            // The icon is downloaded twice: once to read only the bounds, then
                            // again to decode, because the first stream is consumed.
                            InputStream is = ExternalMedia.downloadFile(_context, pageIconLink);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // get the height and width
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(is,null, options);
                            int height = options.outHeight;
                            int width = options.outWidth;
                            // Only when both sides exceed 300 does the image shrink, so that the
                            // longer side becomes 300. 900 by 600 gives a divisor of 3 and 300 by
                            // 200, while 1200 by 250 stays unchanged.
                            int maxDimension = 300;
                            // if both dimensions are greater than the specified max
                            if (height > maxDimension && width > maxDimension) {
                                // get the value we should be dividing by
                                double div = (double) Math.max(height, width) / (double) maxDimension;
                                width = (int)(width/div);
                                height = (int)(height/div);
                            }
                            //set the options back to not read just the bounds
                            options.inJustDecodeBounds = false;
                            //close this input stream and define another because you cannot reset a stream
                            is.close();
                            is = ExternalMedia.downloadFile(_context, pageIconLink);
                            pageIconBmp = BitmapFactory.decodeStream(is, null, options);
                            pageIconBmp = Bitmap.createScaledBitmap(pageIconBmp, width,
                                    height, true);
                            is.close();
                        } catch (java.lang.Exception e) {
                            // Any failure stores a 1 by 1 bitmap as the icon.
                            pageIconBmp = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
                        }
                        downloadedPage.setIcon(pageIconBmp);
                    }
                    // With a successful attribute request the page gets its real version and
                    // status 0; otherwise it gets version 0 and status -2.
                    if(success) {
                        downloadedPage.setVersion(version);
                        downloadedPage.setStructureStatus(0);
                    } else {
                        downloadedPage.setVersion(0);
                        downloadedPage.setStructureStatus(-2);
                    }
                    // The disabled flag from the server replaces the placeholder stored earlier.
                    downloadedPage.setDisabled(disabled);
                    downloadedPage.save();
                }

                // Dependencies whose parent element is on this page are deleted before the
                // server's current set is inserted.
                final String sql = "DELETE from ZCElementDependency where PARENT_ELEMENT_ID in " +
                        "(select ZCElementDependency.PARENT_ELEMENT_ID from ZCElement, ZCElementDependency where ZCElement.ID = PARENT_ELEMENT_ID and ZCElement.PAGE_ID=" + pageId + ")";
                database.execSQL(sql);
                Object[] dependencies = _sp.getPageElementDependencyFromServer(pageId);
                for (int k = 0; k < dependencies.length; k++) {
                    tmpData = (HashMap<String, Object>) dependencies[k];
                    executeInsertOrReplace("ZCElementDependency", tmpData);
                }
                totalPagesDownloaded++;
            } catch (XMLRPCException e) {
                e.printStackTrace();
            }
        }

        // The message counts pages whose download did not throw, and adds s when there is more
        // than one.
        if (pageList.size() > 0) {
            String page = isSub ? subformLabel : formLabel;
            page = _context.getString(R.string.downloaded) + " " + totalPagesDownloaded + " " + page + (totalPagesDownloaded > 1 ? "s" : "");

            _successList.add(page);
        }
    }

    /**
     * API form of steps 6 and 7. The component returns extra messages that follow the count
     * message in the success list.
     */
    private void downloadPagesApi(ArrayList<Long> pageList, boolean isSub) {
        if (!pageList.isEmpty()) {
            // Same lookup rule as downloadPages: a page must be on the lookup list and not on
            // _pageToDownloadList.
            List<Long> lookupList = new ArrayList<>();

            for(Long id: pageList) {
                if(!_pageToDownloadList.contains(id)) {
                    if (_pageLookupList.contains(id)) {
                        lookupList.add(id);
                    }
                }
            }

            SyncLifeCycleComponent synchLifeCycle = new SyncLifeCycleComponent();
            observeLifecycle(synchLifeCycle, true);

            Integer[] downloads = {0};

            String downloading = _context.getString(R.string.downloading);
            String subform = _context.getString(R.string.subform);
            String formLabel = _context.getString(R.string.form);
            String page = isSub ? subform : formLabel;

            publishProgress(new String[]{downloading + " " + (isSub ? subform : formLabel) + " " + downloads[0] + "/" + pageList.size()});

            List<String> pageMessages = synchLifeCycle.downloadPagesElements(
                    _sp.getUsername(),
                    _sp.getUnencryptedPassword(),
                    "https://" + _sp.getServerName(),
                    pageList,
                    lookupList,
                    isSub,
                    () -> {
                        ++downloads[0];
                        publishProgress(new String[]{downloading + " " + (isSub ? subform : formLabel) + " " + downloads[0] + "/" + pageList.size()});
                    });

            observeLifecycle(synchLifeCycle, false);

            String pageDownloadMessage = _context.getString(R.string.concat_two_strings_with_space,
                    page, _context.getString(R.string.downloads));

            String finalMessage = _context.getString(R.string.concat_two_strings_with_space,
                    pageDownloadMessage, String.valueOf(downloads[0]));

            _successList.add(finalMessage);
            _successList.addAll(pageMessages);
        }
    }

    /**
     * XML-RPC form of step 9. Decides for each assigned record whether to download it, download it
     * again with its descendants, or drop the assignment. It then downloads each chosen record and
     * marks it downloaded.
     */
    private void downloadRecords() {
        if (isCancelled())
            return;

        if (_shouldDownloadRecords) {
            if (_recordDownloadList == null)
                return;

            SQLiteDatabase database = EMApplication.getWriteableDatabase();
            HashMap<String, Object> recordObj;
            int totalRecordsDownloaded = 0;

            // The list is copied and cleared, then rebuilt with only the entries chosen below.
            // Entries left out are never marked downloaded, which step 14 takes into account.
            ArrayList<long[]> tmpRecordDownloadList = new ArrayList<>(_recordDownloadList);
            ArrayList<long[]> ascendantList = new ArrayList<>();

            _recordDownloadList.clear();

            for (long[] recordData: tmpRecordDownloadList) {

                long recordPageId = recordData[1];
                ZCPage pageObject = new ZCPage(recordPageId);
                pageObject.load();
                Map<String, String> attributes = pageObject.getDynamicAttributesMap();

                boolean pageAttributeUpdateAssignedCompleted = false;

                // The page attribute update_assigned_completed_records, read as a boolean string,
                // switches existing records to the re-download rule.
                if(attributes.containsKey("update_assigned_completed_records")) {
                    pageAttributeUpdateAssignedCompleted = Boolean
                            .valueOf(attributes.get("update_assigned_completed_records"));
                }

                long recordServerId = recordData[0];
                if(pageAttributeUpdateAssignedCompleted) {

                    boolean recordExists = (ZCDataRecord.
                            getRecordIdWithServerId(recordServerId, recordPageId) > 0);

                    if(recordExists) {

                        // A record that needs updating is downloaded again. Descendants whose
                        // array equals a header entry element for element are downloaded too; the
                        // others go to ascendantList for deletion.
                        boolean shouldUpdateRecord = ZCDataRecord.shouldUpdateAssignedRecord(recordServerId, recordPageId);

                        if(shouldUpdateRecord) {

                            List<long[]> descendants = ZCDataRecord.getAllChildrenForParent(ZCDataRecord
                                            .getRecordIdWithServerId(recordServerId, recordPageId),
                                    recordPageId, recordServerId);

                            _recordDownloadList.add(recordData);

                            for(long[] descendantsData: descendants) {
                                boolean hasDescendantBeenSet = false;
                                for(long[] originalEntry: tmpRecordDownloadList) {
                                    if(Arrays.equals(descendantsData, originalEntry)) {
                                        _recordDownloadList.add(descendantsData);
                                        hasDescendantBeenSet = true;
                                    }
                                }

                                if(!hasDescendantBeenSet) {
                                    ascendantList.add(descendantsData);
                                }
                            }
                        } else {
                            // A record that needs no update has its assignment dropped in step 14.
                            _topRecordsDeleteList.add(String.format(Locale.US, "%d::%d", recordPageId, recordServerId));
                        }
                    } else {
                        // Under this rule, a record not stored locally is always downloaded.
                        _recordDownloadList.add(recordData);
                    }
                } else {
                    // Without the attribute, ZCDataRecord decides. Records not downloaded have
                    // their assignment dropped in step 14.
                    boolean shouldDownloadRecord = ZCDataRecord.shouldDownloadRecord(recordServerId,
                            recordPageId);
                    if(shouldDownloadRecord) {
                        _recordDownloadList.add(recordData);
                    } else {
                        _topRecordsDeleteList.add(String.format(Locale.US, "%d::%d", recordPageId, recordServerId));
                    }
                }
            }

            // Descendants the header no longer lists are deleted locally before any download
            // begins.
            for(long[] ascendants: ascendantList) {

                long primaryKey = ZCDataRecord
                        .getRecordIdWithServerId(ascendants[0], ascendants[1]);

                if(primaryKey > 0) {
                    ZCDataRecord record = new ZCDataRecord(primaryKey);
                    record.deleteFromDatabase(null);
                }
            }

            int serverId, pageId;

            String downloadingRecordMessage = _context.getString(R.string.downloading_record);
            for (int i = 0; i < _recordDownloadList.size() && !isCancelled(); i++) {
                publishProgress(new String[] {downloadingRecordMessage + " " + (i + 1) + "/" + _recordDownloadList.size()});
                try {
                    long[] data = _recordDownloadList.get(i);

                    // Each record is fetched on its own and stored as a non-lookup record.
                    recordObj = _sp.getRecordFromServer(data[0], data[1]);
                    processServerRecord(recordObj, false);

                    pageId = (int)recordObj.get("PAGE_ID");
                    serverId = (int)recordObj.get("SERVER_ID");

                    // mark the downloaded entry, searching backwards from the current position
                    for (int x = i; x >= 0; x--) {
                        // When the server returns the requested ids, the match is at i and the
                        // search ends at once. The flag in slot 5 is what deleteRecordAssignment
                        // checks in step 14.
                        long[] elementToMod = _recordDownloadList.get(x);
                        if ((int) elementToMod[1] == pageId && (int) elementToMod[0] == serverId) {
                            elementToMod[5] = 1;
                            _recordDownloadList.set(x, elementToMod);
                            break;
                        }
                    }
                    // Only records that did not throw are counted. An error moves on to the next
                    // record.
                    totalRecordsDownloaded++;
                } catch (XMLRPCException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (_recordDownloadList.size() > 0) {
                String recordString = _context.getString(R.string.record);
                recordString = _context.getString(R.string.downloaded) + " " + totalRecordsDownloaded + " " + recordString + (totalRecordsDownloaded > 1 ? "s" : "");
                _successList.add(recordString);
            }

        }
    }

    /**
     * Step 17. Runs only when the validateFormStructure preference and the prefs_form_validation
     * resource are both true. It loads each main page and checks its structure, adding a validated
     * count and, if any page failed, a warning to the success list.
     */
    private void downloadReports() {
        if (isCancelled())
            return;

        boolean validateFormStructure = PreferenceManager.getDefaultSharedPreferences(_context).
                getBoolean("validateFormStructure", false)
                && _context.getResources().getBoolean(R.bool.prefs_form_validation);

        if (validateFormStructure) {
            publishProgress(new String[] {_context.getString(R.string.validating) + " " + _context.getString(R.string.form)});
            ZCPage[] reportArray = ZCPage.getMainPages();
            if (reportArray != null && reportArray.length > 0) {
                boolean invalidFormStructureFound = false;
                String validatingMessage =  _context.getString(R.string.validating);
                String formLabel = _context.getString(R.string.form);
                int numOfPageValidate = reportArray.length;
                // A page that throws while loading or checking is printed and skipped, and does
                // not count as invalid.
                for (int i = 0; i < numOfPageValidate && !isCancelled(); i++) {
                    try {
                        publishProgress(new String[] {validatingMessage + " " + formLabel + " " + (i + 1) + "/" + numOfPageValidate});
                        ZCPage r = reportArray[i];
                        r.load();
                        if (r.isValidPageStructure() == false) {
                            invalidFormStructureFound = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                String validated = _context.getString(R.string.validated) + " " + numOfPageValidate + " " + formLabel + (numOfPageValidate > 1 ? "s" : "");
                _successList.add(validated);
                if (invalidFormStructureFound) {
                    String invalidFormStructure = _context.getString(R.string.form_structure_invalid);
                    _successList.add(invalidFormStructure);
                }
            }
        }

    }

    /**
     * Step 12. Fetches all queued user groups in one call and stores them in one transaction. An
     * XML-RPC error is printed, and no message is added.
     */
    private void downloadUserGroups() {
        if (isCancelled())
            return;

        try {
            Object[] userGroupObjectArray;
            HashMap<String, Object> tmpData;

            if (_userGroupDownloadList != null && _userGroupDownloadList.size() > 0) {
                String downloadUserGroup = _context.getString(R.string.downloading_user_groups);
                publishProgress(new String[] {downloadUserGroup});
                userGroupObjectArray = _sp.getUserGroupFromServer(Util.convertArrayListToObjectArrayForXMLRPC(_userGroupDownloadList));

                SQLiteDatabase database = EMApplication.getWriteableDatabase();
                database.beginTransaction();
                for (int i = 0; i < userGroupObjectArray.length && !isCancelled(); i++) {
                    tmpData = (HashMap<String, Object>) userGroupObjectArray[i];
                    executeInsertOrReplace("ZCUserGroup", tmpData);
                }
                database.setTransactionSuccessful();
                database.endTransaction();

                String downdloaded = _context.getString(R.string.user_group);
                downdloaded = _context.getString(R.string.downloaded) + " " + userGroupObjectArray.length + " " + downdloaded + (userGroupObjectArray.length > 1 ? "s" : "");
                _successList.add(downdloaded);
            }
        } catch (XMLRPCException e) {
            e.printStackTrace();
        }
    }

    /**
     * Step 11. Fetches the queued user page assignments in one call. Missing IS_COLLECT and
     * IS_VIEW values are stored as 0.
     */
    private void downloadUserPages() {
        if (isCancelled())
            return;

        try {
            Object[] userPageObjectArray;
            HashMap<String, Object> tmpData;

            if (_userPageDownloadList != null && _userPageDownloadList.size() > 0) {
                publishProgress(new String[] {_context.getString(R.string.downloading_company_assignments)});
                userPageObjectArray = _sp.getUserPageFromServer(Util.convertArrayListToObjectArrayForXMLRPC(_userPageDownloadList));

                SQLiteDatabase database = EMApplication.getWriteableDatabase();
                database.beginTransaction();

                for (int i = 0; i < userPageObjectArray.length && !isCancelled(); i++) {
                    tmpData = (HashMap<String, Object>) userPageObjectArray[i];
                    if (!tmpData.containsKey("IS_COLLECT")) {
                        tmpData.put("IS_COLLECT", 0);
                    }
                    if (!tmpData.containsKey("IS_VIEW")) {
                        tmpData.put("IS_VIEW", 0);
                    }
                    executeInsertOrReplace("ZCUserPage", tmpData);
                }
                database.setTransactionSuccessful();
                database.endTransaction();

                String companyAssignment = _context.getString(R.string.company_assignment);
                companyAssignment = _context.getString(R.string.downloaded) + " " + userPageObjectArray.length + " " + companyAssignment + (userPageObjectArray.length > 1 ? "s" : "");
                _successList.add(companyAssignment);
            }
        } catch (XMLRPCException e) {
            e.printStackTrace();
        }
    }

    /**
     * XML-RPC form of step 10. Stores the queued users, then fetches the signed-in user again when
     * the component's shouldDownloadUser says so.
     */
    private void downloadUsers() {
        if (isCancelled())
            return;

        try {
            Object[] userObjectArray;
            HashMap<String, Object> tmpData;

            if (_userDownloadList != null && _userDownloadList.size() > 0) {
                publishProgress(new String[] {_context.getString(R.string.downloading_company_assignments)});
                userObjectArray = _sp.getUserFromServer(Util.convertArrayListToObjectArrayForXMLRPC(_userDownloadList));

                SQLiteDatabase database = EMApplication.getWriteableDatabase();
                database.beginTransaction();
                for (int i = 0; i < userObjectArray.length && !isCancelled(); i++) {
                    tmpData = (HashMap<String, Object>) userObjectArray[i];
                    executeInsertOrReplace("ZCUser", tmpData);
                }
                database.setTransactionSuccessful();
                database.endTransaction();

                String user = _context.getString(R.string.user);
                user = _context.getString(R.string.downloaded) + " " + userObjectArray.length + " " + user + (userObjectArray.length > 1 ? "s" : "");
                _successList.add(user);
            }

            // refresh the current user's record when it needs downloading
            SyncLifeCycleComponent synchLifeCycle = new SyncLifeCycleComponent();
            observeLifecycle(synchLifeCycle, true);
            boolean useNewApiToDownloadUser = synchLifeCycle.shouldDownloadUser(mCurrentUserId, mCurrentUserVersion,
                    RepositoriesObject.INSTANCE.getUserRepository());
            observeLifecycle(synchLifeCycle, false);

            if (useNewApiToDownloadUser) {
                // The id is sent as an int, and the version read from the header is stored with
                // the row.
                Object[] arr = {mCurrentUserId.intValue()};

                userObjectArray = _sp.getUserFromServer(arr);
                if (userObjectArray.length == 1) {
                    tmpData = (HashMap<String, Object>) userObjectArray[0];
                    tmpData.put("VERSION", mCurrentUserVersion);
                    executeInsertOrReplace("ZCUser", tmpData);
                }
            }

        } catch (XMLRPCException e) {
            e.printStackTrace();
        }

    }

    /**
     * API form of step 10. The component downloads the queued users and the users reached through
     * user groups, and returns how many it stored.
     */
    private void downloadUsersApi() {
        if (isCancelled()) { return; }

        if (_userDownloadList.size() > 0 || userGroupsAsUsers.size() > 0) {
            publishProgress(new String[] {_context.getString(R.string.downloading_company_assignments)});
            SyncLifeCycleComponent synchLifeCycle = new SyncLifeCycleComponent();
            observeLifecycle(synchLifeCycle, true);

            int downloads = synchLifeCycle.getUsers(_sp.getUsername(), _sp.getUnencryptedPassword(),
                    "https://" + _sp.getServerName(), mProfileId, mCurrentUserId, mCurrentUserVersion,
                    _userDownloadList, userGroupsAsUsers);
            observeLifecycle(synchLifeCycle, false);
            if (downloads > 0) {
                String downdloaded = _context.getString(R.string.concat_two_strings_with_space,
                        _context.getString(R.string.user_downloads), String.valueOf(downloads));
                _successList.add(downdloaded);
            }
        }
    }

    /**
     * Called for code -900, before the wipe is reported to the server.
     */
    private void emptyDatabase() {
        DatabaseHelper.emptyDatabase();
    }

    /**
     * Removes the stored username and password. commit writes synchronously on this background
     * thread.
     */
    private void emptyUserLoginInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("username");
        editor.remove("password");
        editor.commit();
    }

    /**
     * Builds INSERT OR REPLACE INTO table (columns) values (?, ...) from the map and binds the
     * values as arguments. A map of ID 1, NAME x and _S_ICON_LINK gives quoted columns ID and NAME
     * with two placeholders. Keys that are null, empty or contain _S_ are left out.
     */
    private void executeInsertOrReplace(String tableName, HashMap<String, Object> data) {

        SQLiteDatabase database = EMApplication.getWriteableDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT OR REPLACE INTO ");
        sb.append(tableName);
        sb.append(" (");

        Set<String> keys = data.keySet();
        // Both loops walk this one array, so each placeholder lines up with its column.
        String[] columns = keys.toArray(new String[keys.size()]);
        String column;
        ArrayList<Object> tmpDataArray;
        boolean firstKey = true;
        boolean firstValue = true;
        for (int i = 0; i < columns.length; i++) {
            column = columns[i];
            if (column != null && column.length() != 0 && !column.contains("_S_")) {
                if (!firstKey) {
                    sb.append(",");
                } else {
                    firstKey = false;
                }
                sb.append(quoteIdentifier(column));
            }
        }
        sb.append(") values (");
        tmpDataArray = new ArrayList(columns.length);
        for (int i = 0; i < columns.length; i++) {
            column = columns[i];
            if (column != null && column.length() != 0 && !column.contains("_S_")) {
                tmpDataArray.add(data.get(column));
                if (!firstValue) {
                    sb.append(",");
                } else {
                    firstValue = false;
                }
                sb.append("?");
            }
        }
        sb.append(")");
        ZLog.v("SyncHandler",sb.toString());
        // SQLite's OR REPLACE deletes a row that clashes on a unique or primary key, then inserts
        // the new one, so downloaded rows replace their old copies.
        database.execSQL(sb.toString(), tmpDataArray.toArray());
    }

    /**
     * Same statement builder as executeInsertOrReplace, writing to the company info database
     * instead.
     */
    private void executeInsertOrReplaceCompanyInfo(String tableName, HashMap<String, Object> data)
    {
        SQLiteDatabase database = EMApplication.getCompanyInfoWritableDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT OR REPLACE INTO ");
        sb.append(tableName);
        sb.append(" (");

        Set<String> keys = data.keySet();
        String[] columns = keys.toArray(new String[keys.size()]);
        String column;
        ArrayList<Object> tmpDataArray;
        boolean firstKey = true;
        boolean firstValue = true;
        for (int i = 0; i < columns.length; i++) {
            column = columns[i];
            if (null!=column && column.length() != 0 && !column.contains("_S_")) {
                if (!firstKey) {
                    sb.append(",");
                } else {
                    firstKey = false;
                }
                sb.append(quoteIdentifier(column));
            }
        }
        sb.append(") values (");
        tmpDataArray = new ArrayList(columns.length);
        for (int i = 0; i < columns.length; i++) {
            column = columns[i];
            if (null!=column && column.length() != 0 && !column.contains("_S_")) {
                tmpDataArray.add(data.get(column));
                if (!firstValue) {
                    sb.append(",");
                } else {
                    firstValue = false;
                }
                sb.append("?");
            }
        }
        sb.append(")");
        ZLog.v("SyncHandler",sb.toString());
        database.execSQL(sb.toString(), tmpDataArray.toArray());
    }

    /**
     * Wraps a column name in double quotes and doubles any quote inside it, so a name containing a
     * quote stays one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Writes the API company info into the shared ZCCompanyInfo. A row with ID 1 is inserted or
     * replaced first, so the shared object has a row to save into.
     */
    private void insertCompanyInfo(CompanyInfo companyInfo){
        ZCCompanyInfo compInfo;
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("ID", 1);
        executeInsertOrReplaceCompanyInfo("ZCCompanyInfo", data);
        compInfo = ZCCompanyInfo.getNewSharedCompanyInfo();
        compInfo.setVersion(companyInfo.getVersion());
        compInfo.setName(companyInfo.getName());
        compInfo.setTitle(companyInfo.getTitle());
        compInfo.setBaseColor(companyInfo.getBaseColor());
        compInfo.setTopTextColor(companyInfo.getTopTextColor());
        compInfo.setTextColor(companyInfo.getTextColor());
        compInfo.setTextHighlightColor(companyInfo.getTextHlColor());
        compInfo.setAppIdleTimeout(companyInfo.getAppIdleTimeout());
        if(companyInfo.getRsaPubKey()!=null) {
            String rsaPublicKey = Util.getRsaString(companyInfo.getRsaPubKey());
            compInfo.setRsaPublicKey(rsaPublicKey);
        }
        compInfo.setDropboxAccessToken(companyInfo.getDropboxAccessToken());
        compInfo.setDropboxTokenSecret(companyInfo.getDropboxTokenSecret());
        compInfo.setRecordsDownloadSize(companyInfo.getRecordsDownloadSize());
        compInfo.setButtonTextColor(companyInfo.getButtonTextColor());
        // The two integer flags are true only when equal to 1.
        compInfo.setShowSubmitButton(companyInfo.getShowSubmitButton() == 1);
        compInfo.setProfileId(companyInfo.getProfileId());
        compInfo.setEnableButtonTextColor(companyInfo.getEnableButtonTextColor() == 1);
        compInfo.setSyncThreshold(companyInfo.getSyncThreshold());
        compInfo.setOldServerIdList(new String[0]);
        // Saved and reloaded before the FAQ and background downloads, and saved again at the end,
        // so a failed download still leaves the fields above stored.
        compInfo.save();
        compInfo.load();
        // The FAQ page is saved locally as faq.html. Its path is set only when that worked.
        if(companyInfo.getFaqurl() != null && companyInfo.getFaqurl().length() > 0) {
            String faqUrl = companyInfo.getFaqurl();
            compInfo.setFaqUrl(faqUrl);
            String faqFile = new MediaHtml(faqUrl).downloadHtml("faq.html");
            if(faqFile != null){
                compInfo.setFaqFilePath(faqFile);
            }
        }

        if (companyInfo.getBackgroundLink() != null
                && companyInfo.getBackgroundLink().length() > 0) {
            String imageUrl = companyInfo.getBackgroundLink();
            try {
                compInfo.setAppBackground(downloadImage(imageUrl));
            } catch (Exception e) {
                Log.e("SyncHandler",e.getMessage(), e);
            }
        }

        compInfo.save();
    }

    /**
     * Step 0. Logs in through the API with device details. Success clears mIsLoggingIn; failure
     * throws UserLoginException carrying the server message and code, handled in performSyncTask.
     */
    private void loginApi() throws UserLoginException {
        mIsLoggingIn = true;
        SyncLifeCycleComponent synchLifeCycle = new SyncLifeCycleComponent();
        observeLifecycle(synchLifeCycle, true);
        publishProgress(new String[] {_context.getString(R.string.connecting_with_ssl)});
        String appVersion = "";
        String appName = "";

        // An unknown package leaves the version and name empty, and the login goes on.
        try {
            appVersion = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
            ApplicationInfo ai = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), 0);
            appName = (String) _context.getPackageManager().getApplicationLabel(ai);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String deviceId = _sp.getDeviceId();
        String deviceModel = android.os.Build.MODEL;
        String deviceOSVersion = Build.VERSION.RELEASE;
        String deviceAppVersion = appVersion;
        String deviceAppName = appName;
        String deviceGcmRegistrationId = _sp.getDeviceGcmRegistrationId();
        // latitude and longitude are not sent
        String latitude = null;
        String longitude = null;

        LoginParams loginParams = new LoginParams(deviceId, deviceModel, deviceOSVersion,
                deviceAppName, deviceAppVersion, deviceGcmRegistrationId, null, null);

        LocalResponse<Boolean> loginResponse = synchLifeCycle.userLogin(_sp.getUsername(), _sp.getUnencryptedPassword(),
                "https://" + _sp.getServerName(), loginParams);

        if(loginResponse instanceof LocalResponse.Failure) {
            observeLifecycle(synchLifeCycle, false);
            throw new UserLoginException(
                    ((LocalResponse.Failure) loginResponse).getMessage(),
                    ((LocalResponse.Failure) loginResponse).getErrorCode());
        } else {
            observeLifecycle(synchLifeCycle, false);
            publishProgress(new String[] {_context.getString(R.string.login_successful)});
            mIsLoggingIn = false;
        }
    }

    /**
     * Returns a two-element list: the local id and true when a record with this server id and page
     * exists, otherwise -1 and false. A record found here is deleted together with its fields, so
     * processServerRecord can insert it again under the same id.
     */
    private ArrayList<Object> lookupRecordExists(Integer serverRecId,Integer pageId) {
        ArrayList<Object> data = new ArrayList<Object>();
        data.add(-1);
        data.add(false);
        long recId = -1;
        boolean lookupExist = false;
        SQLiteDatabase database = EMApplication.getDatabase();
        Cursor cursor = database.query("ZCDataRecord", new String[] {"ID", "PAGE_ID", "SERVER_ID"}, "SERVER_ID=? AND PAGE_ID=?", new String[]{String.valueOf(serverRecId), String.valueOf(pageId)}, null, null, null);

        if (cursor.moveToFirst()) {
            lookupExist = true;
            data.clear();
            // The id is stored as a Long, which processServerRecord casts back. The default -1 is
            // not read, because slot 0 is used only when slot 1 is true.
            recId = cursor.getInt(cursor.getColumnIndex("ID"));
            data.add(recId);
            data.add(lookupExist);
            database.delete("ZCDataRecord", "ID=?", new String[]{String.valueOf(recId)});
            database.delete("ZCDataField", "RECORD_ID=?", new String[]{String.valueOf(recId)});
        }
        cursor.close();
        return data;
    }

    /**
     * Runs one numbered step. Each step first needs a network connection. The handlers below write
     * every failure to the error list and then rethrow it, and doInBackground stops at the first
     * throw. Step 4 fills the lists that steps 5 to 18 read, so the order of steps matters.
     */
    private void performSyncTask(int step) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);

        try {
            // Without a network, the generic handler records this message, because the exception
            // has no cause.
            if (Util.isNetworkAvailable(_context) == false) {
                throw new Exception(_context.getString(R.string.please_connect_to_the_internet));
            }
            switch (step) {
                case 0:
                    ZLog.d(TAG,"*** Login");
                    loginApi();
                    break;
                case 1:
                    validatePassword();
                    break;
                case 2:
                    ZLog.d(TAG,"*** Update Upload Data Records");
                    updateUploadDataRecords();
                    break;
                case 3:
                    ZLog.d(TAG,"*** Server Post Processing");
                    // When the preference, which defaults to the api_post_processing resource, is
                    // false, the XML-RPC path runs. Otherwise the API path runs, and its message
                    // is added when not empty. The same pattern picks the path in steps 4, 6, 7,
                    // 8, 9 and 10.
                    if(prefs.getBoolean(_context.getString(R.string.prefs_key_api_post_processsing),
                            _context.getResources().getBoolean(R.bool.api_post_processing)) == false) {
                        serverPostProcessing();
                    } else {
                        String msg = "";
                        msg = postProcessDataRecords(_sp.getServerName(), _sp.getUsername(), _sp.getUnencryptedPassword());
                        if (!msg.isEmpty()) _successList.add(msg);
                    }

                    // The idle timeout is checked once per sync, after uploads and post processing
                    // are done.
                    checkForUserTimeout();

                    break;
                case 4:
                    ZLog.d(TAG,"*** Download Header For User");
                    if(prefs.getBoolean(_context.getString(R.string.prefs_key_api_user_header),
                            _context.getResources().getBoolean(R.bool.api_user_header)) == false) {
                        downloadHeaderForUser();
                    } else {
                        userHeaderApi();
                    }
                    break;
                case 5:
                    ZLog.d(TAG, "*** Downlaod Company Info");
                    String downloadCompanyInfoReturn = downloadCompanyInfoViaApi(_sp.getServerName(), _sp.getUsername(), _sp.getUnencryptedPassword());
                    if (downloadCompanyInfoReturn != null) {
                        _successList.add(downloadCompanyInfoReturn);
                    }
                    break;
                case 6:
                    ZLog.d(TAG, "*** Download Pages");
                    if(prefs.getBoolean(_context.getString(R.string.prefs_key_api_pages),
                            _context.getResources().getBoolean(R.bool.api_pages)) == false) {
                        downloadPages(_pageDownloadList, false);
                    } else {
                        downloadPagesApi(_pageDownloadList, false);
                    }
                    break;
                case 7:
                    ZLog.d(TAG, "*** Download Sub Pages");
                    if(prefs.getBoolean(_context.getString(R.string.prefs_key_api_pages),
                            _context.getResources().getBoolean(R.bool.api_pages)) == false) {
                        downloadPages(_subPageDownloadList, true);
                    } else {
                        downloadPagesApi(_subPageDownloadList, true);
                    }
                    break;
                case 8:
                    ZLog.d(TAG,"*** Download Option Lists");
                    if(prefs.getBoolean(_context.getString(R.string.prefs_key_api_optionlists),
                            _context.getResources().getBoolean(R.bool.api_optionlists)) == false) {
                        downloadOptionLists();
                    } else {
                        downloadOptionListsApi();
                    }

                    break;
                case 9:
                    ZLog.d(TAG,"*** Download Records");
                    if(prefs.getBoolean(_context.getString(R.string.prefs_key_api_assigned_record_download),
                            _context.getResources().getBoolean(R.bool.api_assigned_record_download)) == false) {
                        downloadRecords();
                    } else {
                        downloadAssignedRecordsApi();
                    }
                    break;
                case 10:
                    ZLog.d(TAG,"*** Download Users");
                    if(prefs.getBoolean(_context.getString(R.string.prefs_key_api_users),
                            _context.getResources().getBoolean(R.bool.api_users)) == false) {
                        downloadUsers();
                    } else {
                        downloadUsersApi();
                    }
                    // Starts the heartbeat after the user download, whichever path ran.
                    mSyncViewModel.startHeartbeat(_sp.getUsername(), RepositoriesObject.INSTANCE);
                    break;
                case 11:
                    ZLog.d(TAG,"*** Download User Pages");
                    downloadUserPages();
                    break;
                case 12:
                    ZLog.d(TAG,"*** Download User Group");
                    downloadUserGroups();
                    break;
                case 13:
                    ZLog.d(TAG,"*** Download Page Group");
                    downloadPageGroups();
                    break;
                case 14:
                    ZLog.d(TAG, "*** Delete Record Assignment");
                    deleteRecordAssignment();
                    break;
                case 15:
                    ZLog.d(TAG,"*** Download Lookup Header For User");
                    // The API path yields entries for step 16 and local ids that step 18 deletes.
                    // Its failures are recorded but do not stop the sync.
                    if(prefs.getBoolean(_context.getString(R.string.prefs_key_api_lookup),
                            _context.getResources().getBoolean(R.bool.api_lookup_header)) == true) {
                        SyncLifeCycleComponent synchLifeCycle = new SyncLifeCycleComponent();
                        observeLifecycle(synchLifeCycle, true);

                        LookupHeaderSyncStepReturnData returnData = synchLifeCycle.downloadLookupHeader(
                                _pageLookupList, _sp.getUsername(), _sp.getUnencryptedPassword(),
                                "https://" + _sp.getServerName());

                        _lookupRecordDownloadList.addAll(returnData.getXmlrpdDownloadData());
                        lookupRecordIdDeleteList.addAll(returnData.getLocalRecordIdsToDelete());

                        observeLifecycle(synchLifeCycle, false);

                        for(LocalResponse.Failure failure: returnData.getFailures()) {
                            _errorList.add(failure.getMessage());
                        }
                    } else {
                        downloadLookupHeaderForUser(_pageLookupList);
                    }
                    break;
                case 16:
                    ZLog.d(TAG,"*** Download Lookup Records");
                    downloadLookupRecords();
                    break;
                case 17:
                    ZLog.d(TAG, "*** Download Reports");
                    downloadReports();
                    break;
                case 18:
                    // Lookup pruning runs after step 16 has stored the new lookup records.
                    String lookupDeleteMsg = deleteLookups(_sp.getServerName(),_sp.getUsername(), _sp.getUnencryptedPassword());
                    if(lookupDeleteMsg != null)
                        _successList.add(lookupDeleteMsg);

                    String syncDownload = _context.getString(R.string.synchronization_successful);
                    _successList.add(syncDownload);
                    break;
                case 19:
                    SyncLifeCycleComponent synchLifeCycle = new SyncLifeCycleComponent();
                    observeLifecycle(synchLifeCycle, true);

                    synchLifeCycle.getOptionCountDependencies(_context, _sp.getUsername(), _sp.getUnencryptedPassword(),
                                _sp.getServerName(), optionCount);

                    observeLifecycle(synchLifeCycle, false);
                    // Setting _syncDone is the normal end of the loop in doInBackground.
                    _syncDone = true;
                    break;
            }
        } catch (XMLRPCFault ex) {
            // Fault replies are handled before the general XML-RPC case.
            int faultCode = ex.getFaultCode();
            switch (faultCode) {
                // Code -901 clears both the stored and the in-memory credentials and records the
                // fault text.
                case -901:
                    emptyUserLoginInfo();
                    _sp.setUsername("");
                    _sp.setPassword("");
                    _errorList.add(ex.getFaultString());
                    break;
                // Code -900 also empties the database and reports the wipe to the server. It
                // raises the remote wipe event with the fault text instead of adding an error.
                case -900:
                    emptyUserLoginInfo();
                    emptyDatabase();
                    try {
                        _sp.postProcessingForRemoteWipe();
                    } catch (XMLRPCException e) {
                        e.printStackTrace();
                    }
                    _sp.setUsername("");
                    _sp.setPassword("");
                    mSyncViewModel.completedRemoteWipeEvent(ex.getFaultString());
                    break;
                default:
                    _errorList.add(ex.getFaultString());
                    break;
            }
            // Rethrowing makes doInBackground stop after this step.
            throw ex;
        } catch (XMLRPCException ex) {
            // Timeouts, unknown hosts and other causes each get their own text. Without a cause,
            // the server name is shown in brackets.
            if (ex.getCause() instanceof SocketTimeoutException) {
                _errorList.add(_context.getString(R.string.connection_timeout));
            } else if (ex.getCause() instanceof UnknownHostException) {
                UnknownHostException unknownHostException = (UnknownHostException) ex.getCause();
                _errorList.add(_context.getString(R.string.unknown_host) + unknownHostException.getMessage());
            } else if (ex.getCause() != null) {
                _errorList.add(ex.getCause().getMessage());
            } else {
                _errorList.add(_context.getString(R.string.connection_error) + "[" + _sp.getServerName() + "]");
            }
            ex.printStackTrace();
            throw ex;
        } catch (UserLoginException ex) {

            // Login errors are formatted first and follow the same code rules. Code -1000 only
            // sets ssoTokenFlag, so onPostExecute raises the SSO event.
            String formattedMessage = ErrorResponseFormatter.INSTANCE.formatError(ex.getMessage());

            switch (ex.getCode()) {
                case -901:
                    emptyUserLoginInfo();
                    _sp.setUsername("");
                    _sp.setPassword("");
                    _errorList.add(formattedMessage);
                    break;
                case -900:
                    emptyUserLoginInfo();
                    emptyDatabase();
                    try {
                        _sp.postProcessingForRemoteWipe();
                    } catch (XMLRPCException e) {
                        e.printStackTrace();
                    }
                    _sp.setUsername("");
                    _sp.setPassword("");
                    // On this path the stored access token is also cleared before the wipe event.
                    mSyncViewModel.clearStoredAccessToken();
                    mSyncViewModel.completedRemoteWipeEvent(formattedMessage);
                    break;
                case -1000:
                    ssoTokenFlag = true;
                    break;
                default:
                    _errorList.add(formattedMessage);
                    break;
            }

            throw ex;
        } catch (Exception ex) {
            // Any other exception is reported by its cause, or by its own message when there is no
            // cause. With neither, nothing is added.
            if (ex.getCause() instanceof SocketTimeoutException) {
                _errorList.add(_context.getString(R.string.connection_timeout));
            } else if (ex.getCause() instanceof UnknownHostException) {
                UnknownHostException unknownHostException = (UnknownHostException) ex.getCause();
                _errorList.add(_context.getString(R.string.unknown_host) + unknownHostException.getMessage());
            } else if (ex.getCause() != null) {
                _errorList.add(ex.getCause().getMessage());
            } else {
                if (ex.getMessage() != null)
                    _errorList.add(ex.getMessage());
            }
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Post-processes each queued record through the API. The upload status is set to 100 before
     * the call. Returns an empty string when nothing is queued. Otherwise it returns a
     * completed/total message such as 3/5; if any record failed, the failure text goes to the
     * error list and an empty string is returned.
     */
    private String postProcessDataRecords(String mServerName, String mUserName, String mPassword) {
        if (isCancelled())
            return "";

        Long[] recordIds;
        int completed = 0;
        boolean failed = false;
        String returnMsg = "";

        recordIds = ZCRecordPostProcessing.getRecordPostProcessingForAction(ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);
        if (recordIds.length > 0) {
            String sendingRecordMessage = _context.getResources().getString(R.string.sending_record);
            String toPostProcessMessage = _context.getResources().getString(R.string.to_post_process);
            ServerProxyApi api = new ServerProxyApi();

            // A record that fails on the server keeps status 100 and stays queued for post
            // processing.
            for (int i = 0; i < recordIds.length && !isCancelled(); i++) {
                ZCDataRecord dataRecord = new ZCDataRecord(recordIds[i]);
                dataRecord.load();
                dataRecord.setUploadStatus(100);
                dataRecord.saveIgnoreModifiedDate(false);

                // A new access token is requested for each record.
                String accessToken = api.getAccessToken(mServerName, mUserName, mPassword).getAccessToken();
                String appApiToken = "Bearer " + accessToken;

                long pageId = dataRecord.getPageId();
                long recordServerId = dataRecord.getServerId();

                long serverId = api.postProcessDataRecord(appApiToken, mServerName, pageId, recordServerId);

                // Success means the returned id equals the record's server id; any other value
                // counts as a failure.
                if (serverId == dataRecord.getServerId()) {

                    ZCRecordPostProcessing.removeRecordPostProcessingForRecordId(dataRecord.getPrimaryKey(), ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);
                    ZCRecordPostProcessing.removeRecordPostProcessingForRecordId(dataRecord.getPrimaryKey(), ZCRecordPostProcessing.ACTION_REMOVE);
                    // When uploaded records are to be deleted, the deletion is posted to the main
                    // thread. Lookups are never deleted here.
                    if (!dataRecord.isLookup() && _deleteOnUpload) {
                        new Handler(_context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dataRecord.deleteFromDatabase(null);
                            }
                        });
                    }

                    completed++;
                    publishProgress(new String[] {sendingRecordMessage + " " + completed + "/" + recordIds.length + " " + toPostProcessMessage});


                } else {
                    failed = true;
                }
            }


            // delete the records queued for removal
            final Long[] removeRecords = ZCRecordPostProcessing.getRecordPostProcessingForAction(ZCRecordPostProcessing.ACTION_REMOVE);
            // Every record queued for removal is taken off the queue, and deleted unless it is a
            // lookup.
            for (long recordId : removeRecords) {
                ZCRecordPostProcessing.removeRecordPostProcessingForRecordId(recordId, ZCRecordPostProcessing.ACTION_REMOVE);
                ZCDataRecord queuedRecord = new ZCDataRecord(recordId);
                queuedRecord.load();
                if (!queuedRecord.isLookup())
                    queuedRecord.deleteFromDatabase(null);
            }

            String post_processed = _context.getResources().getString(R.string.post_processed);
            String records = _context.getResources().getString(R.string.records);
            String post_process_failed = _context.getResources().getString(R.string.post_process_failed);
            String hyphen = _context.getResources().getString(R.string.hyphen);
            String prefs_title_api = _context.getResources().getString(R.string.prefs_title_api);

            if (failed) _errorList.add(post_process_failed);
            returnMsg = failed == false ? post_processed + " " + records + " " + hyphen + " " + prefs_title_api + ": " + completed + "/" + recordIds.length : "";

        }

        return returnMsg;
    }

    /**
     * Stores each element's dynamic attributes for the page from the API. A non-empty list
     * replaces the stored JSON, an empty list deletes it, and a null list leaves it as is. Returns
     * true when the element list arrived, even if empty, and false when it did not or the task is
     * cancelled.
     */
    private boolean processElementDynamicAttributes(String mUserName, String mServerName,
                                                    String mPassword, long pageId) {
        if (isCancelled())
            return false;

        ServerProxyApi api = new ServerProxyApi();
        String accessToken = api.getAccessToken(mServerName, mUserName, mPassword).getAccessToken();
        String apiAccessToken = "Bearer " + accessToken;
        List<Element> elements = api
                .getElementDynamicAttributesForPage(apiAccessToken, mServerName, mProfileId, pageId);

        if(elements != null) {
            for(Element element : elements) {

                List<DynamicAttribute> attributes = element.getDynamicAttributes();
                if(attributes != null) {
                    if(attributes.size() > 0) {

                        String jsonArrayString = element.getAttributesAsJsonArray();
                        ZCElementAttribute.insertAttribute(pageId, element.getId(), jsonArrayString);

                    } else {
                        ZCElementAttribute.deleteAttributes(pageId, element.getId());
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Writes one error block per failure. Each block holds the error title, the assigned-records
     * label with the page id, the details title, then the endpoint URL and the response text,
     * separated by blank lines.
     */
    private void processFailures(List<LocalResponse.Failure> failures) {
        StringBuilder failureStringBuilder = new StringBuilder();

        for(LocalResponse.Failure failure: failures) {

            // The builder is reset, so each failure becomes its own entry in the error list.
            failureStringBuilder.setLength(0);

            failureStringBuilder.append(_context.getString(R.string.error));
            failureStringBuilder.append("\n");
            failureStringBuilder.append("\n");

            String pageIdLabel = _context.getString(R.string.concat_two_strings_with_space,
                    _context.getString(R.string.assigned_records_error),
                    String.valueOf(failure.getPageId()));

            failureStringBuilder.append(pageIdLabel);
            failureStringBuilder.append("\n");
            failureStringBuilder.append("\n");
            failureStringBuilder.append(_context.getString(R.string.error_details));
            failureStringBuilder.append("\n");
            failureStringBuilder.append("\n");

            String errorLabel = _context.getString(R.string.concat_two_strings_with_space,
                    _context.getString(R.string.endpoint_url), failure.getUrl());
            failureStringBuilder.append(errorLabel);
            failureStringBuilder.append("\n");

            String responseLabel = _context.getString(R.string.concat_two_strings_with_space,
                    _context.getString(R.string.response), failure.getMessage());
            failureStringBuilder.append(responseLabel);
            failureStringBuilder.append("\n");

            failureStringBuilder.append("\n");

            _errorList.add(failureStringBuilder.toString());
        }
    }

    /**
     * Same pattern for the page's own attributes. The page's map_priority preference is deleted
     * first, whatever the response.
     */
    private boolean processPageDynamicAttributes(String mUserName,
                                                 String mServerName, String mPassword, long profileId, long pageId) {
        if (isCancelled())
            return false;

        new PageAttributePrefSaver(pageId).deletePreference("map_priority");

        ServerProxyApi api = new ServerProxyApi();
        String accessToken = api.getAccessToken(mServerName, mUserName, mPassword)
                .getAccessToken();
        String apiAccessToken = "Bearer " + accessToken;
        Page page = api.getPage(apiAccessToken, mServerName, profileId, pageId);

        if(page != null) {

            if(page.getDynamicAttributes() != null) {

                if(page.getDynamicAttributes().size() > 0) {

                    String jsonArrayString = page.getAttributesAsJsonArray();
                    ZCPageAttribute.insertAttributes(pageId, jsonArrayString);

                } else {
                    ZCPageAttribute.deleteAttributes(pageId);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Stores one server record and its fields. A local copy with the same server id and page is
     * replaced, keeping its local id.
     */
    private void processServerRecord(HashMap<String, Object> recordObj, boolean isLookup) {
        ZCDataRecord dataRecord = new ZCDataRecord(-1);
        ArrayList<Object> localRecordData = lookupRecordExists((Integer) recordObj.get("SERVER_ID"), (Integer) recordObj.get("PAGE_ID"));
        long primaryKey;
        // An existing copy was just deleted by lookupRecordExists, so the record is inserted again
        // under its old key; otherwise a new key is assigned.
        if ((boolean) localRecordData.get(1) == true) {
            primaryKey = (long) localRecordData.get(0);
            dataRecord.insertIntoDatabase(primaryKey);
        } else {
            dataRecord.insertIntoDatabase();
            primaryKey = dataRecord.getPrimaryKey();
        }
        dataRecord.setServerId((int) recordObj.get("SERVER_ID"));
        dataRecord.setPageId((int) recordObj.get("PAGE_ID"));

        Object tObj = recordObj.get("PARENT_SERVER_ID");
        // Optional values are applied only when they arrive as strings; other types are ignored.
        if (tObj instanceof String) {
            dataRecord.setParentServerId(Long.parseLong((String) tObj));
        }
        tObj = recordObj.get("PARENT_ELEMENT_ID");
        if (tObj instanceof String) {
            dataRecord.setParentElementId(Long.parseLong((String) tObj));
        }
        tObj = recordObj.get("CREATED_LOCATION");
        if (tObj instanceof String) {
            dataRecord.setCreatedLocation(new ZCLocation((String) tObj));
        }
        tObj = recordObj.get("MODIFIED_LOCATION");
        if (tObj instanceof String) {
            dataRecord.setModifiedLocation(new ZCLocation((String) tObj));
        }
        tObj = recordObj.get("CREATED_DATE");
        // Dates arrive as seconds since the epoch. Multiplying by 1000.0 in double avoids int
        // overflow, so 2,000,000,000 becomes 2,000,000,000,000 ms.
        if (tObj instanceof Integer) {
            long useTime = (long) (((int) tObj) * 1000.0);
            dataRecord.setCreatedDate(new Date(useTime));
        }
        tObj = recordObj.get("MODIFIED_DATE");
        if (tObj instanceof Integer) {
            long useTime = (long) (((int) tObj) * 1000.0);
            dataRecord.setModifiedDate(new Date(useTime));
        }
        dataRecord.setIsDownloadedFromServer(true);
        dataRecord.setIsLookup(isLookup);
        // The local parent id is resolved only for records with a parent server id and a parent
        // page id string. The parent must already be stored to be found.
        if (dataRecord.getParentServerId() != 0) {
            tObj = recordObj.get("PARENT_PAGE_ID");
            if (tObj instanceof String) {
                long parentPageId = Long.parseLong((String) tObj);
                dataRecord.setParentId(ZCDataRecord.getRecordIdWithServerId(dataRecord.getParentServerId(), parentPageId));
            }
        }
        // The lookup flag passed in is replaced here. The stored flag is true only when IS_LOOKUP
        // equals 1.
        dataRecord.setIsLookup(false);
        if (null != recordObj.get("IS_LOOKUP") && (int) recordObj.get("IS_LOOKUP") == 1) {
            dataRecord.setIsLookup(true);
        }

        tObj = recordObj.get("JAVASCRIPT_STATE");
        if (tObj != null) {
            dataRecord.setJavascriptState((String)tObj);
        }
        // The record is saved before its fields, so each field can refer to its primary key.
        dataRecord.saveIgnoreModifiedDate(false);

        // process fields
        ZCDataField dataField;
        HashMap<String, Object> tmp = null;
        Object value;
        Object[] arr = (Object[]) recordObj.get("FIELDS");
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                tmp = (HashMap<String, Object>) arr[i];
                dataField = new ZCDataField(-1);
                dataField.setPageId((int) tmp.get("PAGE_ID"));
                dataField.setElementId((int) tmp.get("ELEMENT_ID"));
                dataField.setRecordId(primaryKey);

                ZCElement element;
                // Elements are cached by id across all records of the sync.
                if (elementHashMap.containsKey(dataField.getElementId())) {
                    element = elementHashMap.get(dataField.getElementId());
                } else {
                    element = new ZCElement(dataField.getElementId());
                    element.load();
                    elementHashMap.put(dataField.getElementId(), element);
                }
                element.load();
                int dataType = element.getDataType();
                // Empty or missing values are skipped, except for type 6, which is stored as
                // false.
                if (dataType != 6 && (tmp.get("VALUE") == null || tmp.get("VALUE") instanceof String && ((String) tmp.get("VALUE")).length() == 0)) {
                    continue;
                }
                // Inserted before the value is set, so the field has a primary key for
                // saveDataLink.
                dataField.insertIntoDatabase();
                // Type 5 values that arrive as Integer are seconds since the epoch; other value
                // types leave the field without a value.
                if (dataType == 5) {
                    value = tmp.get("VALUE");
                    if (value instanceof Integer) {
                        long useDate = (long) (((int) value) * 1000.0);
                        dataField.setValue(new Date(useDate));
                    }
                } else if (dataType == 3) {
                    // Type 3 strings are parsed as yyyy-MM-dd. Unparseable text is logged and
                    // leaves the field empty.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
                    value = tmp.get("VALUE");
                    try {
                        if (value instanceof String) {
                            Date d = format.parse((String)value);
                            dataField.setValue(d);
                            ZLog.e("EM2","Date is" + d);
                        }
                    } catch (ParseException e) {
                        ZLog.e("EM2","ParseException:" + e.toString());
                    }
                } else if (dataType == 4) {
                    // Type 4 strings are parsed as HH:mm:ss. A parse failure leaves the field
                    // empty without a log.
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss",Locale.US);
                    value = tmp.get("VALUE");
                    try {
                        if (value instanceof String) {
                            dataField.setValue(format.parse((String) value));
                        }
                    } catch (ParseException e) {
                    }
                } else if (dataType == 8 || dataType == 7) {
                    // For types 7 and 8, the key is kept only if the element's option list gives
                    // it a sort order other than -1.
                    element.setOptionList(new ZCOptionList(element.getOptionListId()));
                    value = tmp.get("VALUE");
                    if (value instanceof String) {
                        String optionKey = (String) value;
                        if ((element.getOptionList().getSortOrderForKey(optionKey) != -1)) {
                            dataField.setValue((String)value);
                        }
                    }
                } else if (dataType == 9) {
                    // Type 9 holds comma-separated keys. Known keys are kept in their order, so
                    // a,b,z with z unknown stores a and b as true.
                    ZCOptionList optionList = new ZCOptionList(element.getOptionListId());
                    optionList.loadAll();
                    element.setOptionList(optionList);
                    value = tmp.get("VALUE");
                    if (value instanceof String) {
                        String[] keys = ((String) value).split(",");
                        LinkedHashMap<String, Boolean> values = new LinkedHashMap<String, Boolean>();
                        for (int x = 0; x < keys.length; x++) {
                            if (element.getOptionList().getSortOrderForKey(keys[x]) != -1)
                                values.put(keys[x], true);
                        }
                        dataField.setValue(values);
                    }
                } else if (dataType == 11) {
                    // Type 11 fetches the image as a ZCBitmap. For non-lookup records the URL is
                    // also saved in ZCDataFieldBlob, and a failed download stores null.
                    ZCBitmap data = null;
                    value = tmp.get("VALUE");
                    if (value instanceof String) {
                        String imageUrl = (String) value;
                        try {
                            data = downloadImageExif(imageUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if(!dataRecord.isLookup())
                            saveDataLink(dataField.getPrimaryKey(), imageUrl);
                        dataField.setValue(data);
                    }
                } else if (dataType == 12 || dataType == 28) {
                    // Types 12 and 28 fetch the image as a plain Bitmap, keeping the URL for
                    // non-lookup records the same way.
                    Bitmap data = null;
                    value = tmp.get("VALUE");
                    if (value instanceof String) {
                        String imageUrl = (String) value;
                        try {
                            data = downloadImage(imageUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if(!dataRecord.isLookup())
                            saveDataLink(dataField.getPrimaryKey(), imageUrl);
                        dataField.setValue(data);
                    }
                } else if (dataType == 47) {
                    // Type 47 strings are a number of seconds for a ZCTimer.
                    value = tmp.get("VALUE");
                    if (value instanceof String) {
                        ZCTimer timer = new ZCTimer(dataField.getElementId());
                        timer.setTimeInSeconds(Double.valueOf((String) value));
                        dataField.setValue(timer);
                    }
                } else if (dataType == 44) {
                    value = tmp.get("VALUE");
                    dataField.setValue(new ZCMap((String) value));
                } else if (dataType == 13) {
                    // Type 13 downloads the file bytes. The link is kept for non-lookup records.
                    byte[] data = null;
                    String audioFileLink = (String) tmp.get("VALUE");
                    if ((audioFileLink != null) && (audioFileLink.length() > 0)){
                        try {
                            data = downloadFile(audioFileLink);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if(!dataRecord.isLookup())
                            saveDataLink(dataField.getPrimaryKey(), audioFileLink);
                        dataField.setValue(data);
                    }
                } else if (dataType == 24) {
                    // the current user's own name is not copied into the field
                    String userValue = "";
                    value = tmp.get("VALUE");
                    if (value instanceof String) {
                        String valueString = (String) value;
                        // Compared with the username ignoring case, so the signed-in user's own
                        // name leaves an empty value.
                        if (!valueString.equalsIgnoreCase(_sp.getUsername())) {
                            userValue = valueString;
                        }
                    }
                    dataField.setValue(userValue);
                } else if (dataType == 6) {
                    value = tmp.get("VALUE");
                    boolean bool = false;
                    if (value != null) {
                        // The strings 0 and empty, the number 0 and Boolean false give false. Any
                        // other non-null value gives true, and null gives false.
                        if (value instanceof String && (value.equals("0") || value.equals("")) || value instanceof Number && ((Number) value).intValue() == 0
                                || value instanceof Boolean && !((Boolean) value).booleanValue()) {

                        } else {
                            bool = true;
                        }
                    }
                    dataField.setValue(bool);
                } else if (dataType == 10
                        || dataType == 46
                        || dataType == 2) {
                    // Numbers are stored as double. A string that does not parse is printed and
                    // stored as 0.0.
                    Double numberValue = 0.0;
                    value = tmp.get("VALUE");
                    if(value instanceof Number) {
                        numberValue = ((Number) value).doubleValue();
                    }
                    else if(value instanceof String){
                        try {
                            numberValue = Double.parseDouble((String) value);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    dataField.setValue(numberValue);
                } else if (dataType == 50) {
                    value = tmp.get("VALUE");
                    // Type 50 strings are parsed with Gson as JSON objects.
                    JsonParser jsonParser = new JsonParser();
                    if(value instanceof String) {
                        String objectStr = (String)value;
                        dataField.setValue(jsonParser.parse(objectStr).getAsJsonObject());
                    }
                }
                else {
                    // All other types store the server value unchanged.
                    value = tmp.get("VALUE");
                    dataField.setValue(value);
                }
                dataField.save();
            }
        }
    }

    /**
     * Links a field to the URL its media came from. Returns the row id that insert reports.
     */
    private long saveDataLink(long dataFieldId, String downloadUrl){
        SQLiteDatabase database = EMApplication.getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("DATA_FIELD_ID", dataFieldId);
        cv.put("DOWNLOAD_URL", downloadUrl);
        return database.insert("ZCDataFieldBlob", null, cv);
    }

    /**
     * XML-RPC form of post processing in step 3. Sends every queued record that has no ready child
     * records in one call, then handles the removal queue.
     */
    private void serverPostProcessing() {
        if (isCancelled())
            return;

        Long[] recordIds = ZCRecordPostProcessing.getRecordPostProcessingForAction(ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);

        if (recordIds != null && recordIds.length > 0) {
            ArrayList<HashMap<String, Integer>> matrix = new ArrayList<HashMap<String, Integer>>(recordIds.length);
            ArrayList<Integer> recordInfo = new ArrayList<Integer>(recordIds.length);
            for (int i = 0; i < recordIds.length && !isCancelled(); i++) {
                long recordId = recordIds[i];

                ZCDataRecord dataRecord = new ZCDataRecord(recordId);
                dataRecord.load();

                // Records with ready child records stay queued for a later sync.
                if (!ZCDataRecord.hasReadyChildDataRecordForRecord(dataRecord.getPrimaryKey())) {
                    HashMap<String, Integer> tmp = new HashMap<String, Integer>();
                    tmp.put("PAGE_ID", (int)dataRecord.getPageId());
                    tmp.put("RECORD_ID", (int)dataRecord.getServerId());
                    matrix.add(tmp);
                    recordInfo.add((int)dataRecord.getPrimaryKey());
                    dataRecord.setUploadStatus(100);
                    dataRecord.saveIgnoreModifiedDate(false);
                }
            }
            String inProgressMessage = _context.getResources().getString(R.string.processing_post_processing);
            String postProcessedMessage = _context.getResources().getString(R.string.post_processed);
            String recordsMessage = _context.getResources().getString(R.string.records);
            String post_process_failed = _context.getResources().getString(R.string.post_process_failed);
            publishProgress(new String[] {inProgressMessage});
            try {
                // A false reply records the failure and returns before the removal queue is
                // handled.
                if ((Boolean) _sp.postProcessingRecords(matrix.toArray()) == false) {
                    _errorList.add(post_process_failed);
                    return;
                }
                for (int j = 0; j < recordInfo.size(); j++) {
                    ZCRecordPostProcessing.removeRecordPostProcessingForRecordId(recordInfo.get(j), ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);
                }
                // Both numbers are the sent count, for example 4/4.
                String records = postProcessedMessage + " " + recordsMessage + ": " + recordInfo.size() + "/" + recordInfo.size();
                _successList.add(records);
            } catch (XMLRPCException e) {
                e.printStackTrace();
                _errorList.add(e.getMessage());
                return;
            }
        }

        recordIds = ZCRecordPostProcessing.getRecordPostProcessingForAction(ZCRecordPostProcessing.ACTION_REMOVE);

        if (recordIds != null && recordIds.length > 0) {
            for (int i = 0; i < recordIds.length; i++) {
                ZCDataRecord dataRecord = new ZCDataRecord(recordIds[i]);
                dataRecord.load();
                // Records that still have ready children stay queued. Lookups are taken off the
                // queue but kept.
                if (!ZCDataRecord.hasReadyChildDataRecordForRecord(dataRecord.getPrimaryKey())) {
                    ZCRecordPostProcessing.removeRecordPostProcessingForRecordId(dataRecord.getPrimaryKey(), ZCRecordPostProcessing.ACTION_REMOVE);
                    if (!dataRecord.isLookup())
                        dataRecord.deleteFromDatabase(null);
                }
            }
        }
    }

    /**
     * AsyncTask calls this on the main thread instead of onPostExecute after cancel, so the errors
     * gathered so far reach the view model.
     */
    @Override
    protected void onCancelled() {
        mSyncViewModel.syncCancelled(_errorList);
    }

    /**
     * Prepares the server proxy and the sync settings from the shared preferences.
     */
    private void startSync() {
        SyncLifeCycleComponent synchLifeCycle = new SyncLifeCycleComponent();
        observeLifecycle(synchLifeCycle, true);
        // Each sync starts with an empty error log in the component.
        synchLifeCycle.clearSyncErrorLog();
        observeLifecycle(synchLifeCycle, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);

        _sp = ServerProxy.getInstance();

        elementHashMap = new HashMap<Long, ZCElement>();
        // outside SSO mode the credentials are taken from the preferences
        if(!_sp.getSsoFlag()) {
            _sp.setUsername(prefs.getString("username", ""));
            // The stored password is used unless prefs_is_es is true, in which case the
            // application's last good password is used. The fallback for a missing preference
            // comes from a string resource.
            if (_context.getResources().getBoolean(R.bool.prefs_is_es) == false) {
                _sp.setPassword(prefs.getString("password", _context.getString(R.string.disruptathon_password)));
            } else {
                _sp.setPassword(EMApplication.getInstance().getLastGoodPassword());
            }


        }
        _sp.setServerName(prefs.getString("serverName", ""));
        _deleteOnUpload = prefs.getBoolean("deleteOnUpload", false);
        _shouldDownloadRecords = prefs.getBoolean("downloadRecords", false);
        _removeUnassigned = true;
        // The messaging token is sent with the device details at login in step 0.
        _sp.setDeviceGcmRegistrationId(IformFirebaseMessagingService.getToken_2(_context));
    }

    /**
     * Step 2. Uploads each record returned by getUploadDataRecords and matches each server reply
     * to the sent key. It then updates the local record, its child records and renamed media
     * files.
     */
    private void updateUploadDataRecords() {
        //processes to check and correct missing parent server ids
        dataIntegrityCheckForMissingParentServerId();
        ZCDataRecord[] uploadRecord;
        HashMap<String, Object> result;
        uploadRecord = ZCDataRecord.getUploadDataRecords();
        if (uploadRecord != null && uploadRecord.length != 0) {
            ZCPage page;
            String fName;
            Date modTime;
            Date serverModTime;
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);

            final ArrayList<Long> toUpdateRecordKey;
            toUpdateRecordKey = new ArrayList<Long>();
            _sendRecordKeyList = new ArrayList<String>();

            SyncLifeCycleComponent synchLifeCycle = new SyncLifeCycleComponent();
            observeLifecycle(synchLifeCycle, true);

            String sendingRecordMessage = _context.getString(R.string.uploading_data);
            int uploadCount = 0;
            for (int i = 0; i < uploadRecord.length && !isCancelled(); i++) {
                publishProgress(new String[] {sendingRecordMessage + " " + (i + 1) + "/" + uploadRecord.length});
                ZCDataRecord r = uploadRecord[i];
                r.load();
                // A status of 0 becomes 1 before the attempt.
                if (r.getUploadStatus() == 0) {
                    r.setUploadStatus(1);
                }
                try {
                    List<UploadedMedia> uploadedMedia = new ArrayList<>();
                    // With API media upload enabled, the record is sent only when every media item
                    // was uploaded. Otherwise it is skipped and tried again in a later sync.
                    if(ApiAppSettings.INSTANCE.apiIsEnabled(_context.getString(R.string.prefs_key_api_media_upload))) {
                        Pair<Integer, List<UploadedMedia>> synchMediaUploadPair = synchLifeCycle
                                .uploadMedia(_sp.getUsername(), _sp.getUnencryptedPassword(),
                                        "https://" + _sp.getServerName(), r.getPageId(), r.getPrimaryKey(),
                                        (r.getServerId() > 0 && !r.isLookup()));
                        if (synchMediaUploadPair.getFirst() != synchMediaUploadPair.getSecond().size()) {
                            continue;
                        }
                        uploadedMedia = synchMediaUploadPair.getSecond();
                    }

                    modTime = new Date(r.getModifiedDate().getTime());
                    // Keys use GMT and the pattern yyyyMMdd'T'HH:mm:ss, so sent keys and reply
                    // keys share one format.
                    dateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // The key holds the page id, local id and modified time; the server reply is
                    // matched against it.
                    String key = String.format(Locale.US, "%d::%d::%s", r.getPageId(), r.getPrimaryKey(),dateformat.format(modTime));
                    _sendRecordKeyList.add(key);
                    result = _sp.sendRecordToServer(r, uploadedMedia);
                    if (result != null && result.size() > 0) {
                        String responseKey;
                        int responseClientId = 0;
                        int responsePageId = 0;
                        int responseServerId = 0;
                        // CLIENT_ID fills the local-id slot of the reply key. Missing values stay
                        // 0.
                        if (result.get("CLIENT_ID") != null) {
                            responseClientId = (int) result.get("CLIENT_ID");

                        }
                        if (result.get("PAGE_ID") != null) {
                            responsePageId = (int) result.get("PAGE_ID");
                        }
                        // MODIFIED_DATE may come as a Date or as a string in the key format.
                        if(result.get("MODIFIED_DATE")!=null) {
                            if (result.get("MODIFIED_DATE") instanceof Date) {
                                serverModTime = (Date) result.get("MODIFIED_DATE");
                            } else if (result.get("MODIFIED_DATE") instanceof String) {
                                serverModTime = dateformat.parse((String) result.get("MODIFIED_DATE"));
                            } else {
                                serverModTime = null;
                            }
                        }
                        else{
                            serverModTime = null;
                        }
                        // SERVER_ID may be a string or an Integer. When missing it stays 0, which
                        // rules out acceptance below.
                        if(result.get("SERVER_ID")!=null) {
                            if (result.get("SERVER_ID") instanceof String) {
                                responseServerId = Integer.parseInt((String) result.get("SERVER_ID"));
                            } else if (result.get("SERVER_ID") instanceof Integer) {
                                responseServerId = (int) result.get("SERVER_ID");
                            }
                        }
                        if (serverModTime == null) continue; // no date to match the reply with: send again next time
                        responseKey = String.format(Locale.US, "%d::%d::%s", responsePageId, responseClientId, dateformat.format(serverModTime));
                        boolean isValid = false;
                        String[] rComponent = responseKey.split("::");


                        // accept a sent key for the same record whose time differs by at most 120 seconds
                        if (!_sendRecordKeyList.contains(responseKey)) {
                            for (int k = 0; k < _sendRecordKeyList.size(); k++) {
                                String testKey = _sendRecordKeyList.get(k);

                                String[] sentComponent = testKey.split("::");

                                if(rComponent[0].equals(sentComponent[0]) && rComponent[1].equals(sentComponent[1])){

                                    // Same page and local id with times 90 seconds apart are
                                    // accepted; 121 seconds apart are not.
                                    Date date1 = dateformat.parse(sentComponent[2]);
                                    Date date2 = dateformat.parse(rComponent[2]);

                                    int diffInSec = Math.abs((int)((date1.getTime() - date2.getTime())/1000));

                                    if(diffInSec <= 120) {
                                        responseKey = testKey;
                                        isValid = true;
                                    }
                                }
                            }

                        } else {
                            isValid = true;
                        }

                        // A reply is accepted only with a matched key and a positive server id.
                        if(isValid && responseServerId > 0) {

                            // The matched key is removed, so a later reply cannot match it again.
                            _sendRecordKeyList.remove(responseKey);
                            //Replace the server parent id for all the child records

                            ZCDataRecord.replaceServerParentId(r.getPrimaryKey(), responseServerId);

                            // Status 100 marks the upload as done. It becomes 200 below when a
                            // top-level record still has ready children.
                            r.setServerId(responseServerId);
                            r.setUploadStatus(100);
                            uploadCount++;
                            if (_deleteOnUpload) {
                                ZCRecordPostProcessing.insertRecordPostProcessingForRecordId(r.getPrimaryKey(), ZCRecordPostProcessing.ACTION_REMOVE);
                            }

                            // Top-level records, with parent id 0, are queued for post processing
                            // in step 3.
                            if(r.getParentId() == 0) {
                                ZCRecordPostProcessing.insertRecordPostProcessingForRecordId(r.getPrimaryKey(), ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING);
                                if(ZCDataRecord.hasReadyChildDataRecordForRecord(r.getPrimaryKey())){
                                    r.setUploadStatus(200);
                                }
                            }

                            Object[] renameLinkResult;
                            // For each id in IDS_TO_RENAME, a media_id_new file is renamed to
                            // media_id, replacing the old file.
                            if ((renameLinkResult = (Object[]) result.get("IDS_TO_RENAME")) != null) {
                                for (Object linkResult : renameLinkResult) {
                                    fName = "media_" + linkResult + "_new";
                                    File newfile = new File(EMApplication.getMediaFolder(), fName);
                                    if (newfile.exists()) {
                                        fName = "media_" + linkResult;
                                        File movedFile = new File(EMApplication.getMediaFolder(), fName);
                                        movedFile.delete();
                                        newfile.renameTo(movedFile);
                                    }
                                }
                            }

                            if(_deleteOnUpload) {
                                r.save();
                            }
                            else{
                                r.saveIgnoreModifiedDate(false);
                            }
                            long pageId = r.getPageId();
                            page = new ZCPage(pageId);
                            page.load();
                            // A page whose first reference id contains PAGETYPE_SINGLESUBMISSION
                            // is disabled once a record for it has been uploaded.
                            String referenceId = page.getReferenceId1();
                            if(referenceId != null){
                                if(referenceId.contains("PAGETYPE_SINGLESUBMISSION")){
                                    page.setDisabled(true);
                                    page.save();
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    // A reply date that cannot be parsed skips only this record.
                    e.printStackTrace();
                } catch (XMLRPCException e) {
                    r.setUploadStatus(r.getUploadStatus() + 1); // count the failed upload attempt
                    r.saveIgnoreModifiedDate(false);
                    Log.e(TAG, e.getMessage());
                    // An XML-RPC error stops the upload loop. The step still returns normally, so
                    // the sync goes on to post processing.
                    break;
                }
            }
            observeLifecycle(synchLifeCycle, false);

            // Counts accepted uploads, adding s when there is more than one.
            if (uploadRecord.length > 0) {
                String recordString = _context.getString(R.string.record);
                recordString = _context.getString(R.string.upload) + " " + uploadCount + " " + recordString + (uploadCount > 1 ? "s" : "");
                _successList.add(recordString);
            }
        }
    }

    /**
     * API form of step 4. The component processes the user header, and this method copies its
     * page, option list, record and user lists into the fields the later steps read. When the
     * response is not a Success, no field is replaced.
     */
    private void userHeaderApi() {
        SyncLifeCycleComponent lifeCycle = new SyncLifeCycleComponent();
        observeLifecycle(lifeCycle, true);
        LocalResponse<ProcessedHeaderData> headerDataResponse = lifeCycle.getUserHeader(_sp.getUsername(),
                _sp.getUnencryptedPassword(), "https://" + _sp.getServerName());

        if(headerDataResponse instanceof LocalResponse.Success) {

            _shouldDownloadCompanyInfo = ((LocalResponse.Success<ProcessedHeaderData>) headerDataResponse)
                    .getData().getShouldDownloadCompanyInfo();

            _pageLookupList = new ArrayList<>(((LocalResponse.Success<ProcessedHeaderData>) headerDataResponse)
                    .getData().getPageLists().getLookupPagesToDownload());

            _pageDownloadList = new ArrayList<>(((LocalResponse.Success<ProcessedHeaderData>) headerDataResponse)
                    .getData().getPageLists().getPagesToDownload());

            _pageToDownloadList = new ArrayList<>(((LocalResponse.Success<ProcessedHeaderData>) headerDataResponse)
                    .getData().getPageLists().getPageAssignments());

            _subPageDownloadList = new ArrayList<>(((LocalResponse.Success<ProcessedHeaderData>) headerDataResponse)
                    .getData().getPageLists().getSubPagesToDownload());

            _optionListDownloadList = new ArrayList<>(((LocalResponse.Success<ProcessedHeaderData>) headerDataResponse)
                    .getData().getOptionListsToDownload());

            _recordDownloadList = new ArrayList<>(((LocalResponse.Success<ProcessedHeaderData>) headerDataResponse)
                    .getData().getRecordDownloadList());

            _userDownloadList = new ArrayList<>(((LocalResponse.Success<ProcessedHeaderData>) headerDataResponse)
                    .getData().getUsersToDownload());

            mCurrentUserId = ((LocalResponse.Success<ProcessedHeaderData>) headerDataResponse)
                    .getData().getUserId();

            mCurrentUserVersion = ((LocalResponse.Success<ProcessedHeaderData>) headerDataResponse)
                    .getData().getUserVersion();

            mProfileId = ((LocalResponse.Success<ProcessedHeaderData>) headerDataResponse)
                    .getData().getProfile().getId();

            // Users reached through user groups and the API record assignments are read only by
            // the API forms of steps 10 and 9.
            userGroupsAsUsers = ((LocalResponse.Success<ProcessedHeaderData>) headerDataResponse)
                    .getData().getUserGroupUsers();

            assignedRecordsApi = ((LocalResponse.Success<ProcessedHeaderData>) headerDataResponse)
                    .getData().getAssignedRecordsApi();

            // User page, user group and page group totals above 0 become success messages. The
            // XML-RPC lists for steps 11 to 13 are not filled here, and those steps skip null or
            // empty lists.
            Counts counts = ((LocalResponse.Success<ProcessedHeaderData>) headerDataResponse)
                    .getData().getCounts();

            if (counts.getUserPageCount() > 0) {
                String downdloaded = _context.getString(R.string.concat_two_strings_with_space,
                        _context.getString(R.string.company_assignment_downloads),
                        String.valueOf(counts.getUserPageCount()));
                _successList.add(downdloaded);
            }

            if (counts.getUserGroupCount() > 0) {
                String downdloaded = _context.getString(R.string.concat_two_strings_with_space,
                        _context.getString(R.string.user_group_downloads),
                        String.valueOf(counts.getUserGroupCount()));
                _successList.add(downdloaded);
            }

            if (counts.getPageGroupCount() > 0) {
                String downdloaded = _context.getString(R.string.concat_two_strings_with_space,
                        _context.getString(R.string.page_group_downloads),
                        String.valueOf(counts.getPageGroupCount()));
                _successList.add(downdloaded);
            }
        }

        observeLifecycle(lifeCycle, false);
    }

    /**
     * Step 1. When Util.validatePassword rejects the password, closes the database and rekeys it.
     * If closing fails, it runs the step 17 form validation instead, when that is enabled.
     */
    private void validatePassword() {
        String password = _sp.getUnencryptedPassword();
        boolean passwordValid = Util.validatePassword(password);
        if (passwordValid == false) {
            ZLog.d(TAG,"Incorrect password. Need to rekey.");
            publishProgress(new String[] {_context.getString(R.string.rekey_database)});
            EMApplication application = EMApplication.getInstance();
            boolean closeDatabase = application.closeDatabase();
            if (closeDatabase == true) {
                EMApplication.getDatabaseHelper().rekeyDatabase();
                ZLog.d(TAG,"Rekey done. reopening Database.");
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
                boolean validateFormStructure = prefs.getBoolean("validateFormStructure", false)
                        && _context.getResources().getBoolean(R.bool.prefs_form_validation);
                if (validateFormStructure) {
                    downloadReports();
                }
            }
        }
    }

    /**
     * Receives every result event. Only the two-argument constructor sets it.
     */
    private SyncViewModel mSyncViewModel;

    /**
     * Signed-in user id and version from step 4, used in step 10. The id is null until the header
     * has been read.
     */
    private Long mCurrentUserId;
    private int mCurrentUserVersion;

    /**
     * Profile id from the header. It is sent with the API lookup header, page and element
     * attribute requests.
     */
    private long mProfileId;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the main thread before doInBackground. It uses the application context because
        // _context is set only later.
        Context context = EMApplication.getInstance().getApplicationContext();

        // The threshold applies only when this preference, which defaults to the
        // prefs_prevent_sync resource, is true and company info gives more than 0 seconds. 300
        // seconds becomes 300000 ms.
        boolean preventSync = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                EMApplication.getInstance().getString(R.string.prefs_key_sync_threshold),
                EMApplication.getInstance().getApplicationContext().getResources().
                        getBoolean(R.bool.prefs_prevent_sync));

        int syncThreshold = ZCCompanyInfo.getSharedCompanyInfo().getSyncThreshold();
        long syncThresholdTimeInMilliseconds = syncThreshold * 1000L;

        if(preventSync && syncThreshold > 0) {
            CountDownTimer timer = createSyncThresholdTimer(syncThresholdTimeInMilliseconds);
            timer.start();
        }
    }

    /**
     * Set by step 19; the step loop ends when it is true.
     */
    private boolean _syncDone;

    /**
     * Local lookup record ids that step 15 found for deletion through the API. Step 18 deletes
     * them instead of checking each page.
     */
    private List<Long> lookupRecordIdDeleteList = new ArrayList<>();

    private List<User> userGroupsAsUsers = new ArrayList<>();

    /**
     * Set by a -1000 login error and cleared in onPostExecute after the SSO event.
     */
    private boolean ssoTokenFlag;

    @Override
    protected Void doInBackground(ISyncCallback... params) {
        // Runs on a background thread; params[0] must be present.
        long start = System.currentTimeMillis();
        // The callback must be set before any progress is published, because onProgressUpdate
        // forwards to it.
        _callback = params[0];
        _context = _callback.getContext();
        startSync();
        int step = 0;
        // A fresh option count map for each run, filled by downloadPages and read in step 19.
        optionCount = new HashMap<>();

        _syncDone = false;
        // Steps run in order from 0. The step number advances only after a step returns, and any
        // exception ends the sync with the errors its handler recorded.
        while(!_syncDone && !isCancelled()) {
            try {
                performSyncTask(step);
                step++;
            } catch (Exception ex) {
                break;
            }
        }

        // Logs the total duration in seconds.
        Timber.d("Total time: %s", (System.currentTimeMillis() - start) / 1000d);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the main thread after doInBackground returns, but not after cancellation.
        String finished = _context.getString(R.string.synchronize_notification_finished_message);
        publishProgress(new String[] {finished});

        // The SSO event comes first and clears the in-memory password. Otherwise a logout sync
        // picks its event by whether errors occurred and then clears the API access token, and a
        // normal sync reports both lists.
        if (ssoTokenFlag) {
            ssoTokenFlag = false;
            mSyncViewModel.ssoEvent(mShouldLogout);
            _sp.setPassword(null);
        } else if (mShouldLogout) {
            if (_errorList.size() == 0) {
                mSyncViewModel.completedLogoutSyncEvent(_successList);
            } else {
                mSyncViewModel.errorLogoutSyncEvent(_successList, _errorList);
            }
            new ServerProxyApi().clearAccessToken(); // clear the token if we are
            // completely logging out
        } else {
            mSyncViewModel.completedSyncEvent(_successList, _errorList);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first value is forwarded; every publishProgress call in this class passes one
        // string.
        _callback.updateSyncStatus(values[0]);
    }
}

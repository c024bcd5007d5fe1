package org.velrivex.app.callsrecall;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.velrivex.callrecorder.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadService extends Service {
    private final static String TAG = "UploadService";
    private static final String EXTRA_FILE_NAME = "extra_file_path";
    private static final int FAILURE_DROPBOX = 10;
    private static final int FAILURE_GOOGLE_DRIVE = 20;

    /**
     * A single thread runs uploads one at a time, so Dropbox and Google Drive uploads of the same
     * file never overlap and each blocking await stays off the main thread.
     */
    private final ExecutorService mUploadTaskExecutor = Executors.newSingleThreadExecutor();
    private final AtomicInteger mTaskCount = new AtomicInteger(0);
    private PowerManager.WakeLock mWakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        final PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        // Held for the whole life of the service so uploads keep running with the screen off;
        // released only in onDestroy, which the task counter triggers via stopSelf.
        mWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadService");
        mWakeLock.acquire();
        Log.d(TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets already submitted tasks finish but accepts no new ones.
        mUploadTaskExecutor.shutdown();
        mWakeLock.release();
        Log.d(TAG, "Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
        if (fileName == null) {
            Log.i(TAG, "Invalid request");
            // stop the service if no uploads are pending
            if (mTaskCount.get() <= 0) {
                stopSelf();
            }
        } else {
            final SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // if uploading to Dropbox
            if (prefs.getBoolean("UploadToDropbox", false)) {
                // upload file to Dropbox
                Log.i(TAG, "Uploading " + fileName + " to Dropbox");
                final UploadTask task = new DropboxUploadTask(fileName);
                // schedule the task to be executed in the background thread
                mUploadTaskExecutor.submit(task);
            }

            // if uploading to Google Drive
            if (prefs.getBoolean("UploadToGoogleDrive", false)) {
                // upload file to Google Drive
                Log.i(TAG, "Uploading " + fileName + " to Google Drive");
                final UploadTask task = new GoogleDriveUploadTask(fileName);
                // schedule the task to be executed in the background thread
                mUploadTaskExecutor.submit(task);
            }

            // Each task constructor already incremented mTaskCount, so a value of zero here means
            // neither preference enabled an upload for this request.
            if (mTaskCount.get() <= 0) {
                // no upload was scheduled, so there is nothing left to do
                stopSelf();
            }
        }
        // Not sticky: if the process is killed, the system will not restart the service with a
        // null intent, and queued uploads are simply lost.
        return START_NOT_STICKY;
    }

    /**
     * Request to upload a file over the network to the appropriate services.
     *
     * @param context
     *            The context to use.  Must not be null.
     * @param file
     *            Name of the recording file to upload.
     */
    public static void uploadFile(Context context, String file) {
        final Intent payload = new Intent(context, UploadService.class);
        payload.putExtra(EXTRA_FILE_NAME, file);
        context.startService(payload);
        Log.d(TAG, "Uploading " + file);
    }

    /**
     * Exceptions are reported rather than thrown, so a failure deciding or starting the upload
     * never propagates into the recording flow.
     */
    public static void notifyFileRecorded(Context context, String contact, String fileName) {
        try {
            if (shouldUpload(context, contact)) {
                UploadService.uploadFile(context, fileName);
            } else {
                Log.d(TAG, "Not uploading call with " + contact + " - " + fileName);
            }
        } catch (final Exception e) {
            CallRecorderApplication.reportException(e);
        }
    }

    private static boolean shouldUpload(Context context, String contact) {
        final SharedPreferences prefs =
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        final String unsavedCallsToUpload = prefs.getString("UnsavedCallsToUpload", "none");

        // 'none' means we aren't supposed to upload any unsaved calls
        if (unsavedCallsToUpload.equals("none")) {
            return false;
        }

        // 'all' means we upload all unsaved calls
        if (unsavedCallsToUpload.equals("all")) {
            return true;
        }

        if (unsavedCallsToUpload.equals("selected")) {
            // the user only wants to upload calls from selected contacts -- check if this contact
            // is selected, and upload if so
            final String uploadContacts = prefs
                    .getString("CallsToUploadSelectedContacts",
                            "null");
            // The selected names are joined with "\n": the contact must be one of them whole, with
            // emoji removed as in the recording's contact; a missing preference falls back to the
            // text "null".
            return Arrays.asList(uploadContacts.replaceAll("[^\\u0000-\\uFFFF]", "").split("\n")).contains(contact);
        }

        // Any other stored value is treated like "none".
        return false;
    }

    /**
     * Creating a task counts it as pending; run always decrements exactly once, even when upload
     * throws, so the service stop check stays balanced.
     */
    private abstract class UploadTask implements Runnable {
        private final String mFileName;
        protected UploadTask(String fileName) {
            mFileName = fileName;
            mTaskCount.incrementAndGet();
        }
        @Override
        public final void run() {
            try {
                if (mFileName != null && !upload(mFileName)) {
                    uploadFailed(mFileName);
                }
            } catch (final Exception e) {
                Log.e(TAG, "UploadTask failed for " + mFileName, e);
                CallRecorderApplication.reportException(e);
            }

            // The counter is incremented in each task's constructor on the main thread before
            // submit, so reaching zero here means every task created so far has finished; the last
            // one to finish stops the service on the main thread, unless a request has come since.
            if (mTaskCount.decrementAndGet() <= 0) {
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mTaskCount.get() <= 0) {
                            stopSelf();
                        }
                    }
                });
            }
        }

        /**
         * Returns true when the file ended up at the remote storage, including when it was already
         * there.
         */
        protected abstract boolean upload(String fileName);

        protected abstract void uploadFailed(String fileName);

        protected abstract String getStorageName();
    }

    private final class DropboxUploadTask extends UploadTask {
        private final DbxAccount mDbxAccount;

        public DropboxUploadTask(String fileName) {
            super(fileName);
            final DbxAccountManager dbxAcctMgr = DbxAccountManager.getInstance(
                    getApplicationContext(), AppAcct.getDbxAppKey(), AppAcct.getDbxAppSecret());
            mDbxAccount = dbxAcctMgr.getLinkedAccount();
        }

        @Override
        protected boolean upload(String fileName) {
            boolean uploaded = false;
            if (mDbxAccount == null) {
                Log.w(TAG, "Dropbox: failed to connect to upload " + fileName);
            } else {
                DbxPath path;
                // incoming & outgoing calls that are being uploaded are saved
                if (fileName.startsWith("to") || fileName.startsWith("from")) {
                    path = new DbxPath("/Saved/" + fileName);
                } else {
                    path = new DbxPath("/" + fileName);
                }
                DbxFileSystem dbxFs = null;
                DbxFile dbxFile = null;
                try {
                    dbxFs = DbxFileSystem.forAccount(mDbxAccount);
                    // Blocks the executor thread until the first sync completes so create can see
                    // whether the path already exists.
                    dbxFs.awaitFirstSync();
                    dbxFile = dbxFs.create(path);
                    dbxFile.writeFromExistingFile(new File(AppAcct.getRecordingFolder(getApplicationContext()),
                            fileName), false);
                    uploaded = true;
                } catch (final DbxException.Exists e) {
                    Log.w(TAG, "Dropbox: file already exists " + fileName);
                    // the file is already on Dropbox
                    uploaded = true;
                } catch (final Exception e) {
                    Log.w(TAG, "Dropbox: failed to upload " + fileName, e);
                    // delete any remnants so we can try again another time; a copy that was there
                    // before this upload created its file stays
                    if (dbxFile != null) {
                        try {
                            // Removes a partially written file so a later attempt does not hit the
                            // Exists case and wrongly count as uploaded.
                            dbxFs.delete(path);
                            Log.w(TAG, "Dropbox: deleted incomplete file " + fileName);
                        } catch (final DbxException dex) {
                            // do nothing
                        }
                    }
                } finally {
                    if (dbxFile != null) {
                        // close the file
                        dbxFile.close();
                    }
                }
            }
            return uploaded;
        }

        @Override
        protected void uploadFailed(String fileName) {
            final NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final String title = String.format(UploadService.this.getString(
                    R.string.upload_failed), getStorageName());
            final String subtitle = UploadService.this.getString(R.string.upload_failed_detail);
            try {
                // A fixed id per storage means a new failure replaces the previous Dropbox failure
                // notification instead of stacking.
                nm.notify(FAILURE_DROPBOX,
                        AppAcct.generateNotification(UploadService.this, title, subtitle, title));
            } catch (final Exception e) {
                CallRecorderApplication.reportException(e);
            }
        }

        @Override
        protected String getStorageName() {
            return "Dropbox";
        }
    }

    private final class GoogleDriveUploadTask extends UploadTask implements
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        private final GoogleApiClient mGoogleApiClient;
        private final String mAccountName;
        private final Object mSync = new Object();

        private GoogleDriveUploadTask(String fileName) {
            super(fileName);
            SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // An empty account name is passed through to the client unchanged when no account was
            // stored.
            mAccountName = prefs.getString("GmsAccountName", "");

            mGoogleApiClient = new GoogleApiClient.Builder(UploadService.this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .setAccountName(mAccountName)
                    .build();
        }

        private boolean doUpload(String fileName) {
            boolean bSuccess = false;

            // pick the target folder
            final DriveFolder recordingFolder;
            // Same naming rule as Dropbox: "to"/"from" recordings go to the saved recordings
            // folder.
            if (fileName.startsWith("to") || fileName.startsWith("from")) {
                recordingFolder =
                        AppAcct.getGoogleDriveFolderForSavedRecordings(mGoogleApiClient);
            } else {
                recordingFolder = AppAcct.getGoogleDriveFolder(mGoogleApiClient);
            }
            if (recordingFolder == null) {
                Log.w(TAG, "Failed to get Google Drive folder");
                return false;
            }
            final DriveApi.DriveContentsResult result = Drive.DriveApi.newDriveContents(
                    mGoogleApiClient).await();
            if (!result.getStatus().isSuccess()) {
                Log.w(TAG, "Google Drive: failed to create contents for " + fileName);
                return false;
            }
            final DriveContents contents = result.getDriveContents();
            if (contents != null) {
                final OutputStream os = contents.getOutputStream();
                // write file contents to the DriveContents
                final byte[] buffer = new byte[4096];
                FileInputStream is = null;
                try {
                    is = new FileInputStream(AppAcct.getRecordingFolder(
                            getApplicationContext()) + fileName);
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                    os.close();
                    is.close();
                } catch (final Exception ie) {
                    Log.w(TAG, "Google Drive: failed to write file contents for " + fileName, ie);
                    try {
                        if (is != null) {
                            is.close();
                        }
                        os.close();
                    } catch (final Exception ignored) {
                        // do nothing
                    }
                    return false;
                }
            }

            // create metadata and add the contents
            final MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                    .setTitle(fileName)
                    .build();

            // If contents was null the write step was skipped and null is passed on to createFile.
            final DriveFolder.DriveFileResult fileResult = recordingFolder.createFile(
                    mGoogleApiClient, metadataChangeSet, contents).await();

            if (!fileResult.getStatus().isSuccess()) {
                Log.w(TAG, "Google Drive: failed to create file for " + fileName);
            } else {
                Log.i(TAG, "Google Drive: created file for " + fileName);
                bSuccess = true;
            }
            return bSuccess;
        }

        @Override
        protected boolean upload(String fileName) {
            // connect returns immediately; the result arrives through onConnected or
            // onConnectionFailed, which wake the wait below.
            mGoogleApiClient.connect();

            // wait until connected before we start the upload
            synchronized (mSync) {
                // The loop rechecks isConnecting so a spurious wakeup, or a callback that fired
                // before this thread took the lock, does not leave it waiting on a finished
                // connection.
                while (mGoogleApiClient.isConnecting()) {
                    try {
                        mSync.wait();
                    } catch (final InterruptedException ignored) {
                        // do nothing
                    }
                }
            }

            final boolean bSuccess;
            if (mGoogleApiClient.isConnected()) {
                bSuccess = doUpload(fileName);
                // Disconnect only after the blocking awaits in doUpload have returned.
                mGoogleApiClient.disconnect();
            } else {
                bSuccess = false;
                Log.w(TAG, "Google Drive: failed to connect to account " + mAccountName +
                        " to upload " + fileName);
            }

            return bSuccess;
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // do nothing
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Only wakes the uploader; the failure itself is detected afterwards because
            // isConnected stays false.
            synchronized (mSync) {
                mSync.notify();
            }
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            synchronized (mSync) {
                mSync.notify();
            }
        }

        @Override
        protected void uploadFailed(String fileName) {
            final NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final String title = String.format(UploadService.this.getString(
                    R.string.upload_failed), getStorageName());
            final String subtitle = UploadService.this.getString(R.string.upload_failed_detail);
            try {
                // Uses its own id so Drive failures do not replace Dropbox failure notifications.
                nm.notify(FAILURE_GOOGLE_DRIVE,
                        AppAcct.generateNotification(UploadService.this, title, subtitle, title));
            } catch (final Exception e) {
                CallRecorderApplication.reportException(e);
            }
        }

        @Override
        protected String getStorageName() {
            return "Google Drive";
        }
    }
}

package org.velrivex.app.callsrecall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velrivex.callrecorder.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * This service records phone calls.
 */
public class RecordService extends Service implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
    private final static String TAG = "RecordService";

    public final static String EXTRA_DIRECTION = "Direction";
    public final static String EXTRA_PHONE_NUMBER = "PhoneNumber";
    public final static String EXTRA_FORCE_RECORDING = "ForceRecording";

    private MediaRecorder mRecorder = null;
    private String mRecordDir = null;
    private String mDirection = null;
    private String mNumber = null;
    private String mContact = null;
    private String mRecording = null;
    private boolean mForceRecording = false;
    private boolean mFromLine = false;
    private boolean mHighQ = false;


    private PowerManager.WakeLock mWakeLock;

    /**
     * error notification id
     */
    private static final int FAIL_TO_RECORD = 2;

    /**
     * start foreground notification
     */
    private static final int START_FOREGROUND = 1;


    @Override
    public void onCreate() {
        super.onCreate();

        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();

        Log.d(TAG, "Service created");
        mRecordDir = AppAcct.getRecordingFolder(this);

        final SharedPreferences settings = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        mFromLine = settings.getBoolean(Pref.RECORD_FROM_LINE, false);
        Log.i(TAG, "Record from " + (mFromLine ? "LINE" : "MIC"));
        mHighQ = settings.getBoolean(Pref.HIGH_QUALITY, true);
        if (settings.getBoolean(Pref.FORCE_SAFE_CODEC, false)) {
            mHighQ = false;
        }
        Log.i(TAG, (mHighQ ? "AMR_WB" : "AMR_NB") + " is used");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mRecorder != null) {
            stopCurrentRecording();
            mRecorder.release();
            mRecorder = null;
        }

        mWakeLock.release();
        Log.d(TAG, "Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final SharedPreferences settings = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        final boolean useService = settings.getBoolean(Pref.RECORD_CALLS, true);
        if (!useService) {
            Log.i(TAG, "Service not activated.");
            stopSelf();
        } else {
            mDirection = intent.getStringExtra(EXTRA_DIRECTION);
            mNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);

            if (mDirection == null || mNumber == null) {
                Log.e(TAG, "Someone must be hacking this service! Byebye.");
                stopSelf();
            } else {
                Log.d(TAG, String.format("RecordService onStartCommand for call %s %s", mDirection, mNumber));

                if (mRecorder != null) {
                    // Currently I only record the 1st call in a conversation.
                    Log.i(TAG, "I'm already recording. New call will be recorded in the same file.");
                } else {
                    if (mRecordDir == null) {
                        showErrorNotification();
                        Log.e(TAG, "cannot access record directory.");
                        stopSelf();
                    } else {
                        mForceRecording = intent.getBooleanExtra(EXTRA_FORCE_RECORDING, false);
                        setForeground();
                        startNewRecording();

                        int recordingCount = settings.getInt(Pref.RECORDING_COUNT, 0);
                        recordingCount++;
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt(Pref.RECORDING_COUNT, recordingCount);
                        editor.apply();
                    }
                }
            }
        }
        // NOT_STICKY: the service should keep running as long as an ongoing call is in process
        // if killed, restarting it is not a priority.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopSelfAndDeleteFile() {
        if (mRecordDir != null && mRecording != null) {
            // Delete this file because it's invalid.
            final File f = new File(mRecordDir, mRecording);
            Log.w(TAG, "Delete invalid file" + f.getPath());
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
        stopSelf();
    }

    private void stopCurrentRecording() {
        try {
            mRecorder.stop();
            UploadService.notifyFileRecorded(getApplicationContext(), mContact, mRecording);
        } catch (final Exception ignored) {
        }
    }

    private void startNewRecording() {
        if (!mForceRecording) {
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                Log.i(TAG, "Recording request ignored because Telephony is not supported.");
                stopSelf();
                return;
            } else if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                Log.i(TAG, "Recording request ignored because no longer in a call.");
                stopSelf();
                return;
            }
        }
        stopCurrentRecording();

        if (mRecorder == null) {
            try {
                mRecorder = new MediaRecorder();
            } catch (Exception e) {
                Log.e(TAG, "new MediaRecorder() failed");
                showErrorNotification();
                stopSelf();
                return;
            }
        }

        mContact = getContactFromNumber(mNumber);

        mRecording = "auto-" + mDirection + "-"
                + mContact.replace("-", " ").replace(".", " ") // replace these, so that I can split into info with "-." easily.
                + "-" + System.currentTimeMillis()
                + "-no topic."
                + (mHighQ ? "awb" : "amr");

        mRecorder.setOnInfoListener(this);
        mRecorder.setOnErrorListener(this);
        try {
            mRecorder.setAudioSource(mFromLine ? MediaRecorder.AudioSource.VOICE_CALL : MediaRecorder.AudioSource.MIC);
            mRecorder.setAudioChannels(1);          // AMR is mono.
            mRecorder.setOutputFile(mRecordDir + mRecording);

            if (mHighQ) {
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
                mRecorder.setAudioSamplingRate(16000);       // The only valid value for AMR-WB
                mRecorder.setAudioEncodingBitRate(12650);    // highest supported by AMR-WB is 23850, but not all devices.
            } else {
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mRecorder.setAudioSamplingRate(8000);       // The only valid value for AMR
                mRecorder.setAudioEncodingBitRate(7950);    // highest supported by AMR_NB
            }

        } catch (Exception e) {
            showErrorNotification();
            Log.e(TAG, "Failed to setup recorder.");
            CallRecorderApplication.reportException(e);
            stopSelfAndDeleteFile();
            return;
        }

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "MediaRecorder.prepare() failed");
            stopSelfAndDeleteFile();
            return;
        }

        try {
            mRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "MediaRecorder.start() failed");
            showErrorNotification();
            stopSelfAndDeleteFile();
            return;
        }

        Log.w(TAG, "Started to record " + mRecording);
        purgeOldRecordings();
    }

    private String getContactFromNumber(final String phoneNumber) {
        String contact = phoneNumber;  // If not found in Contacts
        try {
            final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            final Cursor contactLookup = getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (contactLookup != null) {
                try {
                    if (contactLookup.getCount() > 0) {
                        contactLookup.moveToFirst();
                        contact = contactLookup.getString(0).replaceAll("[^\\u0000-\\uFFFF]", ""); // remove emoji!
                    }
                } finally {
                    contactLookup.close();
                }
            }
        } catch (final Exception ignored) {
            // just use phone number instead.
        }
        if (contact == null) {
            contact = phoneNumber;
        }
        return contact;
    }

    private void purgeOldRecordings() {
        final List<RecordingEntry> records = AppAcct.getUnsavedRecordsFromDir(mRecordDir);
        final SharedPreferences settings = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        final int numToKeep = settings.getInt(Pref.MAX_UNSAVED_RECORDINGS, 10);
        Log.i(TAG, String.format("%d unsaved recordings to keep, %d found", numToKeep, records.size()));
        int purge = numToKeep;
        while (purge < records.size()) {
            final File f = new File(mRecordDir, records.get(purge).getFileName());
            if (f.delete()) {
                Log.i(TAG, records.get(purge) + " deleted");
            }
            purge++;
        }
    }

    private void setForeground() {
        final Notification notification = AppAcct.generateNotification(this,
                "Calls Recall",
                "Recording",
                "Calls Recall is recording"
        );
        startForeground(START_FOREGROUND, notification);
    }

    private void showErrorNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        String ticker = getString(R.string.failed_to_record);
        String title = getString(R.string.failed_to_record);
        String detail = getString(R.string.failed_to_record_detail);
        try {
            notificationManager.notify(FAIL_TO_RECORD, AppAcct.generateNotification(this, title, detail, ticker));
        } catch (Exception e) {
            CallRecorderApplication.reportException(e);
        }
    }

    public static boolean isDeviceSupportAmrWB(final String testFilePath) {
        boolean ok = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            ok = false;
            Log.i(TAG, "AMR_WB is not supported on this device, SDK too old.");
        } else {
            final File f = new File(testFilePath);
            if (f.exists()) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }

            MediaRecorder recorder = null;
            try {
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
                recorder.setAudioChannels(1);
                recorder.setOutputFile(testFilePath);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);

                recorder.prepare();
                recorder.start();
                Thread.sleep(99);
                recorder.stop();
            } catch (Exception e) {
                ok = false;
                Log.w(TAG, "AMR_WB is not supported on this device. MediaRecorder operation failed.");
            } finally {
                if (recorder != null) {
                    recorder.release();
                }
            }

            if (ok) {
                if (!f.exists() || f.length() == 0) {
                    ok = false;
                    Log.w(TAG, "AMR_WB is not supported on this device. Test file NG.");
                }

                if (f.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }

            if (ok) {
                Log.i(TAG, "AMR_WB is supported on this device.");
            }
        }

        return ok;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            Log.i(TAG, "Current recording's limit reached. Scheduling a new recording.");
            final Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startNewRecording();
                }
            });
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
            Log.w(TAG, "Fatal Error: Media Server Died");
        }
    }

    public static void testRecordingStart(Context context) {
        final Intent start = new Intent(context, RecordService.class);
        start.putExtra(RecordService.EXTRA_DIRECTION, "from");
        start.putExtra(RecordService.EXTRA_PHONE_NUMBER, "911");
        start.putExtra(RecordService.EXTRA_FORCE_RECORDING, true);
        context.startService(start);
    }

    public static void testRecordingStop(Context context) {
        final Intent stop = new Intent(context, RecordService.class);
        context.stopService(stop);
    }
}

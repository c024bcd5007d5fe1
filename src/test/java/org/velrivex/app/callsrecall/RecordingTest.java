/*
 * Robolectric tests of call recording, from the phone-state broadcast to the finished file. The
 * tests set the telephony call state and send the broadcasts PhoneCallReceiver listens to. They
 * then take the service start the app requested, run RecordService with that intent, and inspect
 * the recorder's output path, audio source, format and state through the DeviceRecorder shadow.
 * Ending a call sends the idle broadcast, checks the service stop and destroys the service, after
 * which upload requests and leftover files are checked. DeviceRecorder's two static fields are
 * shared across tests and reset before each one.
 */
package org.velrivex.app.callsrecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Config installs DeviceRecorder in place of Robolectric's recorder shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTest.DeviceRecorder.class)
public class RecordingTest {
    /**
     * A device's recorder: the output file appears on prepare and gets audio on stop, unless the
     * device makes no files (as Robolectric's own recorder).
     */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Static because each MediaRecorder gets its own shadow instance; sLast lets a test reach
         * the one prepared most recently, and null means none was prepared.
         */
        static DeviceRecorder sLast;
        /**
         * When false, prepare and stop only update the recorder's state, so no file appears at the
         * output path.
         */
        static boolean sMakesFiles;

        @Implementation
        @Override
        protected void prepare() {
            // Running the parent first keeps Robolectric's state tracking, which the tests read
            // through getState.
            super.prepare();
            sLast = this;
            if (!sMakesFiles) {
                return;
            }
            try {
                // An empty file at the output path is what a device leaves once recording has been
                // prepared.
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            if (!sMakesFiles) {
                return;
            }
            // Opened for append, so three bytes are added to the file made by prepare; the
            // test-recording test checks for a length of 3.
            try (FileOutputStream out = new FileOutputStream(getOutputPath(), true)) {
                out.write(new byte[] {1, 2, 3});
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Application mApp;
    private ShadowApplication mShadowApp;
    private SharedPreferences mPrefs;
    private String mFolder;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mShadowApp = shadowOf(mApp);
        mShadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        mPrefs = mApp.getSharedPreferences(mApp.getPackageName(), Context.MODE_PRIVATE);
        mFolder = AppAcct.getRecordingFolder(mApp);
        DeviceRecorder.sLast = null;
        DeviceRecorder.sMakesFiles = true;
    }

    private void phoneState(String state, String number) {
        // The call state is set as well because the service checks it when it starts. Idle maps to
        // CALL_STATE_IDLE, and every other state, ringing included, maps to off-hook.
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(
                TelephonyManager.EXTRA_STATE_IDLE.equals(state) ? TelephonyManager.CALL_STATE_IDLE
                        : TelephonyManager.CALL_STATE_OFFHOOK);
        final Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        mApp.sendBroadcast(intent);
        // Idling delivers the broadcast, so the receiver has run when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the host's part: runs the service that the app started. */
    private ServiceController<RecordService> runStartedService() {
        // The receiver only requests the service; Robolectric records that request, which is
        // replayed here with the same extras, start flags 0 and start id 1.
        final Intent started = mShadowApp.getNextStartedService();
        assertEquals(RecordService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1);
    }

    private void endCall(ServiceController<RecordService> service) {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(RecordService.class.getName(), mShadowApp.getNextStoppedService().getComponent().getClassName());
        // Destroying the service ends the recording: after it, the recorder is released and any
        // upload is started.
        service.destroy();
    }

    private String recordedName() {
        return new File(DeviceRecorder.sLast.getOutputPath()).getName();
    }

    @Test
    public void incomingCallIsRecordedAsWidebandFromMicAndHandedToUpload() {
        // The incoming number resolves to Ann Lee, so the file carries the contact's name, spaces
        // kept.
        FakeContacts.install().add("Ann Lee", "555123");
        // Uploading every unsaved call makes the end of the call start the upload service.
        mPrefs.edit().putString(Pref.UNSAVED_CALLS_TO_UPLOAD, Pref.CALLS_TO_UPLOAD_ALL).commit();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555123");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        final ServiceController<RecordService> service = runStartedService();

        assertTrue(recordedName(), recordedName().matches("auto-from-Ann Lee-\\d+-no topic\\.awb"));
        assertEquals(mFolder, new File(DeviceRecorder.sLast.getOutputPath()).getParent() + "/");
        // These are the defaults: microphone source and wideband AMR in an .awb file.
        assertEquals(MediaRecorder.AudioSource.MIC, DeviceRecorder.sLast.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_WB, DeviceRecorder.sLast.getOutputFormat());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, DeviceRecorder.sLast.getState());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The recording count goes from 0 to 1 with this recording.
        assertEquals(1, mPrefs.getInt(Pref.RECORDING_COUNT, 0));

        endCall(service);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.sLast.getState());
        final Intent upload = mShadowApp.getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(recordedName(), upload.getStringExtra("extra_file_path"));
    }

    @Test
    public void outgoingCallWithSafeCodecFromLineIsNamedByNumber() {
        // The safe-codec switch gives narrowband AMR in an .amr file; recording from the line
        // gives the voice-call source.
        mPrefs.edit().putBoolean(Pref.FORCE_SAFE_CODEC, true).putBoolean(Pref.RECORD_FROM_LINE, true).commit();

        final Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        outgoing.putExtra(Intent.EXTRA_PHONE_NUMBER, "0800123");
        // The outgoing-call broadcast supplies the direction "to" and the number; with no contacts
        // installed, the number names the file.
        broadcast(outgoing);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        final ServiceController<RecordService> service = runStartedService();

        assertTrue(recordedName(), recordedName().matches("auto-to-0800123-\\d+-no topic\\.amr"));
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, DeviceRecorder.sLast.getOutputFormat());
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, DeviceRecorder.sLast.getAudioSource());
        endCall(service);
        // "none" is the default: nothing is uploaded.
        assertNull(mShadowApp.getNextStartedService());
    }

    @Test
    public void nothingIsRecordedWhenOffAfterTheCallOrWithoutFolder() throws IOException {
        mPrefs.edit().putBoolean(Pref.RECORD_CALLS, false).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555123");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The service starts even with recording off, then stops itself without preparing a
        // recorder.
        ServiceController<RecordService> service = runStartedService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(DeviceRecorder.sLast);

        // The call ended before the service started.
        mPrefs.edit().putBoolean(Pref.RECORD_CALLS, true).commit();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Setting idle only after the off-hook broadcast lets the receiver start the service,
        // which then finds no call going on.
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        service = runStartedService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(DeviceRecorder.sLast);

        // The public folder can't be made where a file stands in its place.
        mPrefs.edit().putBoolean(Pref.RECORD_CALLS, true).putBoolean(Pref.KEEP_RECORDINGS_PRIVATE, false).commit();
        // The file takes the public folder's name, so getRecordingFolder returns null and the
        // service gives up.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "CallsRecall").createNewFile());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        service = runStartedService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(DeviceRecorder.sLast);
        // The failure is posted as notification 2, which the test reads back.
        final Notification failed = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertEquals("Failed to record", shadowOf(failed).getContentTitle());
    }

    @Test
    public void startingKeepsOnlyTheNewestUnsavedRecordings() throws IOException {
        // With a limit of 2, the three old unsaved files plus the new recording make four. The
        // newest two, the new one and B at 3000, stay; A and C are deleted; and the saved D stays
        // even though it is the oldest.
        mPrefs.edit().putInt(Pref.MAX_UNSAVED_RECORDINGS, 2).commit();
        for (String name : Arrays.asList("auto-from-A-1000-no topic.awb", "auto-from-B-3000-no topic.awb",
                "auto-to-C-2000-no topic.awb", "from-D-500-Kept.awb")) {
            assertTrue(new File(mFolder, name).createNewFile());
        }

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555123");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The cleanup happens when recording starts; the call is never ended here.
        runStartedService();

        final String[] left = new File(mFolder).list((dir, name) -> name.endsWith(".awb"));
        final String[] kept = {"auto-from-B-3000-no topic.awb", recordedName(), "from-D-500-Kept.awb"};
        Arrays.sort(left);
        Arrays.sort(kept);
        assertEquals(Arrays.asList(kept), Arrays.asList(left));
    }

    @Test
    public void testRecordingRecordsWithoutCallAndAmrWbSupportFollowsTheTestFile() {
        // Idle on purpose: the test recording must record even with no call going on.
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);
        RecordService.testRecordingStart(mApp);
        final ServiceController<RecordService> service = runStartedService();
        // A test recording is named as an incoming call from 911.
        assertTrue(recordedName(), recordedName().matches("auto-from-911-\\d+-no topic\\.awb"));
        RecordService.testRecordingStop(mApp);
        assertEquals(RecordService.class.getName(), mShadowApp.getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Three bytes show that stop ran on the recorder when the service was destroyed.
        assertEquals(3, new File(DeviceRecorder.sLast.getOutputPath()).length());

        final String testFile = mFolder + "amrwb-test.awb";
        // The support check records to the given path, succeeds when a file appears there, and
        // deletes the file afterwards.
        assertTrue(RecordService.isDeviceSupportAmrWB(testFile));
        assertFalse(new File(testFile).exists());
    }

    @Test
    public void amrWbIsUnsupportedWhenTheTestRecordingMakesNoFile() {
        DeviceRecorder.sMakesFiles = false;
        // When the recorder makes no file, wideband support is reported as missing.
        assertFalse(RecordService.isDeviceSupportAmrWB(mFolder + "amrwb-test.awb"));
    }
}

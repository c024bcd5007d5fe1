/*
 * Checks when a finished recording is queued for upload, and where the upload service puts files
 * on Dropbox and Google Drive. Every test starts with two files in the app's recording folder: an
 * unsaved one whose name starts with auto- and a saved one. Each holds its own name as content, so
 * a read-back shows which file landed where. The upload helper asks for an upload through
 * UploadService's static entry, builds the service from the queued intent and polls the main
 * looper until the service stops itself. Results are then read from remote folders under the app's
 * files directory and from the notification manager.
 */
package org.velrivex.app.callsrecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dropbox.sync.android.DbxAccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    private static final String UNSAVED = "auto-from-Ann-1000-no topic.awb";
    private static final String SAVED = "from-Bob-2000-Budget.amr";

    private Application mApp;
    private ShadowApplication mShadowApp;
    private SharedPreferences mPrefs;
    private String mFolder;

    @Before
    public void setUp() throws IOException {
        mApp = RuntimeEnvironment.getApplication();
        mShadowApp = shadowOf(mApp);
        mPrefs = mApp.getSharedPreferences(mApp.getPackageName(), Context.MODE_PRIVATE);
        mFolder = AppAcct.getRecordingFolder(mApp);
        for (String name : new String[] {UNSAVED, SAVED}) {
            try (FileOutputStream out = new FileOutputStream(mFolder + name)) {
                out.write(name.getBytes());
            }
        }
    }

    /** Asks for the upload as the app does, then does the host's part: runs the service until it stops. */
    private ServiceController<UploadService> upload(String fileName) throws InterruptedException {
        // uploadFile only queues the service start; getNextStartedService takes that intent so the
        // controller runs the very same request.
        UploadService.uploadFile(mApp, fileName);
        final ServiceController<UploadService> service =
                Robolectric.buildService(UploadService.class, mShadowApp.getNextStartedService()).create().startCommand(0, 1);
        // Polls for stopSelf for at most ten seconds, idling the main looper so posted work can
        // run and sleeping 10 ms between checks; passing the limit fails the test.
        final long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            assertTrue("upload did not end", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return service;
    }

    private String notificationTitle(int id) {
        final Notification n = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
        // Null when no notification with this id was posted, so tests assert success as the
        // absence of a failure notification.
        return n == null ? null : shadowOf(n).getContentTitle().toString();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private boolean uploadDecided(String contact) {
        UploadService.notifyFileRecorded(mApp, contact, UNSAVED);
        // getNextStartedService pops the queue, so each call sees only the start made by its own
        // notifyFileRecorded, if any.
        return mShadowApp.getNextStartedService() != null;
    }

    @Test
    public void uploadAfterRecordingFollowsTheUnsavedCallsSetting() {
        // With no unsaved-calls setting stored, nothing is uploaded.
        assertFalse(uploadDecided("Ann"));
        mPrefs.edit().putString(Pref.UNSAVED_CALLS_TO_UPLOAD, Pref.CALLS_TO_UPLOAD_ALL).commit();
        assertTrue(uploadDecided("Ann"));
        mPrefs.edit().putString(Pref.UNSAVED_CALLS_TO_UPLOAD, Pref.CALLS_TO_UPLOAD_SELECTED)
                .putString(Pref.CALLS_TO_UPLOAD_SELECTED_CONTACTS, "Anna\nBob\nPriya \uD83C\uDF38").commit();
        assertTrue(uploadDecided("Bob"));
        // A recording's contact has its emoji removed.
        assertTrue(uploadDecided("Priya "));
        // Names match only whole: Anna is listed and Ann is not, Bobby does not match Bob, and an
        // empty contact matches nothing.
        assertTrue(uploadDecided("Anna"));
        assertFalse(uploadDecided("Ann"));
        assertFalse(uploadDecided("Bobby"));
        assertFalse(uploadDecided(""));
    }

    @Test
    public void dropboxTakesUnsavedToTopAndSavedToSavedFolder() throws Exception {
        // Links a Dropbox account through the library's own start-link call, using a bare activity
        // and request code 1, before enabling upload.
        DbxAccountManager.getInstance(mApp, AppAcct.getDbxAppKey(), AppAcct.getDbxAppSecret())
                .startLink(Robolectric.buildActivity(Activity.class).get(), 1);
        mPrefs.edit().putBoolean(Pref.UPLOAD_TO_DROPBOX, true).commit();

        upload(UNSAVED);
        upload(SAVED);
        // Unsaved recordings go to the top of the Dropbox folder and saved ones under Saved, while
        // the local file stays in place.
        assertEquals(UNSAVED, read(new File(mApp.getFilesDir(), "dropbox/" + UNSAVED)));
        assertEquals(SAVED, read(new File(mApp.getFilesDir(), "dropbox/Saved/" + SAVED)));
        assertTrue(new File(mFolder, SAVED).exists());

        // Already there: counts as uploaded.
        upload(SAVED);
        // Notification id 10 carries Dropbox failures, so none after the repeat means an existing
        // remote file counts as done.
        assertNull(notificationTitle(10));

        // The recording is gone: the write fails and leaves nothing behind.
        upload("auto-to-Carl-3000-no topic.amr");
        assertFalse(new File(mApp.getFilesDir(), "dropbox/auto-to-Carl-3000-no topic.amr").exists());
        assertEquals("Upload to Dropbox failed", notificationTitle(10));
    }

    @Test
    public void googleDriveTakesUnsavedToAppFolderAndSavedToSavedFolder() throws Exception {
        final PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Play services must appear installed for the Drive upload to connect;
        // failedGoogleDriveConnectionNotifies leaves it out.
        shadowOf(mApp.getPackageManager()).installPackage(gms);
        mPrefs.edit().putBoolean(Pref.UPLOAD_TO_GOOGLE_DRIVE, true).putString(Pref.GMS_ACCOUNT_NAME, "me@example.com").commit();

        upload(UNSAVED);
        upload(SAVED);
        // Again: the Saved folder is found, not made twice.
        upload(SAVED);
        // Drive files land in a folder named after the stored account: unsaved ones at its top,
        // saved ones in Saved.
        final File drive = new File(mApp.getFilesDir(), "gdrive/me@example.com");
        assertEquals(UNSAVED, read(new File(drive, UNSAVED)));
        assertEquals(SAVED, read(new File(drive, "Saved/" + SAVED)));
        // Notification id 20 carries Drive failures.
        assertNull(notificationTitle(20));
    }

    @Test
    public void failedGoogleDriveConnectionNotifies() throws Exception {
        mPrefs.edit().putBoolean(Pref.UPLOAD_TO_GOOGLE_DRIVE, true).putString(Pref.GMS_ACCOUNT_NAME, "me@example.com").commit();
        upload(UNSAVED);
        assertEquals("Upload to Google Drive failed", notificationTitle(20));
        // No gdrive folder at all shows that nothing was written before the failure.
        assertFalse(new File(mApp.getFilesDir(), "gdrive").exists());
    }

    @Test
    public void requestWithoutFileNameOnlyStops() {
        mPrefs.edit().putBoolean(Pref.UPLOAD_TO_DROPBOX, true).commit();
        final ServiceController<UploadService> service =
                Robolectric.buildService(UploadService.class, new Intent(mApp, UploadService.class)).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notificationTitle(10));
    }
}

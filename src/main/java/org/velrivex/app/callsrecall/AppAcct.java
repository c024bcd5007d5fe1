/*
 * Shared static helpers for recording storage and app services. The recording folder is chosen
 * from a boolean in the preference file named after the package: either the app's private files
 * folder or a CallsRecall folder on external storage. The listing helpers read that folder and
 * split its recordings into saved and unsaved by parsing each name with RecordingEntry. Other
 * helpers check whether both the free and pro packages are installed, build a notification whose
 * tap opens CallRecorderActivity, and find or make a Saved folder at the root of the app's Drive
 * files.
 */
package org.velrivex.app.callsrecall;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.velrivex.callrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where the app keeps its recordings and accounts, shared by its screens and services.
 */
public final class AppAcct {
    private static final String TAG = "AppAcct";
    private static final String FREE_PKG_NAME = "com.velrivex.callrecorder";
    private static final String PRO_PKG_NAME = "com.velrivex.callrecorderpro";
    private static final String PUBLIC_FOLDER = "CallsRecall";
    private static final String SAVED_FOLDER = "Saved";

    // No real Dropbox app key is known here; the Dropbox stand-in ignores both.
    private static final String DBX_APP_KEY = "callsrecall-app-key";
    private static final String DBX_APP_SECRET = "callsrecall-app-secret";

    private AppAcct() {
    }

    /**
     * The recording folder's path ending in "/", made when missing; null when it can't be.
     */
    public static String getRecordingFolder(Context context) {
        // The preference is read on every call, so a changed setting takes effect at the next
        // lookup; it is true when never set.
        final boolean keepPrivate = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(Pref.KEEP_RECORDINGS_PRIVATE, true);
        final File dir = keepPrivate ? context.getFilesDir()
                : new File(Environment.getExternalStorageDirectory(), PUBLIC_FOLDER);
        // A file standing where the folder should be makes isDirectory false and mkdirs fail, so
        // null is returned and every caller must handle that case.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            Log.w(TAG, "No recording folder");
            return null;
        }
        // The trailing slash lets callers append a file name directly, as in folder + name.
        return dir.getAbsolutePath() + "/";
    }

    public static List<RecordingEntry> getSavedRecordsFromDir(String dir) {
        return getRecordsFromDir(dir, false);
    }

    public static List<RecordingEntry> getUnsavedRecordsFromDir(String dir) {
        return getRecordsFromDir(dir, true);
    }

    /**
     * The recordings of the folder, newest first; names that don't parse are skipped.
     */
    private static List<RecordingEntry> getRecordsFromDir(String dir, boolean unsaved) {
        final List<RecordingEntry> records = new ArrayList<>();
        // list returns null when the path is not a readable folder, which yields an empty list
        // rather than an exception.
        final String[] names = new File(dir).list();
        if (names != null) {
            for (String name : names) {
                try {
                    // RecordingEntry throws IllegalArgumentException for a name it cannot parse,
                    // such as notes.txt; one bad name skips only that entry.
                    final RecordingEntry entry = new RecordingEntry(dir, name);
                    // Keeps only entries whose saved state matches the request, so each parsed
                    // file lands in exactly one of the two lists.
                    if (entry.isUnsaved() == unsaved) {
                        records.add(entry);
                    }
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "Not a recording: " + name);
                }
            }
        }
        // The order comes from RecordingEntry's natural ordering.
        Collections.sort(records);
        return records;
    }

    public static boolean isBothProAndFreeInstalled(Context context) {
        return isInstalled(context, FREE_PKG_NAME) && isInstalled(context, PRO_PKG_NAME);
    }

    /**
     * Asking for the package's info with no flags serves only as a presence check;
     * NameNotFoundException means the package is not installed.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getDbxAppKey() {
        return DBX_APP_KEY;
    }

    public static String getDbxAppSecret() {
        return DBX_APP_SECRET;
    }

    /**
     * A notification with the app's icon and the given texts; a tap opens the recordings.
     */
    public static Notification generateNotification(Context context, String title, String detail, String ticker) {
        final Intent intent = new Intent(context, CallRecorderActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here shares one
        // PendingIntent, updated in place rather than adding a new one.
        final PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(detail)
                .setTicker(ticker)
                .setContentIntent(pending)
                .build();
    }

    /**
     * The app's Drive folder: the root, since the app sees only its own files.
     */
    public static DriveFolder getGoogleDriveFolder(GoogleApiClient client) {
        return Drive.DriveApi.getRootFolder(client);
    }

    /**
     * The "Saved" folder of the app's Drive folder, found or made; null on failure.
     */
    public static DriveFolder getGoogleDriveFolderForSavedRecordings(GoogleApiClient client) {
        final DriveFolder root = getGoogleDriveFolder(client);
        // await blocks until the listing finishes, so this method must run off the main thread.
        final DriveApi.MetadataBufferResult children = root.listChildren(client).await();
        if (!children.getStatus().isSuccess()) {
            return null;
        }
        final MetadataBuffer buffer = children.getMetadataBuffer();
        try {
            for (Metadata metadata : buffer) {
                // Files titled Saved are skipped; when several folders share the title, the first
                // one listed is used.
                if (metadata.isFolder() && SAVED_FOLDER.equals(metadata.getTitle())) {
                    return metadata.getDriveId().asDriveFolder();
                }
            }
        } finally {
            // The release sits in finally so the buffer is freed even when the loop returns early
            // with a match.
            buffer.release();
        }
        // Reached only when the listing had no Saved folder; this call blocks as well.
        final DriveFolder.DriveFolderResult made = root.createFolder(client,
                new MetadataChangeSet.Builder().setTitle(SAVED_FOLDER).build()).await();
        return made.getStatus().isSuccess() ? made.getDriveFolder() : null;
    }
}

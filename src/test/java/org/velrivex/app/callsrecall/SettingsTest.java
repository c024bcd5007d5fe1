/*
 * Drives the settings screen through Robolectric the way a user would, then checks both what it
 * shows and what it writes to the app's shared preferences. Each test opens one of two screens:
 * the restricted one, reached from the launcher's settings menu, or the full one, started
 * directly. It then clicks views, picks dialog items or presses dialog buttons, and delivers
 * results to the activities the screen started for result. The helpers idle the main looper after
 * every action so that handlers and dialogs settle before the asserts read state. Tests install
 * packages to switch the store-dependent and Play-services-dependent rows on and off.
 */
package org.velrivex.app.callsrecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velrivex.callrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Application context shared by the screens and the assertions, so prefs written by one screen
     * are seen by the next screen opened in the same test.
     */
    private Context mContext;
    /**
     * Private preferences file named after the package; tests seed it before opening a screen and
     * read it after clicks to see what the screen stored.
     */
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mPrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // dropboxLinkTurnsUploadOnOrLeavesItOff sets this property to give the linked account a
        // name. Clearing it keeps that name out of later tests, since system properties outlive
        // the Robolectric application.
        System.clearProperty("dropbox.account");
    }

    /** The free app's settings, opened from the launcher's menu. */
    private SettingActivity openRestricted() {
        // setup() takes the launcher activity through create, start, resume and visible, so its
        // options menu exists before the click.
        final CallRecorderActivity main = Robolectric.buildActivity(CallRecorderActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The intent the menu item started is taken and the launcher's queue cleared; the
        // restricted screen is then built from that very intent, so it gets whatever extras the
        // menu put in it.
        final Intent intent = shadowOf(main).getNextStartedActivity();
        shadowOf(main).clearNextStartedActivities();
        return Robolectric.buildActivity(RestrictedSettingActivity.class, intent).setup().get();
    }

    /** The Pro's full set, started directly. */
    private SettingActivity openFull() {
        // Not reached through the launcher, so the full screen gets only the default intent
        // Robolectric builds.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private void install(String packageName) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Adding a PackageInfo to the shadow package manager is enough for lookups by name to find
        // it. Store and Play services checks happen when a screen is set up, so tests reopen after
        // installing; the Pro app is checked on click.
        shadowOf(mContext.getPackageManager()).installPackage(info);
    }

    private static void click(Activity activity, int id) {
        // performClick runs the listener synchronously; idling the main looper afterwards runs
        // anything it posted, such as showing a dialog, before the test looks.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(Activity activity, int id) {
        // Casts to CheckBox, so an id that names another kind of view throws instead of passing
        // silently.
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void chooseItem(int index) {
        // Clicks the list item at this zero-based index in the most recently shown alert dialog,
        // which the previous click must have opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressButton(int which) {
        // which is AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE, pressed on the latest alert
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the activity that the screen started for result, as the user would. */
    private static Intent answer(Activity activity, int requestCode, int resultCode, Intent data) {
        // Pops the oldest pending start-for-result, so each call consumes exactly one; if none is
        // pending, started is null and the next line throws.
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Delivers the result to the screen's onActivityResult as if the started activity had
        // finished; the started intent is returned so the test can check the extras the screen put
        // in it.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return started.intent;
    }

    @Test
    public void showsStoredSettingsAndEachToggleStoresItsKey() {
        // Record calls is seeded off and three toggles on; nothing else is stored, so the
        // remaining rows show their defaults.
        mPrefs.edit().putBoolean(Pref.RECORD_CALLS, false).putBoolean(Pref.FORCE_SAFE_CODEC, true)
                .putBoolean(Pref.SORT_BY_CONTACT, true).putBoolean(Pref.UPLOAD_SAVED_CALLS, true).commit();
        final SettingActivity activity = openRestricted();
        assertFalse(checked(activity, R.id.checkBoxRecordCalls));
        // With nothing stored, line recording is unchecked and the source description is the
        // microphone one.
        assertFalse(checked(activity, R.id.checkBoxRecordFromLine));
        assertEquals(mContext.getString(R.string.src_mic_desc), text(activity, R.id.textViewSrcDesc));
        // No stored limit, so the screen shows 10 unsaved recordings.
        assertEquals("10", text(activity, R.id.textViewUnsavedNum));
        assertTrue(checked(activity, R.id.checkBoxForceSafeCodec));
        // Private recordings is not seeded yet shows checked, so it defaults to on; while it is
        // on, the storage description carries /dev/null as its path.
        assertTrue(checked(activity, R.id.checkBoxKeepRecordingsPrivate));
        assertEquals(mContext.getString(R.string.private_recording_desc), text(activity, R.id.textViewKeepRecordingsPrivateDesc));
        assertEquals(String.format(mContext.getString(R.string.storage_desc), "/dev/null"), text(activity, R.id.textViewStorageDesc));
        assertTrue(checked(activity, R.id.checkBoxSortByContact));
        // With nothing stored, mobile data shows checked but disabled on the restricted screen.
        assertTrue(checked(activity, R.id.checkBoxMobileData));
        assertFalse(activity.findViewById(R.id.checkBoxMobileData).isEnabled());
        assertTrue(checked(activity, R.id.checkBoxUploadSavedCalls));
        // An unset unsaved-calls choice reads as the upload-no-call description.
        assertEquals(mContext.getString(R.string.upload_no_call_desc), text(activity, R.id.textViewUploadUnsavedCallsDesc));

        // Clicking each of these five flips its stored boolean against what the screen showed:
        // record calls goes from false to true, the other four from true to false.
        for (int id : new int[] {R.id.checkBoxRecordCalls, R.id.checkBoxForceSafeCodec, R.id.checkBoxKeepRecordingsPrivate,
                R.id.checkBoxSortByContact, R.id.checkBoxUploadSavedCalls}) {
            click(activity, id);
        }
        assertTrue(mPrefs.getBoolean(Pref.RECORD_CALLS, false));
        assertFalse(mPrefs.getBoolean(Pref.FORCE_SAFE_CODEC, true));
        assertFalse(mPrefs.getBoolean(Pref.KEEP_RECORDINGS_PRIVATE, true));
        assertFalse(mPrefs.getBoolean(Pref.SORT_BY_CONTACT, true));
        assertFalse(mPrefs.getBoolean(Pref.UPLOAD_SAVED_CALLS, true));
        // Turning privacy off updates both descriptions: storage now names AppAcct's recording
        // folder instead of /dev/null.
        assertEquals(mContext.getString(R.string.public_recording_desc), text(activity, R.id.textViewKeepRecordingsPrivateDesc));
        assertEquals(String.format(mContext.getString(R.string.storage_desc), AppAcct.getRecordingFolder(mContext)),
                text(activity, R.id.textViewStorageDesc));
    }

    @Test
    public void recordFromLineAsksFirst() {
        final SettingActivity activity = openRestricted();
        // Turning line recording on does not store it at once; a confirm dialog comes first and
        // the positive button stores true.
        click(activity, R.id.checkBoxRecordFromLine);
        pressButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(mPrefs.getBoolean(Pref.RECORD_FROM_LINE, false));
        assertEquals(mContext.getString(R.string.src_line_desc), text(activity, R.id.textViewSrcDesc));

        // Turning it off stores false straight away, with no dialog.
        click(activity, R.id.checkBoxRecordFromLine);
        assertFalse(mPrefs.getBoolean(Pref.RECORD_FROM_LINE, true));
        click(activity, R.id.checkBoxRecordFromLine);
        // The negative button reverts the check box as well as leaving the pref false.
        pressButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(checked(activity, R.id.checkBoxRecordFromLine));
        assertFalse(mPrefs.getBoolean(Pref.RECORD_FROM_LINE, true));
    }

    @Test
    public void maxUnsavedRecordingsIsChosenInFullSetOnly() {
        // On the full screen, item 2 of the limit dialog maps to 50, stored as an int and shown as
        // text.
        SettingActivity activity = openFull();
        click(activity, R.id.textViewSetUnsavedNum);
        chooseItem(2);
        assertEquals(50, mPrefs.getInt(Pref.MAX_UNSAVED_RECORDINGS, 0));
        assertEquals("50", text(activity, R.id.textViewUnsavedNum));

        // Same prefs file, so the restricted screen still sees 50. Its click only shows a Pro-only
        // toast and opens no dialog, leaving the 50 untouched.
        activity = openRestricted();
        click(activity, R.id.textViewSetUnsavedNum);
        assertEquals(mContext.getString(R.string.pro_feature_only), ShadowToast.getTextOfLatestToast());
        assertEquals(50, mPrefs.getInt(Pref.MAX_UNSAVED_RECORDINGS, 0));
    }

    private static Intent picked(String... names) {
        // Builds the picker's result: the names go under EXTRA_SELECTION as an ArrayList, the type
        // getStringArrayListExtra reads back; calling it with no names gives an empty list.
        return new Intent().putStringArrayListExtra(ContactsPickerActivity.EXTRA_SELECTION, new ArrayList<>(Arrays.asList(names)));
    }

    @Test
    public void uploadUnsavedCallsStoresNoneAllOrPickedContacts() {
        final SettingActivity activity = openFull();
        click(activity, R.id.textViewUploadUnsavedCalls);
        // Dialog item 1 is all calls.
        chooseItem(1);
        assertEquals(Pref.CALLS_TO_UPLOAD_ALL, mPrefs.getString(Pref.UNSAVED_CALLS_TO_UPLOAD, null));
        assertEquals(mContext.getString(R.string.upload_all_calls_desc), text(activity, R.id.textViewUploadUnsavedCallsDesc));

        // Seeds an earlier selection to check that the picker is opened with it preselected.
        mPrefs.edit().putString(Pref.CALLS_TO_UPLOAD_SELECTED_CONTACTS, "Zed").commit();
        click(activity, R.id.textViewUploadUnsavedCalls);
        chooseItem(0);
        // Item 0 opens the contacts picker for result; the intent returned is the one the screen
        // sent.
        Intent picker = answer(activity, SettingActivity.REQ_CONTACTS_PICKER, Activity.RESULT_OK, picked("Ann", "Bob"));
        assertEquals(ContactsPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(Arrays.asList("Zed"), picker.getStringArrayListExtra(ContactsPickerActivity.EXTRA_SELECTION));
        // With a default of true this passes if the extra is true or absent; the full screen
        // allows picking several contacts.
        assertTrue(picker.getBooleanExtra(ContactsPickerActivity.EXTRA_MULTIPLE_CHOICE, true));
        assertEquals(Pref.CALLS_TO_UPLOAD_SELECTED, mPrefs.getString(Pref.UNSAVED_CALLS_TO_UPLOAD, null));
        // Picked names are stored joined by newlines in pick order, while the description joins
        // them with "; ".
        assertEquals("Ann\nBob", mPrefs.getString(Pref.CALLS_TO_UPLOAD_SELECTED_CONTACTS, null));
        assertEquals(String.format(mContext.getString(R.string.upload_selected_calls_desc), "Ann; Bob"),
                text(activity, R.id.textViewUploadUnsavedCallsDesc));

        click(activity, R.id.textViewUploadUnsavedCalls);
        chooseItem(0);
        // Picking nobody stores the none choice rather than an empty selection.
        answer(activity, SettingActivity.REQ_CONTACTS_PICKER, Activity.RESULT_OK, picked());
        assertEquals(Pref.CALLS_TO_UPLOAD_NONE, mPrefs.getString(Pref.UNSAVED_CALLS_TO_UPLOAD, null));

        // Seeds all, so the next step shows that item 2 moves the choice to none.
        mPrefs.edit().putString(Pref.UNSAVED_CALLS_TO_UPLOAD, Pref.CALLS_TO_UPLOAD_ALL).commit();
        click(activity, R.id.textViewUploadUnsavedCalls);
        chooseItem(2);
        assertEquals(Pref.CALLS_TO_UPLOAD_NONE, mPrefs.getString(Pref.UNSAVED_CALLS_TO_UPLOAD, null));
    }

    @Test
    public void restrictedUploadUnsavedCallsOffersOneContactOnly() {
        final SettingActivity activity = openRestricted();
        click(activity, R.id.textViewUploadUnsavedCalls);
        // On the restricted screen, item 1 (all calls) is Pro-only: a toast appears and nothing is
        // stored, so the key stays absent.
        chooseItem(1);
        assertEquals(mContext.getString(R.string.pro_feature_only), ShadowToast.getTextOfLatestToast());
        assertNull(mPrefs.getString(Pref.UNSAVED_CALLS_TO_UPLOAD, null));

        click(activity, R.id.textViewUploadUnsavedCalls);
        chooseItem(0);
        // The restricted picker is single-choice with a header text; the one name that comes back
        // is stored as is.
        final Intent picker = answer(activity, SettingActivity.REQ_CONTACTS_PICKER, Activity.RESULT_OK, picked("Ann"));
        // Because the default here is true, this proves the extra is present and set to false.
        assertFalse(picker.getBooleanExtra(ContactsPickerActivity.EXTRA_MULTIPLE_CHOICE, true));
        assertEquals(mContext.getString(R.string.restricted_contacts_picker),
                picker.getStringExtra(ContactsPickerActivity.EXTRA_HEADER_TEXT));
        assertEquals("Ann", mPrefs.getString(Pref.CALLS_TO_UPLOAD_SELECTED_CONTACTS, null));
    }

    @Test
    public void dropboxLinkTurnsUploadOnOrLeavesItOff() {
        SettingActivity activity = openRestricted();
        // With no account linked, checking the box starts the Dropbox link flow for result;
        // cancelling it leaves upload off and the box unchecked.
        click(activity, R.id.checkBoxUploadToDropbox);
        answer(activity, SettingActivity.REQ_DBX_START_LINK, Activity.RESULT_CANCELED, null);
        assertFalse(mPrefs.getBoolean(Pref.UPLOAD_TO_DROPBOX, false));
        assertFalse(checked(activity, R.id.checkBoxUploadToDropbox));

        // Linked already (by the cancelled try): the user keeps that account.
        click(activity, R.id.checkBoxUploadToDropbox);
        // This time a dialog appears, and positive keeps the linked account and turns upload on;
        // the description is the generic one because no account name is known.
        pressButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(mPrefs.getBoolean(Pref.UPLOAD_TO_DROPBOX, false));
        assertEquals(mContext.getString(R.string.upload_to_dropbox_desc), text(activity, R.id.textViewUploadToDropboxDesc));

        // Off, then on again linking another account, whose name is known.
        click(activity, R.id.checkBoxUploadToDropbox);
        // Unchecking turns upload off at once, without a dialog.
        assertFalse(mPrefs.getBoolean(Pref.UPLOAD_TO_DROPBOX, true));
        // Gives the account linked next a name, which the description then shows; tearDown clears
        // it.
        System.setProperty("dropbox.account", "Ann's Dropbox");
        click(activity, R.id.checkBoxUploadToDropbox);
        // Negative means linking another account, so the link flow starts again, and an OK result
        // turns upload on and checks the box.
        pressButton(AlertDialog.BUTTON_NEGATIVE);
        answer(activity, SettingActivity.REQ_DBX_START_LINK, Activity.RESULT_OK, null);
        assertTrue(mPrefs.getBoolean(Pref.UPLOAD_TO_DROPBOX, false));
        assertTrue(checked(activity, R.id.checkBoxUploadToDropbox));
        assertEquals(String.format(mContext.getString(R.string.account_linked_desc), "Ann's Dropbox"),
                text(activity, R.id.textViewUploadToDropboxDesc));

        // With the Pro package installed as well, the next click only shows a toast saying both
        // apps are present.
        install("com.velrivex.callrecorderpro");
        click(activity, R.id.checkBoxUploadToDropbox);
        assertEquals(mContext.getString(R.string.info_both_pro_and_free_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleDriveConnectsThePickedAccountOrShowsWhyNot() {
        SettingActivity activity = openRestricted();
        // Without the Play services package, the Drive box is disabled and its description
        // explains why; clicking that description opens no dialog.
        assertFalse(activity.findViewById(R.id.checkBoxUploadToGoogleDrive).isEnabled());
        assertEquals(mContext.getString(R.string.google_play_service_missing_desc),
                text(activity, R.id.textViewUploadToGoogleDriveDesc));
        click(activity, R.id.textViewUploadToGoogleDriveDesc);
        assertNull(ShadowDialog.getLatestDialog());

        // After installing, a freshly opened screen enables the box, and checking it starts the
        // account picker for result.
        install("com.google.android.gms");
        activity = openRestricted();
        click(activity, R.id.checkBoxUploadToGoogleDrive);
        answer(activity, SettingActivity.REQ_GMS_PICK_ACCOUNT, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        // The account name from the picker result is stored, and the description shows it.
        assertTrue(mPrefs.getBoolean(Pref.UPLOAD_TO_GOOGLE_DRIVE, false));
        assertEquals("me@example.com", mPrefs.getString(Pref.GMS_ACCOUNT_NAME, null));
        assertEquals(String.format(mContext.getString(R.string.account_linked_desc), "me@example.com"),
                text(activity, R.id.textViewUploadToGoogleDriveDesc));

        // No account name: the sign-in is its resolution.
        click(activity, R.id.checkBoxUploadToGoogleDrive);
        // The first click turns upload off, the second starts the account picker again.
        click(activity, R.id.checkBoxUploadToGoogleDrive);
        answer(activity, SettingActivity.REQ_GMS_PICK_ACCOUNT, Activity.RESULT_OK, new Intent());
        // The resolution is the next start-for-result, and upload stays off until it succeeds.
        assertEquals(SettingActivity.REQ_GMS_RESOLVE_CONNECTION, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertFalse(mPrefs.getBoolean(Pref.UPLOAD_TO_GOOGLE_DRIVE, true));

        // Play services gone before the connection answers: no resolution, the error dialog.
        click(activity, R.id.checkBoxUploadToGoogleDrive);
        shadowOf(mContext.getPackageManager()).removePackage("com.google.android.gms");
        answer(activity, SettingActivity.REQ_GMS_PICK_ACCOUNT, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        // The error shows as an alert dialog, no resolution activity is queued, and upload stays
        // off.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(mPrefs.getBoolean(Pref.UPLOAD_TO_GOOGLE_DRIVE, true));
    }

    @Test
    public void licenceInfoShowsTheText() {
        install("com.google.android.gms");
        final SettingActivity activity = openRestricted();
        click(activity, R.id.textViewUploadToGoogleDriveDesc);
        // With Play services installed, clicking the Drive description opens an alert dialog
        // holding the licence text; the check looks only for a fixed fragment of it.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("stand-in"));
    }

    @Test
    public void buyRowsShowForInstalledStoresAndOpenTheProPage() {
        SettingActivity activity = openRestricted();
        // With no store package installed, neither buy row shows.
        assertEquals(View.GONE, activity.findViewById(R.id.textViewBuyFromGooglePlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageViewBuyFromSamsungApps).getVisibility());

        // Each install is followed by a fresh screen because row visibility is decided when the
        // screen is set up.
        install("com.android.vending");
        activity = openRestricted();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewBuyFromGooglePlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewBuyFromSamsungApps).getVisibility());
        click(activity, R.id.textViewBuyFromGooglePlay);
        // The Play row opens a market: URI carrying the Pro package id.
        assertEquals(Uri.parse("market://details?id=com.velrivex.callrecorderpro"),
                shadowOf(activity).getNextStartedActivity().getData());

        install("com.sec.android.app.samsungapps");
        activity = openRestricted();
        // With both stores installed, the separator before the Samsung row shows too, and that row
        // opens a samsungapps: URI for the same id.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewSepBuyFromSamsungApps).getVisibility());
        click(activity, R.id.textViewBuyFromSamsungApps);
        assertEquals(Uri.parse("samsungapps://ProductDetail/com.velrivex.callrecorderpro"),
                shadowOf(activity).getNextStartedActivity().getData());
    }
}

/*
 * Robolectric tests of the main recordings screen shown by CallRecorderActivity. Each test creates
 * empty files in the recording folder, named by the pattern of an optional auto- prefix for
 * unsaved recordings, then direction, contact, timestamp and topic. It then sets preferences and
 * launches the activity. The tests check the grouped list, the info text, playback through
 * Robolectric's media player, and the context-menu actions that rename, delete, share or call
 * back.
 */
package org.velrivex.app.callsrecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.velrivex.callrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Context mContext;
    private SharedPreferences mPrefs;
    private String mFolder;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mPrefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        // With no preference set, this is the private files folder, ending in a slash.
        mFolder = AppAcct.getRecordingFolder(mContext);
    }

    private void touch(String name) throws IOException {
        // Asserting on createNewFile makes a reused name fail the test instead of passing
        // silently.
        assertTrue(new File(mFolder, name).createNewFile());
    }

    private CallRecorderActivity launch() {
        // setup takes the activity through create, start and resume, so the list and info text are
        // filled in when it returns.
        return Robolectric.buildActivity(CallRecorderActivity.class).setup().get();
    }

    private static String text(CallRecorderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Building the child view with no recycled view reads the adapter directly, independent of
     * what the list has laid out; the result is contact|topic.
     */
    private static String row(CallRecorderActivity activity, int group, int child) {
        final ExpandableListAdapter adapter = activity.getExpandableListAdapter();
        final View view = adapter.getChildView(group, child, false, null, activity.getExpandableListView());
        return ((TextView) view.findViewById(R.id.textViewRecordItemContact)).getText() + "|"
                + ((TextView) view.findViewById(R.id.textViewRecordItemTopic)).getText();
    }

    @Test
    public void listsUnsavedThenSavedNewestFirst() throws IOException {
        // Bob's timestamp 2000 beats Ann's 1000, so Bob comes first in the unsaved group;
        // notes.txt is not a recording.
        touch("auto-from-Ann-1000-no topic.awb");
        touch("auto-to-Bob-2000-no topic.amr");
        touch("from-Carl-1500-Meeting.amr");
        touch("notes.txt");
        // A '-' in a topic, or a topic missing, leaves a name that is not a recording's.
        touch("to-Dan-1200-my-notes.amr");
        touch("auto-from-Eve-1300.amr");

        final CallRecorderActivity activity = launch();
        final ExpandableListAdapter adapter = activity.getExpandableListAdapter();
        // Group titles carry the count and switch between singular and plural.
        assertEquals("2 unsaved recordings", adapter.getGroup(0));
        assertEquals("1 saved recording", adapter.getGroup(1));
        assertEquals("Bob|not saved", row(activity, 0, 0));
        assertEquals("Ann|not saved", row(activity, 0, 1));
        assertEquals("Carl|Meeting", row(activity, 1, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.textViewNoRecording).getVisibility());
        // With default settings and only one package installed, the info line points to the
        // settings and FAQ.
        assertEquals(mContext.getString(R.string.info_check_setting_and_faq), text(activity, R.id.textViewInfo));
    }

    @Test
    public void emptyFolderShowsNoRecordingAndInfoFollowsSettings() {
        // commit writes synchronously, so the activity launched next already sees the change.
        mPrefs.edit().putBoolean(Pref.RECORD_CALLS, false).commit();
        CallRecorderActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoRecording).getVisibility());
        assertEquals(View.GONE, activity.getExpandableListView().getVisibility());
        assertEquals(mContext.getString(R.string.info_recording_not_enabled), text(activity, R.id.textViewInfo));

        final PackageInfo pro = new PackageInfo();
        pro.packageName = "com.velrivex.callrecorderpro";
        // Recording is still off here, yet the info names the double install, so that message
        // takes precedence over the recording-off one.
        shadowOf(mContext.getPackageManager()).installPackage(pro);
        activity = launch();
        assertEquals(mContext.getString(R.string.info_both_pro_and_free_installed), text(activity, R.id.textViewInfo));
    }

    @Test
    public void sortByContactOrdersEachGroupByName() throws IOException {
        touch("auto-from-Zoe-3000-no topic.awb");
        touch("auto-from-Amy-1000-no topic.awb");
        mPrefs.edit().putBoolean(Pref.SORT_BY_CONTACT, true).commit();
        final CallRecorderActivity activity = launch();
        assertEquals("Amy|not saved", row(activity, 0, 0));
        assertEquals("Zoe|not saved", row(activity, 0, 1));
    }

    private static View rowView(CallRecorderActivity activity, String contact) {
        final ExpandableListView list = activity.getExpandableListView();
        // Idling lets the list lay out its rows before they are searched; only rows on screen can
        // be found.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView tv = list.getChildAt(i).findViewById(R.id.textViewRecordItemContact);
            if (tv != null && contact.equals(tv.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + contact);
    }

    /** Long-presses the contact's row and picks the item of the context menu that shows. */
    private void choose(CallRecorderActivity activity, String contact, int title) {
        final ExpandableListView list = activity.getExpandableListView();
        // The context menu appears as an AlertDialog, so its items are matched by their title
        // text.
        assertTrue(list.showContextMenuForChild(rowView(activity, contact)));
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (mContext.getString(title).equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + mContext.getString(title));
    }

    private void answerTopic(String topic) {
        // The latest dialog is the topic prompt, whose custom view is the EditText filled in
        // below.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(topic);
        // Clicking the positive button applies the topic; idling runs any work it posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> files() {
        // Only .awb names are listed, and they are sorted, so the comparison does not depend on
        // the order File.list returns.
        final String[] names = new File(mFolder).list((dir, name) -> name.endsWith(".awb"));
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void tappingRowPlaysItOrTellsItCantAndPhoneStatePauses() throws IOException {
        touch("auto-from-Ann-1000-no topic.awb");
        touch("auto-from-Bob-2000-no topic.awb");
        // Only Ann's file is registered, with a 5000 ms duration, so it can play while Bob's
        // unregistered file fails to load.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mFolder + "auto-from-Ann-1000-no topic.awb"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        final CallRecorderActivity activity = launch();
        final ExpandableListView list = activity.getExpandableListView();
        // As on a device, a player that was reset can't show or resume what it played before.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(activity, "mPlayer"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        final View ann = rowView(activity, "Ann");
        // A child click plays the recording and marks its row gray.
        assertTrue(list.performItemClick(ann, list.getPositionForView(ann), 0));
        assertTrue(activity.isPlaying());
        assertEquals(Color.GRAY, ((ColorDrawable) rowView(activity, "Ann").getBackground()).getColor());

        // A phone-state broadcast with no extras is enough to pause playback.
        mContext.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isPlaying());

        // Although set after launch, the setting is still seen when playback fails, adding the
        // second toast that suggests turning recording from the line off.
        mPrefs.edit().putBoolean(Pref.RECORD_FROM_LINE, true).commit();
        final View bob = rowView(activity, "Bob");
        list.performItemClick(bob, list.getPositionForView(bob), 0);
        // Exactly two toasts appear: the unsupported-media one and the line-recording hint.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(mContext.getString(R.string.media_unsupported)));
        assertTrue(ShadowToast.showedToast(mContext.getString(R.string.disable_record_from_line)));

        // The failed file left no row marked as playing: the first one plays again.
        assertEquals(Color.BLACK, ((ColorDrawable) rowView(activity, "Ann").getBackground()).getColor());
        final View annAgain = rowView(activity, "Ann");
        list.performItemClick(annAgain, list.getPositionForView(annAgain), 0);
        assertTrue(activity.isPlaying());
    }

    @Test
    public void saveChangeTopicUnsaveAndDeleteRenameTheFiles() throws IOException {
        touch("auto-from-Ann-1000-no topic.awb");
        touch("auto-to-Bob-2000-no topic.awb");
        mPrefs.edit().putBoolean(Pref.UPLOAD_SAVED_CALLS, true).commit();
        final CallRecorderActivity activity = launch();

        choose(activity, "Ann", R.string.save);
        // Saving drops the auto- prefix and replaces the dash in the topic with a space, since
        // dashes separate the fields of the name.
        answerTopic("Budget-talk");
        assertEquals(Arrays.asList("auto-to-Bob-2000-no topic.awb", "from-Ann-1000-Budget talk.awb"), files());
        // With uploads of saved calls on, saving starts the upload service with the bare file
        // name, not the full path.
        assertEquals("from-Ann-1000-Budget talk.awb",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("extra_file_path"));
        // The row moves to the saved group.
        assertEquals("Ann|Budget talk", row(activity, 1, 0));

        choose(activity, "Ann", R.string.change_topic);
        // An empty topic leaves the file name as it was.
        answerTopic("");
        assertEquals(Arrays.asList("auto-to-Bob-2000-no topic.awb", "from-Ann-1000-Budget talk.awb"), files());
        choose(activity, "Ann", R.string.change_topic);
        answerTopic("Plans");
        assertEquals(Arrays.asList("auto-to-Bob-2000-no topic.awb", "from-Ann-1000-Plans.awb"), files());
        // Changing the topic of a saved recording uploads nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        choose(activity, "Ann", R.string.unsave);
        // Unsaving restores the auto- prefix but keeps the topic Plans.
        assertEquals(Arrays.asList("auto-from-Ann-1000-Plans.awb", "auto-to-Bob-2000-no topic.awb"), files());

        choose(activity, "Bob", R.string.delete);
        assertEquals(Arrays.asList("auto-from-Ann-1000-Plans.awb"), files());
        // The group title reflects the delete at once.
        assertEquals("1 unsaved recording", activity.getExpandableListAdapter().getGroup(0));

        choose(activity, "Ann", R.string.save);
        answerTopic("no/such folder");
        // A topic containing a slash is refused with a toast.
        assertEquals(mContext.getString(R.string.invalid_topic), ShadowToast.getTextOfLatestToast());
        // The refused topic is not kept: the row is still unsaved and a good topic saves it.
        assertEquals("Ann|not saved", row(activity, 0, 0));
        choose(activity, "Ann", R.string.save);
        answerTopic("Plans");
        assertEquals(Arrays.asList("from-Ann-1000-Plans.awb"), files());
    }

    @Test
    public void savingDoesNotUploadWhenUploadSavedCallsIsOff() throws IOException {
        touch("auto-from-Ann-1000-no topic.awb");
        final CallRecorderActivity activity = launch();
        choose(activity, "Ann", R.string.save);
        answerTopic("Budget");
        // Upload of saved calls is off by default, so no service is started.
        assertEquals(Arrays.asList("from-Ann-1000-Budget.awb"), files());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void callBackOpensContactOrDialerOrTellsItFailed() throws IOException {
        // Ann has a number, Carl has none, and 0800123 matches no contact.
        FakeContacts.install().add("Ann", "555123").add("Carl", null);
        touch("auto-from-Ann-1000-no topic.awb");
        touch("auto-from-0800123-2000-no topic.awb");
        touch("auto-from-Carl-3000-no topic.awb");
        final CallRecorderActivity activity = launch();

        choose(activity, "Ann", R.string.call);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The contact name Ann is turned back into its number through the contacts provider before
        // the contact is shown or created.
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", started.getAction());
        assertEquals(Uri.fromParts("tel", "555123", null), started.getData());

        choose(activity, "0800123", R.string.call);
        started = shadowOf(activity).getNextStartedActivity();
        // A name that matches no contact is dialled as it stands.
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals(Uri.fromParts("tel", "0800123", null), started.getData());

        // Cleared so that an activity started earlier can't be mistaken for one started by Carl's
        // call.
        shadowOf(activity).clearNextStartedActivities();
        choose(activity, "Carl", R.string.call);
        // A contact without a phone number starts no activity and shows a failure toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(mContext.getString(R.string.call_failed), ShadowToast.getTextOfLatestToast());
    }

    private Uri sharedStream(String contact) {
        // Launches a fresh activity so the list includes files made since the last launch.
        final CallRecorderActivity activity = launch();
        choose(activity, contact, R.string.share_via);
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is wrapped in the chooser's EXTRA_INTENT.
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void shareSendsContentUriWhenPrivateElseFileUri() throws IOException {
        touch("auto-from-Ann-1000-no topic.awb");
        // Private recordings are shared as a content URI through a file provider, with the space
        // in the name encoded as %20.
        assertEquals(Uri.parse("content://com.velrivex.callrecorder.fileprovider/recordings/auto-from-Ann-1000-no%20topic.awb"),
                sharedStream("Ann"));

        mPrefs.edit().putBoolean(Pref.KEEP_RECORDINGS_PRIVATE, false).commit();
        // The folder is looked up again because the setting now points to external storage.
        mFolder = AppAcct.getRecordingFolder(mContext);
        touch("auto-from-Bob-2000-no topic.awb");
        assertEquals(Uri.fromFile(new File(mFolder, "auto-from-Bob-2000-no topic.awb")), sharedStream("Bob"));
    }

    @Test
    public void settingsMenuOpensRestrictedSettingsAndMissingPermissionsAreAsked() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final CallRecorderActivity activity = launch();
        // RECORD_AUDIO was granted beforehand, so only the other four permissions are requested,
        // in this order.
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(RestrictedSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

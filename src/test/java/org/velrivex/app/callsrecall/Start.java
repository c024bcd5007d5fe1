/*
 * Runs the app under Robolectric and prints its main screen as text. It seeds the recording folder
 * from a directory given on the command line and launches whatever activity the manifest marks as
 * launcher. It then prints the title, the info line, and either the empty message or every grouped
 * recording row.
 */
package org.velrivex.app.callsrecall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velrivex.callrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: does the host's part. It starts the launcher activity that the manifest names, after
 * copying the files of the folder named by the property "recordings" into the recording folder,
 * and prints what the screen shows. Run: mvn -q test -Dtest=Start -Drecordings=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final String recordings = System.getProperty("recordings");
        // An unset or empty property, or a path that listFiles cannot list (it returns null),
        // means nothing is copied.
        final File[] files = recordings == null || recordings.isEmpty() ? null : new File(recordings).listFiles();
        if (files != null) {
            for (File file : files) {
                // Each file keeps its name, and a recording with the same name in the folder is
                // overwritten.
                Files.copy(file.toPath(), new File(AppAcct.getRecordingFolder(context), file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }

        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        final Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println(activity.getTitle());
        System.out.println(((TextView) activity.findViewById(R.id.textViewInfo)).getText());
        final View noRecording = activity.findViewById(R.id.textViewNoRecording);
        // When the list is empty the screen shows this message instead, and printing stops there.
        if (noRecording.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) noRecording).getText());
            return;
        }
        final ExpandableListView list = activity.findViewById(android.R.id.list);
        final ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            System.out.println(adapter.getGroup(group));
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                // A null convertView makes the adapter build a fresh row each time; each row
                // prints indented as contact | time | topic.
                final View row = adapter.getChildView(group, child, false, null, list);
                System.out.println("  " + ((TextView) row.findViewById(R.id.textViewRecordItemContact)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.textViewRecordItemTime)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.textViewRecordItemTopic)).getText());
            }
        }
    }
}

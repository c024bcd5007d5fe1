package org.velrivex.app.callsrecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.velrivex.callrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Context mContext;
    private String mFolder;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mFolder = AppAcct.getRecordingFolder(mContext);
    }

    private void touch(String name) throws IOException {
        assertTrue(new File(mFolder, name).createNewFile());
    }

    private CallRecorderActivity launch() {
        return Robolectric.buildActivity(CallRecorderActivity.class).setup().get();
    }

    private static String text(CallRecorderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String row(CallRecorderActivity activity, int group, int child) {
        final ExpandableListAdapter adapter = activity.getExpandableListAdapter();
        final View view = adapter.getChildView(group, child, false, null, activity.getExpandableListView());
        return ((TextView) view.findViewById(R.id.textViewRecordItemContact)).getText() + "|"
                + ((TextView) view.findViewById(R.id.textViewRecordItemTopic)).getText();
    }

    @Test
    public void listsUnsavedThenSavedNewestFirst() throws IOException {
        touch("auto-from-Ann-1000-no topic.awb");
        touch("auto-to-Bob-2000-no topic.amr");
        touch("from-Carl-1500-Meeting.amr");
        touch("notes.txt");

        final CallRecorderActivity activity = launch();
        final ExpandableListAdapter adapter = activity.getExpandableListAdapter();
        assertEquals("2 unsaved recordings", adapter.getGroup(0));
        assertEquals("1 saved recording", adapter.getGroup(1));
        assertEquals("Bob|not saved", row(activity, 0, 0));
        assertEquals("Ann|not saved", row(activity, 0, 1));
        assertEquals("Carl|Meeting", row(activity, 1, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.textViewNoRecording).getVisibility());
        assertEquals(mContext.getString(R.string.info_check_setting_and_faq), text(activity, R.id.textViewInfo));
    }
}

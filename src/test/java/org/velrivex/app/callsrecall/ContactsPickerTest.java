/*
 * Robolectric tests of ContactsPickerActivity. Each test seeds FakeContacts and opens the picker
 * with extras for multiple or single choice, header text and a preselection. It then reads the
 * visible rows as checkbox-and-name strings, taps rows, and checks the selection in the result
 * intent set when the activity finishes.
 */
package org.velrivex.app.callsrecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velrivex.callrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsPickerTest {
    /**
     * setClass points a caller-built intent at the picker; setup runs the activity through create,
     * start and resume so the list is laid out.
     */
    private static ContactsPickerActivity open(Intent intent) {
        return Robolectric.buildActivity(ContactsPickerActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), ContactsPickerActivity.class)).setup().get();
    }

    private static ContactsPickerActivity open(boolean multiple, String... selected) {
        // Seeds five contacts, with Ann twice under different numbers and Bob with none. The
        // expected rows Ann, Cy, Zed therefore show that contacts without a phone are dropped, a
        // name appears once, and rows are sorted by name.
        FakeContacts.install().add("Zed", "1").add("Ann", "2").add("Ann", "3").add("Bob", null).add("Cy", "4");
        return open(new Intent().putExtra(ContactsPickerActivity.EXTRA_MULTIPLE_CHOICE, multiple)
                .putExtra(ContactsPickerActivity.EXTRA_HEADER_TEXT, multiple ? null : "One contact only")
                .putStringArrayListExtra(ContactsPickerActivity.EXTRA_SELECTION, new ArrayList<>(Arrays.asList(selected))));
    }

    /**
     * Reads only rows the list has laid out, each as "[x] name" or "[ ] name".
     */
    private static List<String> rows(ContactsPickerActivity activity) {
        final ListView list = activity.getListView();
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            rows.add((((CheckBox) row.findViewById(R.id.checkBoxContactListItem)).isChecked() ? "[x] " : "[ ] ")
                    + ((TextView) row.findViewById(R.id.textViewContactListItem)).getText());
        }
        return rows;
    }

    private static void tap(ContactsPickerActivity activity, int position) {
        final ListView list = activity.getListView();
        // The position doubles as the row id; idling the main looper runs any work the click
        // posted.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> result(ContactsPickerActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringArrayListExtra(ContactsPickerActivity.EXTRA_SELECTION);
    }

    @Test
    public void multipleChoiceListsNamesWithPhoneOnceSortedAndReturnsCheckedOnOk() {
        // Gone is preselected but is not a contact, so it is neither shown nor returned.
        final ContactsPickerActivity activity = open(true, "Zed", "Gone");
        assertEquals(View.GONE, activity.findViewById(R.id.textViewHeader).getVisibility());
        assertEquals(Arrays.asList("[ ] Ann", "[ ] Cy", "[x] Zed"), rows(activity));
        tap(activity, 0);
        assertEquals(Arrays.asList("[x] Ann", "[ ] Cy", "[x] Zed"), rows(activity));
        activity.onClickOk(null);
        assertEquals(Arrays.asList("Ann", "Zed"), result(activity));
    }

    @Test
    public void singleChoiceShowsHeaderKeepsOneAndBackReturnsIt() {
        final ContactsPickerActivity activity = open(false);
        final TextView header = activity.findViewById(R.id.textViewHeader);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("One contact only", header.getText().toString());
        // In single choice, tapping a second row clears the first: after rows 0 and 2 only Zed is
        // checked.
        tap(activity, 0);
        tap(activity, 2);
        assertEquals(Arrays.asList("[ ] Ann", "[ ] Cy", "[x] Zed"), rows(activity));
        activity.onBackPressed();
        assertEquals(Arrays.asList("Zed"), result(activity));
    }

    @Test
    public void failedQueryEndsWithoutResult() {
        // Dropping the contacts table makes the picker's query fail, so it finishes without
        // setting a result.
        FakeContacts.install().broken();
        final ContactsPickerActivity activity = open(new Intent());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }
}

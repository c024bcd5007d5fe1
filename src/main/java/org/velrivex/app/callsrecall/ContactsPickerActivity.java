/*
 * Lets the user pick contacts that have a phone number and returns their display names to the
 * caller. onCreate reads the optional header, the choice mode and any earlier selection from the
 * starting Intent. It then loads distinct display names into mContacts and checks the rows whose
 * names were passed in. The adapter uses each row's position as its id, so onClickOk can turn the
 * ListView's checked ids straight back into names. That list goes back under EXTRA_SELECTION with
 * RESULT_OK, whether the user taps OK or presses Back.
 */
package org.velrivex.app.callsrecall;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velrivex.callrecorder.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ContactsPickerActivity extends ListActivity {
    private final static String TAG = "ContactsPickerActivity";

    public final static String EXTRA_HEADER_TEXT = "extra_header_text";
    public final static String EXTRA_SELECTION = "extra_selection";
    public final static String EXTRA_MULTIPLE_CHOICE = "extra_multiple_choice";

    /**
     * Distinct display names in query order; a name's index here is both its list position and its
     * adapter id.
     */
    private final List<String> mContacts = new LinkedList<String>();
    /**
     * Names passed in by the caller; a name that is not in mContacts is dropped when the rows are
     * checked, so it is left out of the result.
     */
    private final List<String> mSelected = new LinkedList<String>();
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        setTitle(R.string.title_contacts_picker);
        setContentView(R.layout.activity_contacts_picker);

        mListView = getListView();
        // Multiple choice is the default when the caller does not set the extra.
        if (intent.getBooleanExtra(EXTRA_MULTIPLE_CHOICE, true)) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        {
            // The header view stays hidden unless the caller supplies text; when supplied it is
            // shown in red.
            final String header = intent.getStringExtra(EXTRA_HEADER_TEXT);
            if (header != null) {
                final TextView tv = (TextView) findViewById(R.id.textViewHeader);
                tv.setText(header);
                tv.setTextColor(Color.RED);
                tv.setVisibility(View.VISIBLE);
            }
        }

        mContacts.clear();
        try {
            // Only contacts with at least one phone number are read, sorted with locale-aware
            // collation so the list matches the user's alphabet order.
            final Cursor contacts = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "!=0",
                    null,
                    ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            if (contacts != null) {
                while (contacts.moveToNext()) {
                    final String contact = contacts.getString(0);
                    // Several contacts can share a display name; keeping one row per name keeps
                    // name-to-position lookups unique, since indexOf returns the first match.
                    if (!mContacts.contains(contact)) {
                        mContacts.add(contact);
                    }
                }
                contacts.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to query contacts.", e);
            CallRecorderApplication.reportException(e);
            finish();
            return;
        }

        // Select previously selected ones.
        mSelected.clear();
        if (intent.hasExtra(EXTRA_SELECTION)) {
            final ArrayList<String> prev = intent.getStringArrayListExtra(EXTRA_SELECTION);
            if (prev != null) {
                mSelected.addAll(prev);
            }
        }

        Log.d(TAG, "Found " + mContacts.size() + " contacts; " + mSelected.size() + " pre-selected.");


        // The adapter must be attached before setItemChecked, because checked state is kept per
        // position of the attached list.
        setListAdapter(mAdapter);

        for (final String prev : mSelected) {
            final int idx = mContacts.indexOf(prev);
            if (idx != -1) {
                mListView.setItemChecked(idx, true);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The ListView has already toggled the checked state by this point; the row's CheckBox is
        // only made to show it.
        final boolean state = l.isItemChecked(position);
        final CheckBox cb = (CheckBox) v.findViewById(R.id.checkBoxContactListItem);
        cb.setChecked(state);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back is treated like OK, so leaving the screen always returns the current selection.
        onClickOk(null);
    }

    public void onClickOk(View v) {
        final Intent data = new Intent();
        final ArrayList<String> contacts = new ArrayList<String>();
        // Valid because hasStableIds is true and getItemId returns the position, so each id
        // indexes mContacts directly; for example, checked ids 0 and 3 give the first and fourth
        // names.
        final long[] ids = mListView.getCheckedItemIds();
        Log.d(TAG, "Selected " + ids.length + " contacts");
        for (int i = 0; i < ids.length; i++) {
            final String contact = mContacts.get((int) ids[i]);
            contacts.add(contact);
            Log.d(TAG, "    --> " + contact);
        }
        data.putStringArrayListExtra(EXTRA_SELECTION, contacts);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Reads mContacts and mListView directly, so it shows the list as filled by onCreate.
     */
    private final BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return mContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused as they are, so both the name and the checkbox must be
                // reset for every position.
                convertView = View.inflate(ContactsPickerActivity.this, R.layout.contact_list_item, null);
            }

            {
                final TextView tv = (TextView) convertView.findViewById(R.id.textViewContactListItem);
                tv.setText(mContacts.get(position));
            }

            {
                final CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBoxContactListItem);
                // Checkbox state comes from the ListView rather than the view, because a recycled
                // row may still show another contact's state.
                cb.setChecked(mListView.isItemChecked(position));
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Required for getCheckedItemIds in onClickOk; the ids stay stable because mContacts
            // does not change after onCreate.
            return true;
        }
    };

}

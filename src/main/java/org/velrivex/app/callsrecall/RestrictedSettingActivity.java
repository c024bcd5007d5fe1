/*
 * Narrows SettingActivity's handlers. Setting the maximum number of unsaved recordings only shows
 * the pro_feature_only toast. The unsaved-calls upload dialog offers selected contacts, all or
 * none, but choosing all shows that same toast and saves nothing.
 */
package org.velrivex.app.callsrecall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.velrivex.callrecorder.R;

public class RestrictedSettingActivity extends SettingActivity {
    @Override
    public void onClickSetMaxUnsavedRecordings(View v) {
        Toast.makeText(this, getString(R.string.pro_feature_only), Toast.LENGTH_LONG).show();
    }


    @Override
    public void onClickUploadUnsavedCalls(View v) {
        // mPrefs comes from SettingActivity; a missing value counts as none.
        final String callsToUpload = mPrefs.getString(Pref.UNSAVED_CALLS_TO_UPLOAD, Pref.CALLS_TO_UPLOAD_NONE);
        // choices and items share indexes, so the dialog's item index picks the stored value
        // directly.
        final String[] choices = {Pref.CALLS_TO_UPLOAD_SELECTED, Pref.CALLS_TO_UPLOAD_ALL, Pref.CALLS_TO_UPLOAD_NONE};
        final CharSequence[] items = {
                getString(R.string.upload_choice_selected_contacts),
                getString(R.string.upload_choice_all),
                getString(R.string.upload_choice_none)
        };
        // Finds the stored value's index; for example, "all" gives 1.
        int initial = 0;
        while (initial < choices.length && !callsToUpload.equals(choices[initial])) {
            ++initial;
        }
        // An unknown stored value preselects the first choice, selected contacts.
        if (initial >= choices.length) {
            initial = 0;
        }
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.item_upload_unsaved_calls))
                .setSingleChoiceItems(items, initial, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (Pref.CALLS_TO_UPLOAD_SELECTED.equals(choices[item])) {
                            // Nothing is stored here; the contacts picker is started instead.
                            startContactsPickerActivity(true);
                        } else if (Pref.CALLS_TO_UPLOAD_ALL.equals(choices[item])) {
                            Toast.makeText(RestrictedSettingActivity.this, getString(R.string.pro_feature_only), Toast.LENGTH_LONG).show();
                        } else if (Pref.CALLS_TO_UPLOAD_NONE.equals(choices[item])) {
                            // Only the none choice is written here, and the summary is refreshed
                            // to show it.
                            final SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putString(Pref.UNSAVED_CALLS_TO_UPLOAD, Pref.CALLS_TO_UPLOAD_NONE);
                            editor.apply();
                            refreshUploadUnsavedCalls();
                        }
                        // The dialog closes after every choice, including the one that only shows
                        // a toast.
                        dialog.dismiss();
                    }
                });
        alert.show();
    }
}

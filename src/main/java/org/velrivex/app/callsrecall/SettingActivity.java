/*
 * Settings screen for a call recorder that keeps every option in one private SharedPreferences
 * file and draws checkboxes and descriptions from it. onResume calls refreshUI, which queues one
 * UI-thread runnable per setting, and each click handler writes its key and then re-runs the
 * matching refresh. Contact picking, Dropbox linking and Google account picking go through
 * startActivityForResult, and onActivityResult routes each result by its request code. Google
 * Drive access is checked by connecting a GoogleApiClient once, with a progress dialog shown until
 * a connection callback dismisses it. The Dropbox display name is stored either at once or later
 * through the DbxAccount listener.
 */
package org.velrivex.app.callsrecall;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountInfo;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileSystem;
import com.velrivex.callrecorder.R;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own Google API connection listener and Dropbox account listener, so the client built
 * in onActivityResult and the accounts registered in onCreate and switchUploadToDropbox call back
 * into this object.
 */
public class SettingActivity extends Activity
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		DbxAccount.Listener {
	private static final String TAG = "SettingActivity"; //$NON-NLS-1$

	/**
	 * Runs when the listened Dropbox account changes; the account info can be null at first, and
	 * this is where the display name is stored once it arrives. The stored "DbxAccountName" is
	 * what refreshUploadToDropbox shows as the linked account.
	 */
	@Override
	public void onAccountChange(DbxAccount dbxAccount) {
		if(dbxAccount.isLinked()) {
			DbxAccountInfo acctInfo = dbxAccount.getAccountInfo();
			if(acctInfo != null) {
				// Account info is available now.
				// Get the display name, and update the UI if needed.
				Log.i(TAG, "Update Dropbox account info from Listener."); //$NON-NLS-1$
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("DbxAccountName", acctInfo.displayName); //$NON-NLS-1$
				editor.apply();

				// Update the UI to show account display name.
				refreshUploadToDropbox();
			}

			// Don't keep the Dropbox cloud files cached locally:
			// always set the max cache size to be 0 bytes.
			try {
				// Repeated on every change while linked; if either Dropbox exception is thrown, it
				// is swallowed and the cache size is left as it was.
				DbxFileSystem dbxFs = DbxFileSystem.forAccount(dbxAccount);
				dbxFs.setMaxFileCacheSize(0);
			} catch (DbxException.Unauthorized e) {
			} catch (DbxException e) {
			}
		}
	}

	/**
	 * When the running app has this package name, both purchase sections are hidden; the market
	 * links below open this same package.
	 */
	private static final String PRO_PKG_NAME = "com.velrivex.callrecorderpro";

	/**
	 * Set once in onCreate; refreshUploadToDropbox disables the Dropbox option if this is null.
	 */
	private DbxAccountManager mDbxAcctMgr;
	/**
	 * The linked account this activity listens to; switchUploadToDropbox removes the listener from
	 * the old object before replacing it so the old one stops calling back.
	 */
	private DbxAccount mDbxAccount;

	/**
	 * Shared by every refresh and click handler and opened in onCreate, so nothing may read it
	 * before onCreate runs.
	 */
	protected SharedPreferences mPrefs;

	// Request code to link to a Dropbox account.
	protected static final int REQ_DBX_START_LINK = 110;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(getString(R.string.setting));
		setContentView(R.layout.activity_setting);

		// One private preferences file named after the package holds every key used on this
		// screen.
		mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(),
								AppAcct.getDbxAppKey(), AppAcct.getDbxAppSecret());
		// Only an account that is already linked gets a listener here; accounts linked later are
		// handled in switchUploadToDropbox.
		mDbxAccount = mDbxAcctMgr.getLinkedAccount();
		if(mDbxAccount != null) { // listen for changes of the linked account
			mDbxAccount.addListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume picks up values written while the picker, link or account
		// activities were in front.
		refreshUI();
	}

	/**
	 * Each request code (100, 101, 110, 120) is distinct so onActivityResult can tell which
	 * started activity returned.
	 */
	protected static final int REQ_CONTACTS_PICKER = 120;
	// Google Play Services:
	protected static final int REQ_GMS_PICK_ACCOUNT = 100;
	protected static final int REQ_GMS_RESOLVE_CONNECTION = 101;
	/**
	 * Set when an account is picked, and written to "GmsAccountName" only after onConnected calls
	 * switchUploadToGoogleDrive(true).
	 */
	private String mGmsAccountName;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Example: RESULT_OK with ["a", "b"] passes validation and stores mode "selected". A
		// cancel, null data or empty list stores mode "none" but leaves the old contact list in
		// place, so the picker offers it again next time.
		case REQ_CONTACTS_PICKER:
			// ContactPicker
			ArrayList<String> selection = null;
			// Data can be null when the picker returns without a result; selection then stays null
			// and the mode falls to "none".
			if(data != null)
				selection = data.getStringArrayListExtra("extra_selection"); //$NON-NLS-1$
			boolean selected = false;
			if(resultCode == Activity.RESULT_OK && selection != null && selection.size() > 0) {
				Log.i(TAG, "Selected "+selection.size()+" contacts"); //$NON-NLS-1$ //$NON-NLS-2$
				selected = validateContactsSelection(selection);
			}
			if(selected) {
				// Convert the contacts list to string
				StringBuilder pat = new StringBuilder();
				for(String c : selection) {
					pat.append(c).append("\n"); //$NON-NLS-1$
				}
				// Drops the separator after the last name, so ["a", "b"] is stored as "a\nb".
				// The selection is never empty here, because "selected" is only true when size() >
				// 0.
				pat.deleteCharAt(pat.length()-1);
				// Save it
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("UnsavedCallsToUpload", "selected");   //$NON-NLS-1$ //$NON-NLS-2$
				// Names are joined with "\n". startContactsPickerActivity splits on "\n" to
				// restore them, and refreshUploadUnsavedCalls shows them joined with "; ".
				editor.putString("CallsToUploadSelectedContacts", pat.toString()); //$NON-NLS-1$
				editor.apply();
			} else {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("UnsavedCallsToUpload", "none"); //$NON-NLS-1$ //$NON-NLS-2$
				editor.apply();
			}
			refreshUploadUnsavedCalls();
			break;
		// onClickUploadToDropbox cleared the flag before starting the link, so a failed or
		// cancelled link leaves Dropbox upload off; success re-reads the linked account in
		// switchUploadToDropbox.
		case REQ_DBX_START_LINK:
			// Dropbox
			if (resultCode == Activity.RESULT_OK) {
				// ... Start using Dropbox files.
				switchUploadToDropbox(true);
			} else {
				// ... Link failed or was cancelled by the user.
				Log.i(TAG, "Link to Dropbox failed or was cancelled by the user."); //$NON-NLS-1$
			}
			break;
		// The client is built for the picked account with the Drive file scope only to prove
		// access; onConnected or onConnectionFailed follows, and the waiting dialog stays up until
		// one of them dismisses it.
		case REQ_GMS_PICK_ACCOUNT:
			// Google Play Service
			if (resultCode == RESULT_OK) {
				mGmsAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				Log.i(TAG, "User picked Google account: "+((mGmsAccountName != null)? mGmsAccountName : "NULL")); //$NON-NLS-1$
				mGoogleApiClient = new GoogleApiClient.Builder(this)
						.addApi(Drive.API)
						.addScope(Drive.SCOPE_FILE)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.setAccountName(mGmsAccountName)
						.build();
				mGoogleApiClient.connect();
				Log.i(TAG, "Connecting to Google Drive..."); //$NON-NLS-1$
				showWaitingUI();
			} else {
				Log.i(TAG, "Google account not picked; will not upload recordings to Google Drive."); //$NON-NLS-1$
			}
			break;
		// Reconnects the same client after the user resolves the problem; if the client was
		// already dropped, nothing happens and no dialog is shown.
		case REQ_GMS_RESOLVE_CONNECTION:
			// Google Play Services
			if(resultCode == RESULT_OK) {
				if (mGoogleApiClient != null) {
					Log.i(TAG, "Connection problem resolved, reconnecting to Google Drive...");
					mGoogleApiClient.connect();
					showWaitingUI();
				}
			} else {
				Log.i(TAG, "Connection problem was not resolved; will not upload recordings to Google Drive.");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Non-null only between picking an account and onConnected, which discards it.
	 */
	private GoogleApiClient mGoogleApiClient;
	private final GoogleApiAvailability mGoogleApiAvail = GoogleApiAvailability.getInstance();

	/**
	 * A successful connect is the only proof needed: the client is closed and dropped at once, and
	 * only then is upload switched on and the account name saved.
	 */
	@Override
	public void onConnected(Bundle hint) {
		mGoogleApiClient.disconnect();
		mGoogleApiClient = null;
		dismissWaitingUI();
		switchUploadToGoogleDrive(true);
		Log.i(TAG, "Google Drive access authorized for account "+mGmsAccountName);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		dismissWaitingUI();
	}

	/**
	 * With a resolution, the user is sent to fix it and the outcome returns as
	 * REQ_GMS_RESOLVE_CONNECTION; without one, an error dialog is shown with request code 0, which
	 * onActivityResult ignores.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connRslt) {
		dismissWaitingUI();
		if(connRslt.hasResolution()) {
			try {
				Log.i(TAG, "Requiring Google Drive authorization");
				connRslt.startResolutionForResult(this, REQ_GMS_RESOLVE_CONNECTION);
			} catch(IntentSender.SendIntentException ex) {
				Log.w(TAG, "Failed to require Google Drive authorization", ex);
			}
		} else {
			Log.i(TAG, "Google Play services not ready");
			mGoogleApiAvail.getErrorDialog(this, connRslt.getErrorCode(), 0).show();
		}
	}

	/**
	 * Callback to confirm the contacts selection.
	 * @param selectedContacts The selected contacts
	 * @return whether the selection was confirmed
	 */
	protected boolean validateContactsSelection(List<String> selectedContacts) {
		return true;
	}

	/**
	 * The account name is written only when switching on; switching off keeps the old name, which
	 * onClickUploadToGoogleDrive offers as the default next time.
	 */
	private void switchUploadToGoogleDrive(boolean on) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("UploadToGoogleDrive", on); //$NON-NLS-1$
		if(on)
			editor.putString("GmsAccountName", mGmsAccountName); //$NON-NLS-1$
		editor.apply();
		refreshUploadToGoogleDrive();
	}

	/**
	 * Switching on re-reads the linked account: if its info is ready the display name is stored
	 * now, otherwise a listener is added so onAccountChange stores it later. Switching off only
	 * writes false and keeps the stored name.
	 */
	private void switchUploadToDropbox(boolean on) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("UploadToDropbox", on); //$NON-NLS-1$

		// clear the setting (if off) or test the Dropbox availability (if on)
		if(on) {
			// try get the existing account
			if(mDbxAccount != null)
				mDbxAccount.removeListener(this);
			// May be null when no account is linked, in which case no name is stored and no
			// listener is added.
			mDbxAccount = mDbxAcctMgr.getLinkedAccount();
			DbxAccountInfo acctInfo = (mDbxAccount != null)? mDbxAccount.getAccountInfo() : null;
			if(acctInfo != null) {
				editor.putString("DbxAccountName", acctInfo.displayName); //$NON-NLS-1$
			} else if(mDbxAccount != null) {
				mDbxAccount.addListener(this);
				Log.i(TAG, "Dropbox account info is not available now. Registered listener for it."); //$NON-NLS-1$
			}
		}

		// Applied after the name is put, so the refresh below reads the flag and the name
		// together.
		editor.apply();
		refreshUploadToDropbox();
	}

	/**
	 * With singleContact the picker gets single-choice mode and a header; otherwise it uses its
	 * own defaults. A stored "a\nb" is passed back as ["a", "b"] so the picker opens with those
	 * names selected.
	 */
	protected void startContactsPickerActivity(boolean singleContact) {
		Intent intent = new Intent(this, ContactsPickerActivity.class);
		if(singleContact) {
			intent.putExtra("extra_multiple_choice", false); //$NON-NLS-1$
			intent.putExtra("extra_header_text", getString(R.string.restricted_contacts_picker)); //$NON-NLS-1$
		}
		// restore the current selections
		String pat = mPrefs.getString("CallsToUploadSelectedContacts", null); //$NON-NLS-1$
		if(pat != null) {
			String contacts[] = pat.split("\n"); //$NON-NLS-1$
			ArrayList<String> selections = new ArrayList<String>();
			for(int i=0; i<contacts.length; i++) {
				selections.add(contacts[i]);
			}
			intent.putStringArrayListExtra("extra_selection", selections); //$NON-NLS-1$
		}

		startActivityForResult(intent, REQ_CONTACTS_PICKER);
	}

	/**
	 * Each refresh only posts its own runnable, so the order here does not change the result.
	 */
	private void refreshUI() {
		Log.d(TAG, "Refreshing UI"); //$NON-NLS-1$
		refreshUseService();
		refreshRecordFromLine();
		refreshMaxUnsavedRecordings();
		refreshForceSafeCodec();
		refreshKeepRecordingsPrivate();
		refreshSortByContact();
		refreshMobileData();
		refreshUploadSavedCalls();
		refreshUploadUnsavedCalls();
		refreshUploadToDropbox();
		refreshUploadToGoogleDrive();
		refreshBuyFromGooglePlay();
		refreshBuyFromSamsungApps();
	}

	/**
	 * Every refresh wraps its view work in a runnable for runOnUiThread, so it can be called from
	 * callbacks such as onAccountChange as well as from the UI thread.
	 */
	private void refreshUseService() {
		Runnable refreshRunner = new Runnable() {
			@Override
			public void run() {
				// Default true: the record-calls box shows checked until the user turns it off.
				boolean useService = mPrefs.getBoolean("UseService", true);
				CheckBox cb = (CheckBox) findViewById(R.id.checkBoxRecordCalls);
				cb.setChecked(useService);
			}

		};
		runOnUiThread(refreshRunner);
	}

	private void refreshRecordFromLine() {
		Runnable refreshRunner = new Runnable() {
			@Override
			public void run() {
				boolean recordFromLine = mPrefs.getBoolean("RecordFromLine", false);
				CheckBox cb = (CheckBox) findViewById(R.id.checkBoxRecordFromLine);
				cb.setChecked(recordFromLine);
				TextView v = (TextView) findViewById(R.id.textViewSrcDesc);
				// The description under the source checkbox follows the same flag, so it must be
				// refreshed whenever "RecordFromLine" changes.
				v.setText(recordFromLine ? R.string.src_line_desc : R.string.src_mic_desc);
			}

		};
		runOnUiThread(refreshRunner);
	}

	private void refreshMaxUnsavedRecordings() {
		Runnable refreshRunner = new Runnable() {
			@Override
			public void run() {
				// Default 10 must match the default used by onClickSetMaxUnsavedRecordings.
				int num = mPrefs.getInt("Num", 10);
				TextView v = (TextView) findViewById(R.id.textViewUnsavedNum);
				v.setText(Integer.toString(num));
				TextView v1 = (TextView) findViewById(R.id.textViewStorageDesc);
				// When "KeepRecordingsPrivate" is true (its default), "/dev/null" is shown in
				// place of the folder; otherwise the recording folder from AppAcct fills the
				// format.
				v1.setText(String.format(getString(R.string.storage_desc),
						mPrefs.getBoolean("KeepRecordingsPrivate", true)? //$NON-NLS-1$
								"/dev/null": //$NON-NLS-1$
									AppAcct.getRecordingFolder(getApplicationContext())));
				boolean forceSafeCodec = mPrefs.getBoolean("ForceSafeCodec", false); //$NON-NLS-1$
				CheckBox cb = (CheckBox) findViewById(R.id.checkBoxForceSafeCodec);
				cb.setChecked(forceSafeCodec);
			}
		};
		runOnUiThread(refreshRunner);
	}

	private void refreshForceSafeCodec() {
		Runnable refreshRunner = new Runnable() {
			@Override
			public void run() {
				boolean forceSafeCodec = mPrefs.getBoolean("ForceSafeCodec", false); //$NON-NLS-1$
				CheckBox cb = (CheckBox) findViewById(R.id.checkBoxForceSafeCodec);
				cb.setChecked(forceSafeCodec);
			}
		};
		runOnUiThread(refreshRunner);
	}

	private void refreshKeepRecordingsPrivate() {
		Runnable refreshRunner = new Runnable() {
			@Override
			public void run() {
				// Default true must match the default read in refreshMaxUnsavedRecordings, or the
				// two texts disagree.
				boolean keepPrivate = mPrefs.getBoolean("KeepRecordingsPrivate", true); //$NON-NLS-1$
				CheckBox cb = (CheckBox) findViewById(R.id.checkBoxKeepRecordingsPrivate);
				cb.setChecked(keepPrivate);
				TextView v = (TextView) findViewById(R.id.textViewKeepRecordingsPrivateDesc);
				v.setText(keepPrivate?
						R.string.private_recording_desc :
							R.string.public_recording_desc);
			}
		};
		runOnUiThread(refreshRunner);
	}

	private void refreshSortByContact() {
		Runnable refreshRunner = new Runnable() {
			@Override
			public void run() {
				boolean sortByContact = mPrefs.getBoolean("SortByContact", false); //$NON-NLS-1$
				CheckBox cb = (CheckBox) findViewById(R.id.checkBoxSortByContact);
				cb.setChecked(sortByContact);
			}
		};
		runOnUiThread(refreshRunner);
	}

	/**
	 * Ignores the stored "UseMobileData" value: the box is always shown checked and disabled, with
	 * the no-control description.
	 */
	private void refreshMobileData() {
		Runnable refreshRunner = new Runnable() {
			@Override
			public void run() {
				TextView item = (TextView) findViewById(R.id.textViewMobileData);
				item.setEnabled(false);
				CheckBox cb = (CheckBox) findViewById(R.id.checkBoxMobileData);
				cb.setChecked(true);
				cb.setEnabled(false);
				TextView desc = (TextView) findViewById(R.id.textViewMobileDataDesc);
				desc.setText(R.string.mobile_data_no_ctrl_desc);
				desc.setEnabled(false);
			}
		};
		runOnUiThread(refreshRunner);
	}

	private void refreshUploadSavedCalls() {
		Runnable refreshRunner = new Runnable() {
			@Override
			public void run() {
				boolean upload = mPrefs.getBoolean("UploadSavedCalls", false); //$NON-NLS-1$
				CheckBox cb = (CheckBox) findViewById(R.id.checkBoxUploadSavedCalls);
				cb.setChecked(upload);
			}
		};
		runOnUiThread(refreshRunner);
	}

	protected void refreshUploadUnsavedCalls() {
		Runnable refreshRunner = new Runnable() {
			@Override
			public void run() {
				// A stored value other than the three known ones matches no branch and leaves both
				// views unchanged.
				String callsToUpload = mPrefs.getString("UnsavedCallsToUpload", "none"); //$NON-NLS-1$ //$NON-NLS-2$
				TextView ctuDesc = (TextView) findViewById(R.id.textViewUploadUnsavedCallsDesc);
				TextView ctuHint = (TextView) findViewById(R.id.textViewUploadUnsavedCallsHint);
				if(callsToUpload.equals("none")) { //$NON-NLS-1$
					ctuDesc.setText(R.string.upload_no_call_desc);
					ctuHint.setText(R.string.upload_hint_choose_contacts);
				} else if(callsToUpload.equals("all")) { //$NON-NLS-1$
					ctuDesc.setText(R.string.upload_all_calls_desc);
					ctuHint.setText(R.string.upload_hint_choose_service);
				} else if(callsToUpload.equals("selected")) { //$NON-NLS-1$
					// If the list key is missing, the literal text "null" is shown; otherwise the
					// "\n" separators become "; ".
					String contacts = mPrefs.getString("CallsToUploadSelectedContacts", "null"); //$NON-NLS-1$ //$NON-NLS-2$
					String txt = String.format(getString(R.string.upload_selected_calls_desc), contacts.replace("\n", "; ")); //$NON-NLS-1$ //$NON-NLS-2$
					ctuDesc.setText(txt);
					ctuHint.setText(R.string.upload_hint_choose_service);
				}
			}
		};
		runOnUiThread(refreshRunner);
	}

	/**
	 * Starts from the plain description, replaces it with the linked-account text when upload is
	 * on and a name is stored, and checks for a missing manager last so that message wins.
	 */
	private void refreshUploadToDropbox() {
		Runnable refreshRunner = new Runnable() {
			@Override
			public void run() {
				boolean uploadToDropbox = mPrefs.getBoolean("UploadToDropbox", false); //$NON-NLS-1$
				CheckBox cb = (CheckBox) findViewById(R.id.checkBoxUploadToDropbox);
				cb.setChecked(uploadToDropbox);
				TextView dbxDesc = (TextView) findViewById(R.id.textViewUploadToDropboxDesc);
				dbxDesc.setText(R.string.upload_to_dropbox_desc);
				if(uploadToDropbox) {
					String account = mPrefs.getString("DbxAccountName", null); //$NON-NLS-1$
					if(account != null) {
						String desc = String.format(getString(R.string.account_linked_desc), account);
						dbxDesc.setText(desc);
					}
				}
				if(mDbxAcctMgr == null) {
					cb.setEnabled(false);
					dbxDesc.setText(R.string.dropbox_unsupported_desc);
				}
			}
		};
		runOnUiThread(refreshRunner);
	}

	private void refreshUploadToGoogleDrive() {
		Runnable refreshRunner = new Runnable() {
			@Override
			public void run() {
				boolean uploadToGoogleDrive = mPrefs.getBoolean("UploadToGoogleDrive", false); //$NON-NLS-1$
				CheckBox cb = (CheckBox) findViewById(R.id.checkBoxUploadToGoogleDrive);
				cb.setChecked(uploadToGoogleDrive);
				TextView gmsDesc = (TextView) findViewById(R.id.textViewUploadToGoogleDriveDesc);
				gmsDesc.setText(R.string.upload_to_google_drive_desc);
				if(uploadToGoogleDrive) {
					String account = mPrefs.getString("GmsAccountName", null); //$NON-NLS-1$
					if(account != null) {
						String desc = String.format(getString(R.string.account_linked_desc), account);
						gmsDesc.setText(desc);
					}
				}
				// Runs last so it overrides the text above; only SERVICE_MISSING and
				// SERVICE_INVALID disable the box, and any other status leaves it usable.
				int sa = mGoogleApiAvail.isGooglePlayServicesAvailable(SettingActivity.this);
				if(ConnectionResult.SERVICE_MISSING == sa
						|| ConnectionResult.SERVICE_INVALID == sa) {
					cb.setEnabled(false);
					gmsDesc.setText(R.string.google_play_service_missing_desc);
				}
			}
		};
		runOnUiThread(refreshRunner);
	}

	/**
	 * Hides the four purchase views when this is the pro package, or when the store app is not
	 * installed.
	 */
	private void refreshBuyFromGooglePlay() {
		Runnable refreshRunner = new Runnable() {
			public void run() {
				// Users of Pro version are already buyers, so no need to prompt for purchase.
				// If this is the Pro version, hide the Google Play purchase options.
				boolean hideBuyFromGooglePlay = getApplicationContext().getPackageName().equals(PRO_PKG_NAME);
				
				// Also, if the user has no Google Play market, hide this too.
				if(!hideBuyFromGooglePlay)
				try {
					// The return value is unused; the call only tests for the package, since a
					// missing one throws NameNotFoundException. The if above covers only this try
					// statement.
					getPackageManager().getApplicationInfo("com.android.vending", PackageManager.GET_ACTIVITIES); //$NON-NLS-1$
				} catch (PackageManager.NameNotFoundException e) {
					hideBuyFromGooglePlay = true;
				}

				View v1 = findViewById(R.id.viewSepBuyFromGooglePlay);
				v1.setVisibility(hideBuyFromGooglePlay ? View.GONE : View.VISIBLE);
				View v2 = findViewById(R.id.textViewBuyFromGooglePlay);
				v2.setVisibility(hideBuyFromGooglePlay ? View.GONE : View.VISIBLE);
				View v3 = findViewById(R.id.imageViewBuyFromGooglePlay);
				v3.setVisibility(hideBuyFromGooglePlay ? View.GONE : View.VISIBLE);
				View v4 = findViewById(R.id.textViewBuyFromGooglePlayDesc);
				v4.setVisibility(hideBuyFromGooglePlay ? View.GONE : View.VISIBLE);
			}
		};
		runOnUiThread(refreshRunner);
	}

	/**
	 * Same logic as refreshBuyFromGooglePlay, using the second store package for the test.
	 */
	private void refreshBuyFromSamsungApps() {
		Runnable refreshRunner = new Runnable() {
			public void run() {
				// Users of Pro version are already buyers, so no need to prompt for purchase.
				// If this is the Pro version, hide the Samsung Apps purchase options.
				boolean hideBuyFromSamsungApps = getApplicationContext().getPackageName().equals(PRO_PKG_NAME);
				
				// Also, if the user has no Samsung Apps market, hide this too.
				if(!hideBuyFromSamsungApps)
				try {
					getPackageManager().getApplicationInfo("com.sec.android.app.samsungapps", PackageManager.GET_ACTIVITIES); //$NON-NLS-1$
				} catch (PackageManager.NameNotFoundException e) {
					hideBuyFromSamsungApps = true;
				}

				View v1 = findViewById(R.id.viewSepBuyFromSamsungApps);
				v1.setVisibility(hideBuyFromSamsungApps ? View.GONE : View.VISIBLE);
				View v2 = findViewById(R.id.textViewBuyFromSamsungApps);
				v2.setVisibility(hideBuyFromSamsungApps ? View.GONE : View.VISIBLE);
				View v3 = findViewById(R.id.imageViewBuyFromSamsungApps);
				v3.setVisibility(hideBuyFromSamsungApps ? View.GONE : View.VISIBLE);
				View v4 = findViewById(R.id.textViewBuyFromSamsungAppsDesc);
				v4.setVisibility(hideBuyFromSamsungApps ? View.GONE : View.VISIBLE);
			}
		};
		runOnUiThread(refreshRunner);
	}

	/**
	 * At most one waiting dialog exists; show and dismiss are synchronized on this activity and
	 * both go through this field.
	 */
	private ProgressDialog mWaitingDlg;

	private synchronized void showWaitingUI() {
		// Dismissing first means a reconnect after a resolution does not leave an earlier dialog
		// open with no reference to it.
		dismissWaitingUI(); // ensure any possible dialog is dismissed successfully
		mWaitingDlg = ProgressDialog.show(this,
				getString(R.string.dlg_server_authorizing),
				getString(R.string.dlg_server_authorizing_details));
	}

	private synchronized void dismissWaitingUI() {
		if(mWaitingDlg != null) {
			mWaitingDlg.dismiss();
			mWaitingDlg = null;
		}
	}

	public void onClickUseService(View view) {
		CheckBox cb = (CheckBox) view;
		boolean checked = cb.isChecked();
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("UseService", checked);
		editor.apply();
	}

	/**
	 * Turning the option on asks for confirmation and writes the value only on yes; no just
	 * unchecks the box, so the stored value stays false. The dialog cannot be cancelled, so one
	 * button must be pressed. Turning it off writes at once.
	 */
	public void onClickRecordFromLine(View view) {
		final CheckBox cb = (CheckBox)view;
		final boolean checked = cb.isChecked();
		if(checked) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.are_you_sure))
			.setMessage(getString(R.string.not_supported_on_all_phone))
			.setCancelable(false)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putBoolean("RecordFromLine", checked); //$NON-NLS-1$
					editor.apply();
					refreshRecordFromLine();
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					cb.setChecked(false);
				}
			});
			alert.show();
		} else {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("RecordFromLine", checked); //$NON-NLS-1$
			editor.apply();
			refreshRecordFromLine();
		}
	}

	/**
	 * Maps the stored count to a choice index, for example 50 gives index 2. Any other value gives
	 * index 4, one past the four items.
	 */
	public void onClickSetMaxUnsavedRecordings(View view) {
		int num = mPrefs.getInt("Num", 10);
		final CharSequence[] items = {"10", "20", "50", "100"};
		int idx;
		if (num == 10)
			idx = 0;
		else if (num == 20)
			idx = 1;
		else if (num == 50)
			idx = 2;
		else if (num == 100)
			idx = 3;
		else
			idx = 4;	// Other values (custom value)

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.item_max_unsaved_recordings)).setSingleChoiceItems(items, idx,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						SharedPreferences.Editor editor = mPrefs.edit();
						// The label is parsed back to a number, for example "20" becomes 20. The
						// count view is updated directly rather than through
						// refreshMaxUnsavedRecordings.
						editor.putInt("Num", Integer.parseInt(items[item].toString()));
						editor.apply();
						TextView v = (TextView) findViewById(R.id.textViewUnsavedNum);
						v.setText(items[item]);
						dialog.dismiss();
					}
				});
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	public void onClickForceSafeCodec(View view) {
		CheckBox cb = (CheckBox)view;
		boolean checked = cb.isChecked();
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("ForceSafeCodec", checked); //$NON-NLS-1$
		editor.apply();
	}

	/**
	 * Both refreshes are needed because the storage description in refreshMaxUnsavedRecordings
	 * also depends on this flag.
	 */
	public void onClickKeepRecordingsPrivate(View view) {
		CheckBox cb = (CheckBox)view;
		boolean checked = cb.isChecked();
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("KeepRecordingsPrivate", checked); //$NON-NLS-1$
		editor.apply();
		refreshKeepRecordingsPrivate();
		refreshMaxUnsavedRecordings();
	}

	public void onClickSortByContact(View view) {
		final CheckBox cb = (CheckBox)view;
		final boolean checked = cb.isChecked();
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("SortByContact", checked); //$NON-NLS-1$
		editor.apply();
	}

	/**
	 * Now it has no affects since we don't control the calling components.
	 */
	public void onClickMobileData(View view) {
		CheckBox cb = (CheckBox)view;
		boolean checked = cb.isChecked();
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("UseMobileData", checked);
		editor.apply();
		refreshMobileData();
	}

	public void onClickUploadSavedCalls(View view) {
		CheckBox cb = (CheckBox)view;
		boolean checked = cb.isChecked();

		// Save this on/off checked state
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("UploadSavedCalls", checked);
		editor.apply();
	}

	/**
	 * The current mode's index preselects the choice, for example "all" gives 1, and an unknown
	 * value falls back to 0. Picking "selected" only opens the contact picker, and the mode is
	 * stored when the result returns; the other two are stored at once.
	 */
	public void onClickUploadUnsavedCalls(View view) {
		String callsToUpload = mPrefs.getString("UnsavedCallsToUpload", "none");	//$NON-NLS-1$
		final CharSequence[] choices = {"selected", "all", "none"};	//$NON-NLS-1$
		final CharSequence[] items = {
			getString(R.string.upload_choice_selected_contacts),
			getString(R.string.upload_choice_all),
			getString(R.string.upload_choice_none)
		};
		int selected = 0;
		while(selected < choices.length && !callsToUpload.equals(choices[selected])) {
			selected++;
		}
		if(selected >= choices.length)
			selected = 0;

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.item_upload_unsaved_calls))
			.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if("selected".equals(choices[item])) { //$NON-NLS-1$
						startContactsPickerActivity(false);
					} else {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("UnsavedCallsToUpload", choices[item].toString()); //$NON-NLS-1$
						editor.apply();
						refreshUploadUnsavedCalls();
					}
					dialog.dismiss();
				}
			});
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	/**
	 * Any exception from starting the link is reported and swallowed, so the upload flag stays
	 * off.
	 */
	private void startLinkToDropbox() {
		try {
			mDbxAcctMgr.startLink(SettingActivity.this, REQ_DBX_START_LINK);
		} catch(Exception ex) {
			CallRecorderApplication.reportException(ex);
		}
	}

	/**
	 * The flag is cleared first, which also unchecks the box through the refresh, and it is set
	 * again only after a link is confirmed. If an account is already linked, yes reuses it; no
	 * clears the stored name, unlinks and starts a new link. The conflict toast shows for both on
	 * and off clicks.
	 */
	public void onClickUploadToDropbox(View view) {
		boolean switchOn = ((CheckBox)view).isChecked();

		// De-link first
		switchUploadToDropbox(false);

		// Warn if both the pro and the free version are installed.
		boolean conflict = AppAcct.isBothProAndFreeInstalled(this);
		if(conflict) {
			Toast.makeText(this, getString(R.string.info_both_pro_and_free_installed), Toast.LENGTH_LONG).show();
		}
		if(!switchOn) {
			// No need to do anything if "off" clicked.
		} else
		if(mDbxAcctMgr.hasLinkedAccount()) {
			// Ask whether to keep using the previously linked account or link a new one.
			final DbxAccount account = mDbxAcctMgr.getLinkedAccount();
			DbxAccountInfo acctInfo = account.getAccountInfo();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			// The display name may not be loaded yet, in which case an empty string fills the
			// message.
			alert.setMessage(String.format(getString(R.string.upload_to_prev_account_alert),
				(acctInfo != null)? acctInfo.displayName : ""))
			.setCancelable(false)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					switchUploadToDropbox(true);
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("DbxAccountName", null);
					editor.apply();
					account.unlink();
					startLinkToDropbox();
				}
			});
			alert.show();
		} else {
				startLinkToDropbox();
		}
	}

	/**
	 * Shows the Play services licence text when it is non-null; any exception is ignored and no
	 * dialog appears.
	 */
	public void onClickGoogleDriveOSSLI(View view) {
		try {
			String msg = mGoogleApiAvail.getOpenSourceSoftwareLicenseInfo(this);
			if(msg != null)
				new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
		} catch (Exception ex) {}
	}

	/**
	 * The flag is cleared first and set again only after onConnected. Switching on opens the
	 * account picker limited to "com.google" accounts, with the last stored account preselected
	 * and the prompt always shown. If no picker can start, a toast explains this and upload stays
	 * off.
	 */
	public void onClickUploadToGoogleDrive(View view) {
		boolean switchOn = ((CheckBox)view).isChecked();

		// De-link first
		switchUploadToGoogleDrive(false);

		// off
		if(!switchOn) {
			// No need to do anything if "off" clicked.
		} else {
			// on
			String prevAccountName = mPrefs.getString("GmsAccountName", null); //$NON-NLS-1$
			Account prevAcct = null;
			if(prevAccountName != null)
				prevAcct = new Account(prevAccountName, "com.google"); //$NON-NLS-1$
			Intent intent = AccountPicker.newChooseAccountIntent(
					prevAcct, null, new String[]{"com.google"}, true, null, null, null, null);
			try {
				startActivityForResult(intent, REQ_GMS_PICK_ACCOUNT);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, R.string.google_play_service_missing_desc, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Opens the pro package's store page through a market: URI; if no app handles it, nothing
	 * happens.
	 */
	public void onClickBuyFromGooglePlay(View view) {
		try {
			Intent marketIntent = new Intent(android.content.Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse("market://details?id=com.velrivex.callrecorderpro")); //$NON-NLS-1$
			this.startActivity(marketIntent);
		} catch(android.content.ActivityNotFoundException ex) { }
	}

	/**
	 * Same as onClickBuyFromGooglePlay, using the second store's URI scheme and an intent with no
	 * action set.
	 */
	public void onClickBuyFromSamsungApps(View view) {
		try
		{
			Intent sa = new Intent();
			sa.setData(Uri.parse("samsungapps://ProductDetail/com.velrivex.callrecorderpro"));
			startActivity(sa);
		}
		catch(ActivityNotFoundException ex)
		{
		}
	}
}

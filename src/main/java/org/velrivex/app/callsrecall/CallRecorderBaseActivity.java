package org.velrivex.app.callsrecall;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.velrivex.callrecorder.R;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CallRecorderBaseActivity extends ExpandableListActivity implements MediaController.MediaPlayerControl {
    private static final int ITEM_ID_CM_SET_TOPIC = 2000;
    private static final int ITEM_ID_CM_DELETE = 2001;
    private static final int ITEM_ID_CM_UNSAVE = 2002;
    private static final int ITEM_ID_CM_CALL = 2003;
    private static final int ITEM_ID_CM_SHARE_VIA = 2004;
    
    private static final String TAG = CallRecorderBaseActivity.class.getSimpleName();

    private String mRecordDir;    
    private BaseExpandableListAdapter mRecordListAdapter;
    private MediaPlayer mPlayer;
    MediaController mMC;
    private String mAuthority;
    
    private final BroadcastReceiver mPhoneStateMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Phone state changed, trying to pause current playback if any.");
            pause();
        }
    };
    
    private List<RecordingEntry> mSavedRecords = new LinkedList<>();
    private List<RecordingEntry> mUnsavedRecords = new LinkedList<>();
    private RecordingEntry mCurrentlyPlaying = null;
    
    protected void whatsNew() {}
    
    protected void advertise() {}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(getString(R.string.recorded_calls));
        setContentView(R.layout.activity_main);
        registerForContextMenu(getExpandableListView());
        mAuthority = getPackageName() + ".fileprovider";
        
        mRecordListAdapter = new RecordListAdapter(this);
        setListAdapter(mRecordListAdapter);
        getExpandableListView().setGroupIndicator(null);
        getExpandableListView().expandGroup(0);
        getExpandableListView().expandGroup(1);
        
        mPlayer = new MediaPlayer();
        mMC = new MediaController(this);
        mMC.setMediaPlayer(this);
        
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(mPhoneStateMonitor, filter);
        
        checkWhatsNew();
        
        advertise();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        setInfo();
        
        mRecordDir = AppAcct.getRecordingFolder(this);
        
        updateRecords();
        
        checkPermissions();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mPhoneStateMonitor);
        mPlayer.release();
        mPlayer = null;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    protected abstract void showSettings();
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            showSettings();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    private void checkPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> perms = new LinkedList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.READ_CONTACTS);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (perms.size() != 0) {
                try {
                    ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), 0);
                } catch (Exception LOOK_AT_THIS_ONLY_WHEN_DEALING_WITH_OEMs) {
                    Log.e(TAG, "OOPS", LOOK_AT_THIS_ONLY_WHEN_DEALING_WITH_OEMs);
                }
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        
    }
    
    protected void setInfo() {
        TextView tv = (TextView)findViewById(R.id.textViewInfo);
        boolean useService = getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("UseService", true);
        if (useService) {
            tv.setText(getString(R.string.info_check_setting_and_faq));
        } else {
            tv.setText(getString(R.string.info_recording_not_enabled));
        }
        
        boolean conflict = AppAcct.isBothProAndFreeInstalled(this);
        if (conflict) {
            tv.setText(getString(R.string.info_both_pro_and_free_installed));
        }
    }
    
    private static class ListItemViewHolder {
        public ImageView direction;
        public TextView contact;
        public TextView topic;
        public TextView time;
    }
    
    private void setTopic(final RecordingEntry entry) {
        final boolean saveAction = entry.isUnsaved();
        final String topic = entry.getTopic();
        
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        
        alert.setTitle(getString(R.string.set_topic));
        
        final EditText input = new EditText(this);
        input.setText(topic);
        input.setSelectAllOnFocus(true);
        alert.setView(input).setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String new_topic = input.getText().toString().replace('-', ' ').replace('.', ' ').replace('\n', ' ').replaceAll("[^\u0000-\uFFFF]", "");
                        if (new_topic.length() == 0) {
                            new_topic = topic;
                        }

                        if (entry.setTopic(new_topic)) {
                            if (saveAction && getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean(Pref.UPLOAD_SAVED_CALLS, false)) {
                                UploadService.uploadFile(getApplicationContext(), entry.getFileName());
                            }
                            updateRecords();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.invalid_topic), Toast.LENGTH_LONG).show();
                        }
                    }
                }
        ).setNegativeButton(getString(android.R.string.cancel), null).show();
    }
    
    private void makeCall(RecordingEntry entry) {
        String contact = entry.getContact();
        String name = null;
        String number = null;
        try {
            Cursor contactLookup = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts._ID},
                    ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[] {contact}, null);
            
            if (contactLookup != null) {
                if (contactLookup.moveToFirst()) {
                    name = contactLookup.getString(0);
                    boolean hasPhone = 1 == contactLookup.getInt(1);
                    if (hasPhone) {
                        int id = contactLookup.getInt(2);
                        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[] {ContactsContract.CommonDataKinds.Phone.DATA1},
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { Integer.toString(id) }, null);
                        if (c != null) {
                            if (c.moveToFirst()) {
                                number = c.getString(0);
                            }
                            c.close();
                        }
                    }
                }
                contactLookup.close();
            }
            
            if (name != null && number != null) {
                Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
                intent.setData(Uri.fromParts("tel", number, null));
                startActivity(intent);
            } else {
                Pattern p = Pattern.compile("^[+]{0,1}[0-9]{3,16}$");
                Matcher m = p.matcher(contact);
                if (m.find()) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.fromParts("tel", contact, null));
                    startActivity(intent);
                } else {
                    throw new RuntimeException("For the toast!");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.call_failed), Toast.LENGTH_LONG);
            toast.show();
        }
    }
    
    private void shareVia(RecordingEntry entry) {
        try {
            String filename = entry.getFileName();
            
            File f = new File(mRecordDir, filename);
            
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("audio/*");
            
            boolean privateRecordings = getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("KeepRecordingsPrivate", true);
            Uri u;
            if (privateRecordings) {
                u = FileProvider.getUriForFile(this, mAuthority, f);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                u = Uri.fromFile(f);
            }
            i.putExtra(Intent.EXTRA_STREAM, u);
            
            i.putExtra(Intent.EXTRA_SUBJECT, "[CallsRecall] " + filename);
            startActivity(Intent.createChooser(i, "Share via"));
        } catch (Exception e) {
            Log.w(TAG, "Failed to share recording", e);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
        
        RecordingEntry entry = (RecordingEntry)getExpandableListAdapter().getChild(groupPosition, childPosition);
        
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            switch(item.getItemId()) {
            case ITEM_ID_CM_SET_TOPIC:
                setTopic(entry);
                break;
            case ITEM_ID_CM_DELETE:
                File toDelete = new File(mRecordDir, entry.getFileName());
                if (toDelete.delete()) {
                    updateRecords();
                }
                break;
            case ITEM_ID_CM_UNSAVE:
                if (entry.unsave()) {
                    updateRecords();
                }
                break;
            case ITEM_ID_CM_CALL:
                makeCall(entry);
                break;
            case ITEM_ID_CM_SHARE_VIA:
                shareVia(entry);
                break;
            }
        }
        
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
        
        // No context menu on non-child elements
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            RecordingEntry entry = (RecordingEntry) mRecordListAdapter.getChild(groupPosition, childPosition);
            
            menu.setHeaderTitle(((TextView) info.targetView.findViewById(R.id.textViewRecordItemContact)).getText());
            menu.setHeaderIcon(entry.isIncoming() ? R.drawable.incoming : R.drawable.outgoing);
            
            String topic = ((TextView) info.targetView.findViewById(R.id.textViewRecordItemTopic)).getText().toString();
            if (topic.equals(getString(R.string.not_saved))) {
                menu.add(0, ITEM_ID_CM_SET_TOPIC, 0, getString(R.string.save));
                menu.add(0, ITEM_ID_CM_DELETE, 0, getString(R.string.delete));
            } else {
                menu.add(0, ITEM_ID_CM_SET_TOPIC, 0, getString(R.string.change_topic));
                menu.add(0, ITEM_ID_CM_UNSAVE, 0, getString(R.string.unsave));
            }
            menu.add(0, ITEM_ID_CM_CALL, 0, getString(R.string.call));
            menu.add(0, ITEM_ID_CM_SHARE_VIA, 0, getString(R.string.share_via));
        }
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        RecordingEntry entry = (RecordingEntry) mRecordListAdapter.getChild(groupPosition, childPosition);
        if (entry.equals(mCurrentlyPlaying)) {
            mMC.setAnchorView(v);
            mMC.show();
        } else {
            try {
                mPlayer.reset();
                mPlayer.setDataSource(mRecordDir + entry.getFileName());
                mPlayer.prepare();
                mCurrentlyPlaying = entry;
            } catch (Exception e) {
                mCurrentlyPlaying = null;
                mRecordListAdapter.notifyDataSetChanged();
                Toast toast = Toast.makeText(this, getString(R.string.media_unsupported), Toast.LENGTH_LONG);
                toast.show();
                
                boolean recordAudio = getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("RecordFromLine", false);
                if (recordAudio) {
                    Toast.makeText(this, getString(R.string.disable_record_from_line), Toast.LENGTH_LONG).show();
                }
                
                return true;
            }
            mPlayer.start();
            mMC.setAnchorView(v);
            mMC.show();
            mRecordListAdapter.notifyDataSetChanged();
        }
        return true;
    }
    
    private void updateRecords() {
        mSavedRecords.clear();
        mUnsavedRecords.clear();
        
        if (mRecordDir != null) {
            mSavedRecords.addAll(AppAcct.getSavedRecordsFromDir(mRecordDir));
            mUnsavedRecords.addAll(AppAcct.getUnsavedRecordsFromDir(mRecordDir));
        }
        
        boolean sortByContacts = getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("SortByContact", false);
        if (sortByContacts) {
            Collections.sort(mSavedRecords, RecordingEntry.SORT_BY_CONTACT_COMPARATOR);
            Collections.sort(mUnsavedRecords, RecordingEntry.SORT_BY_CONTACT_COMPARATOR);
        }
        
        mRecordListAdapter.notifyDataSetChanged();
        
        boolean empty = mSavedRecords.isEmpty() && mUnsavedRecords.isEmpty();
        TextView tv = (TextView)findViewById(R.id.textViewNoRecording);
        tv.setVisibility(empty ? View.VISIBLE : View.GONE);
        getExpandableListView().setVisibility(!empty ? View.VISIBLE : View.GONE);
    }
    
    private void checkWhatsNew() {
        SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        int previousVersionCode = settings.getInt("PreviousVersion", 1);
        int storedVersionCode = settings.getInt("Version", 1);
        if (previousVersionCode < storedVersionCode) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("PreviousVersion", storedVersionCode);
            editor.apply();
            
            whatsNew();
        }
    }
    
    private class RecordListAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater mInflater;

        RecordListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        
        private View getView(RecordingEntry entry, View convertView, ViewGroup parent) {
            View view;
            
            if (convertView == null) {
                view = mInflater.inflate(R.layout.record_list_item, parent, false);
                
                ListItemViewHolder holder = new ListItemViewHolder();
                holder.direction = (ImageView)view.findViewById(R.id.imageViewDirection);
                holder.contact = (TextView)view.findViewById(R.id.textViewRecordItemContact);
                holder.time = (TextView)view.findViewById(R.id.textViewRecordItemTime);
                holder.topic = (TextView)view.findViewById(R.id.textViewRecordItemTopic);
                
                view.setTag(holder);
            } else {
                view = convertView;
            }
            
            ListItemViewHolder holder = (ListItemViewHolder) view.getTag();
            holder.direction.setImageResource(entry.isIncoming() ? R.drawable.incoming : R.drawable.outgoing);
            holder.contact.setText(entry.getContact());
            holder.time.setText(entry.getLocalizedCallTimeString());
            if (entry.isUnsaved()) {
                holder.topic.setText(getString(R.string.not_saved));
                holder.topic.setTextColor(Color.CYAN);
            } else {
                holder.topic.setText(entry.getTopic());
                holder.topic.setTextColor(Color.WHITE);
            }
            
            if (entry.equals(mCurrentlyPlaying)) {
                view.setBackgroundColor(Color.GRAY);
            } else {
                view.setBackgroundColor(Color.BLACK);
            }
            
            return view;
        }

        @Override
        public int getGroupCount() {
            return 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition == 0) {
                return mUnsavedRecords.size();
            } else if (groupPosition == 1) {
                return mSavedRecords.size();
            } else {
                return 0;
            }
        }

        @Override
        public String getGroup(int groupPosition) {
            String s = null;
            int childrenCount = getChildrenCount(groupPosition);
            if (groupPosition == 0) {
                int resID = (childrenCount > 1 ? R.string.unsaved_recordings : R.string.unsaved_recording);
                s = String.format(getString(resID), childrenCount);
            } else if (groupPosition == 1) {
                int resID = (childrenCount > 1 ? R.string.saved_recordings : R.string.saved_recording);
                s = String.format(getString(resID), childrenCount);
            }
            return s;
        }

        @Override
        public RecordingEntry getChild(int groupPosition, int childPosition) {
            RecordingEntry entry = null;
            if (groupPosition == 0) {
                entry = mUnsavedRecords.get(childPosition);
            } else if (groupPosition == 1) {
                entry = mSavedRecords.get(childPosition);
            }
            
            return entry;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.record_list_group, parent, false);

            String title = getGroup(groupPosition);

            TextView tv = (TextView) convertView.findViewById(R.id.name);
            tv.setText(title);

            ImageView iv = (ImageView) convertView.findViewById(R.id.expander);
            iv.setImageResource(isExpanded ? R.drawable.collapse : R.drawable.expand);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = null;
            
            try {
                RecordingEntry entry = getChild(groupPosition, childPosition);
                view = getView(entry, convertView, parent);
            } catch (Exception e) {
                CallRecorderApplication.reportException(e);
            }
            
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition,int childPosition) {
            return true;
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mPlayer == null ? 0 : mPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mPlayer == null ? false : mPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    @Override
    public void seekTo(int pos) {
        if (mPlayer != null) {
            mPlayer.seekTo(pos);
        }
    }

    @Override
    public void start() {
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
    
    public void stop() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }
}

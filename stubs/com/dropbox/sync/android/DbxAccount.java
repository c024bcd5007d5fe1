// Stand-in for the Dropbox Sync API (not served here; needs Dropbox's sign-in and server):
// a linked account. Its display name is the system property "dropbox.account"; while that is
// unset the account info is not known yet.
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.List;

public class DbxAccount {
    public interface Listener {
        void onAccountChange(DbxAccount account);
    }

    final DbxAccountManager mManager;
    private final List<Listener> mListeners = new ArrayList<>();
    private boolean mLinked = true;

    DbxAccount(DbxAccountManager manager) {
        mManager = manager;
    }

    public boolean isLinked() {
        return mLinked && mManager.hasLinkedAccount();
    }

    public DbxAccountInfo getAccountInfo() {
        final String name = System.getProperty("dropbox.account");
        return name == null ? null : new DbxAccountInfo(name);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void unlink() {
        mLinked = false;
        mManager.prefs().edit().remove(DbxAccountManager.KEY_LINKED).commit();
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onAccountChange(this);
        }
    }
}

// Stand-in for Google Drive (not served here; needs the Play services app, a Google sign-in and
// Google's server):
// the title of a file or folder to be created.
package com.google.android.gms.drive;

public class MetadataChangeSet {
    public static class Builder {
        private String mTitle;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(mTitle);
        }
    }

    private final String mTitle;

    private MetadataChangeSet(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}

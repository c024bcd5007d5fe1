// Stand-in for Google Drive (not served here; needs the Play services app, a Google sign-in and
// Google's server):
// the children of a folder.
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> mItems;

    MetadataBuffer(List<Metadata> items) {
        mItems = items;
    }

    @Override
    public Iterator<Metadata> iterator() {
        return mItems.iterator();
    }

    public void release() {
    }
}

/*
 * Parses a recording file name into direction, contact, call time, topic and extension, and
 * rebuilds the name from those fields so renames can move the file on disk. Names look like
 * [auto-]from|to-contact-millis-topic.ext, where the auto- prefix marks an unsaved recording.
 * setTopic and unsave change the fields, then rename the file in mDirectory to match the rebuilt
 * name. Equality and hashing use the directory plus the rebuilt name, while the natural order puts
 * the newest call first.
 */
package org.velrivex.app.callsrecall;

import java.io.File;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;

public class RecordingEntry implements Comparable<RecordingEntry> {
    /**
     * Orders by contact name ascending, then by call time with the newest first, as compareTo
     * does.
     */
    public static final Comparator<RecordingEntry> SORT_BY_CONTACT_COMPARATOR = new Comparator<RecordingEntry>() {
        @Override
        public int compare(RecordingEntry lhs, RecordingEntry rhs) {
            final int compare;
            if (lhs == rhs) {
                compare = 0;
            } else {
                compare = lhs.getContact().compareTo(rhs.getContact());
                if (compare == 0) {
                    // use time to compare again.
                    return lhs.compareTo(rhs);
                }
            }

            return compare;
        }
    };
    private final String mDirectory;
    private final boolean mIncoming;
    private final String mContact;
    private final long mCallTime;
    private final String mExt;

    private boolean mUnsaved = true;
    private String mTopic = null;

    public RecordingEntry(String directory, String record) {
        mDirectory = directory;

        // Both '-' and '.' separate fields, so neither may appear inside the contact or topic; for
        // example "auto-from-Bob-12345-no topic.amr" splits into auto, from, Bob, 12345, "no
        // topic", amr.
        final String[] tokens = record.split("[-.]");

        // Unsaved names must give six tokens and saved names five; any other count, including an
        // empty name, throws.
        if (tokens.length == (tokens[0].equals("auto") ? 6 : 5)) {
            int tokensIdx = 0;
            if (tokens[tokensIdx].equals("auto")) {
                tokensIdx++;
            } else {
                mUnsaved = false;
            }
            mIncoming = tokens[tokensIdx++].equals("from");
            mContact = tokens[tokensIdx++];
            // A non-numeric time throws NumberFormatException, which is also an
            // IllegalArgumentException.
            mCallTime = Long.parseLong(tokens[tokensIdx++]);
            mTopic = tokens[tokensIdx++];
            mExt = tokens[tokensIdx];
        } else {
            throw new IllegalArgumentException();
        }
    }

    public boolean isUnsaved() {
        return mUnsaved;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public String getContact() {
        return mContact;
    }

    public long getCallTime() {
        return mCallTime;
    }

    public String getLocalizedCallTimeString() {
        final Date when = new Date(mCallTime);
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        return df.format(when);
    }

    public String getTopic() {
        return mTopic;
    }

    /**
     * Saves the entry as well: the auto- prefix is dropped while the topic is set. Both fields are
     * changed before the new name is built, because getFileName reads them.
     */
    public boolean setTopic(String topic) {
        final File from = new File(mDirectory, getFileName());
        final boolean unsaved = mUnsaved;
        final String oldTopic = mTopic;
        mUnsaved = false;
        mTopic = topic;
        final File to = new File(mDirectory, getFileName());
        // Fields go back to their old values if the rename fails.
        if (!from.renameTo(to)) {
            mUnsaved = unsaved;
            mTopic = oldTopic;
            return false;
        }
        return true;
    }

    /**
     * Returns false without renaming when the entry is already unsaved.
     */
    public boolean unsave() {
        boolean renamed = false;
        if (!mUnsaved) {
            final File from = new File(mDirectory, getFileName());
            mUnsaved = true;
            final File to = new File(mDirectory, getFileName());
            renamed = from.renameTo(to);
        }
        return renamed;
    }

    /**
     * Reverses the constructor's parsing, so a parsed name is rebuilt unchanged as long as its
     * fields hold no '-' or '.'.
     */
    public String getFileName() {
        final StringBuilder path = new StringBuilder(mUnsaved ? "auto-" : "");
        path.append(mIncoming ? "from" : "to").append('-').append(mContact).append('-')
                .append(mCallTime).append('-').append(mTopic).append('.').append(mExt);
        return path.toString();
    }

    @Override
    public int hashCode() {
        final StringBuilder s = new StringBuilder(String.valueOf(mDirectory)).append(getFileName());
        return s.toString().hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        boolean equals = false;
        if (o instanceof RecordingEntry) {
            if (o == this) {
                equals = true;
            } else {
                // Equal when the directory and the file name are, as the hash is made of them.
                final RecordingEntry other = (RecordingEntry) o;
                if (String.valueOf(mDirectory).equals(String.valueOf(other.mDirectory))
                        && getFileName().equals(other.getFileName())) {
                    equals = true;
                }
            }
        }
        return equals;
    }

    @Override
    public int compareTo(RecordingEntry another) {
        // Later call times sort first, so sorted lists run from newest to oldest.
        if (mCallTime < another.getCallTime()) {
            return 1;
        } else if (mCallTime > another.getCallTime()) {
            return -1;
        } else {
            return 0;
        }
    }
}

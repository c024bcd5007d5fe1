// Stand-in for Google Play services (not served here; needs the Play services app and a Google
// sign-in):
// a scope of access that a client asks for.
package com.google.android.gms.common.api;

public final class Scope {
    private final String mUri;

    public Scope(String uri) {
        mUri = uri;
    }

    @Override
    public String toString() {
        return mUri;
    }
}

// Stand-in for Google Play services (not served here; needs the Play services app and a Google
// sign-in):
// an API that a client asks for.
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}

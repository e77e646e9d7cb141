// Stand-in for the OneSignal push SDK, which is not served: init() registers nothing and no push
// ever arrives. Only the members the app calls are here.
package com.onesignal;

import android.content.Context;

public final class OneSignal {

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public void init() {
        }
    }
}

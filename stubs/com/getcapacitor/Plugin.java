// Stand-in for Capacitor's Android runtime (not served by any reachable registry): see README.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

/** Base of a native plugin; the bridge makes it, hands itself in and calls load() once. */
public class Plugin {

    protected Bridge bridge;

    public void load() {
    }

    /** Asked about a top-frame navigation: null leaves it to the WebView, true cancels it there. */
    public Boolean shouldOverrideLoad(Uri url) {
        return null;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }
}

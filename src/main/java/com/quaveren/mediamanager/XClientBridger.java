/*
 * Declares the callback type through which log lines at a given level reach the app.
 */
package com.quaveren.mediamanager;

public class XClientBridger {
    /**
     * The app hands its own callback in through RTCNetworkReceiver.setLogcallback.
     */
    public interface Logcallbackfunc {
        void onLog(int level, String msg);
    }
}

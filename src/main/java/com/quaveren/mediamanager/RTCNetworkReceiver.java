/*
 * Classifies the device's current network when connectivity or Wi-Fi broadcasts arrive, and
 * reports the result to one registered listener as the ordinal of Types. getNetworkTypes is static
 * and can also be called directly; it reads the active network from ConnectivityManager and maps
 * its transport to a Types value. The static log callback is shared by every instance and must be
 * set before any broadcast is handled or any type lookup is made, since both call it
 * unconditionally.
 */
package com.quaveren.mediamanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

public class RTCNetworkReceiver extends BroadcastReceiver {
    public static String netChange = "android.net.conn.CONNECTIVITY_CHANGE";//监听网络连接，包括wifi和移动数据
    public static String wifiState = "android.net.wifi.WIFI_STATE_CHANGED";// 监听wifi的打开与关闭
    public static String wifiChange = "android.net.wifi.STATE_CHANGE";// 监听wifi的连接状态

    /**
     * Shared across all receiver instances, so one setLogcallback call serves them all.
     */
    private static XClientBridger.Logcallbackfunc logcallback;
    private NetworkListener networkListener;
    /**
     * Only the ordinal is passed to the callback, so LS_INFO, LS_DEBUG and LS_ERROR arrive as 0, 1
     * and 2; every call here sends 2.
     */
    private enum logLevel {
        LS_INFO,
        LS_DEBUG,
        LS_ERROR,
    }
    public static void setLogcallback(XClientBridger.Logcallbackfunc Callback){
        logcallback = Callback;
    }
    @Override
    public void onReceive(Context context, Intent intent) {   // 重写onReceive方法
        String action = intent.getAction();
        logcallback.onLog(logLevel.LS_ERROR.ordinal(), "getNetworkState action:"+action + " networkListener:" + networkListener);
        // Other actions are logged but never reach the listener.
        if (action.equals(netChange) || action.equals(wifiState) ||  action.equals(wifiChange)) {
            if(networkListener!=null) {
                // The listener gets an int, so WIFI arrives as 1 and NO_NETWORK as 0.
                networkListener.onNetworkChanged(getNetworkTypes(context).ordinal());
            }
        }
    }

    private static void checkPermission(Context context){
        PackageManager pm = context.getPackageManager();
        // Checks the permission for the named package, not the caller's context package, and the
        // result is only logged.
        boolean permission_netStatus = (PackageManager.PERMISSION_GRANTED ==pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", "com.hyphenate.easeim"));
        logcallback.onLog(logLevel.LS_ERROR.ordinal(), "getNetworkState permission:"+permission_netStatus);
    }


    /**
     * Order matters, because listeners receive these ordinals (0 to 4) rather than the enum.
     */
    public enum Types {
        NO_NETWORK,
        WIFI,
        MOBILE,
        ETHERNET,
        OTHERS,
    }


    /**
     * Starts at NO_NETWORK and keeps it unless a recognised, usable network is found, so callers
     * never get null.
     */
    public static Types getNetworkTypes(Context context) {
        logcallback.onLog(logLevel.LS_ERROR.ordinal(), "start getNetworkTypes");
        Types types = Types.NO_NETWORK;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // API 23 and later read transports of the active network; older releases fall back to
            // NetworkInfo type codes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connManager.getActiveNetwork();
                NetworkCapabilities capabilities = connManager.getNetworkCapabilities(network);

                logcallback.onLog(logLevel.LS_ERROR.ordinal(), "getNetworkTypes Network info:" + capabilities);
                // Null capabilities means no active network, leaving NO_NETWORK.
                if (capabilities != null) {
                    boolean cellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    boolean wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    boolean bluetooth = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
                    boolean ethernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                    boolean vpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    // Cellular is tested first, so a network reporting both cellular and Wi-Fi
                    // transports yields MOBILE; one with none of the listed transports stays
                    // NO_NETWORK.
                    if (cellular) {
                        types = Types.MOBILE;
                    } else if (wifi) {
                        types = Types.WIFI;
                    } else if (ethernet) {
                        types = Types.ETHERNET;
                    } else if (bluetooth || vpn) {
                        types = Types.OTHERS;
                    }
                }
                logcallback.onLog(logLevel.LS_ERROR.ordinal(), "getNetworkTypes Network info:" + types.toString());
            } else {
                NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
                Log.i("ContentValues", "getNetworkTypes Active Network info: " + (activeNetworkInfo == null ? "null" : activeNetworkInfo.toString()));
                logcallback.onLog(logLevel.LS_ERROR.ordinal(), "getNetworkTypes Active Network activeNetworkInfo :" + activeNetworkInfo );
                if (activeNetworkInfo != null) {
                    logcallback.onLog(logLevel.LS_ERROR.ordinal(), "getNetworkTypes activeNetworkInfo Info " + "isAvailable: " +  activeNetworkInfo.isAvailable()
                            + "  isConnected:" + activeNetworkInfo.isConnected() );
                }
                // A network that exists but is not both available and connected counts as
                // NO_NETWORK.
                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
                    int type = activeNetworkInfo.getType();
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        types = Types.WIFI;
                    } else if (type == ConnectivityManager.TYPE_MOBILE) {
                        types = Types.MOBILE;
                    } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                        types = Types.ETHERNET;
                    } else if (type == ConnectivityManager.TYPE_BLUETOOTH || type == ConnectivityManager.TYPE_VPN) {
                        types = Types.OTHERS;
                    }
                }
                logcallback.onLog(logLevel.LS_ERROR.ordinal(), "getNetworkTypes types:" + types.toString());
            }
        } catch (Exception e) {
            // Failures are swallowed and the value reached so far is returned.
            Log.e("ContentValues", e.getMessage());
        }
        return types;
    }
    /**
     * Without a listener, broadcasts are only logged.
     */
    public void setNetworkListener(NetworkListener listener) {
        this.networkListener = listener;
    }

    public interface NetworkListener {
        void onNetworkChanged(int type);
    }
}

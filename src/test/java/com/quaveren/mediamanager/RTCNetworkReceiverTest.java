/*
 * Checks, under Robolectric, how RTCNetworkReceiver turns connectivity state into a network type
 * and reports it. setUp installs a log callback and a listener that both record into lists, then
 * registers the receiver for its three actions. Helpers fake either the active network's
 * transports or its legacy NetworkInfo and read getNetworkTypes back. broadcast drains the main
 * looper so delivery finishes before any assertion.
 */
package com.quaveren.mediamanager;

import static android.net.ConnectivityManager.*;
import static android.net.NetworkCapabilities.*;
import static com.quaveren.mediamanager.RTCNetworkReceiver.Types.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RTCNetworkReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every type the listener is told, in arrival order.
     */
    private final List<Integer> types = new ArrayList<>();
    /**
     * Each log line as "level msg", so tests can check the level prefix.
     */
    private final List<String> logs = new ArrayList<>();
    private ConnectivityManager connManager;
    private ShadowConnectivityManager shadowConnManager;
    private RTCNetworkReceiver receiver;

    @Before
    public void setUp() {
        // The log callback is static, so it is set before the receiver exists to catch all its
        // output.
        RTCNetworkReceiver.setLogcallback((level, msg) -> logs.add(level + " " + msg));
        connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowConnManager = shadowOf(connManager);
        receiver = new RTCNetworkReceiver();
        receiver.setNetworkListener(types::add);
        IntentFilter filter = new IntentFilter(RTCNetworkReceiver.netChange);
        filter.addAction(RTCNetworkReceiver.wifiState);
        filter.addAction(RTCNetworkReceiver.wifiChange);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Replaces the active network's capabilities with exactly the given transports. An empty list
     * gives capabilities with no transport.
     */
    private RTCNetworkReceiver.Types withTransports(int... transports) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        shadowConnManager.setNetworkCapabilities(connManager.getActiveNetwork(), capabilities);
        return RTCNetworkReceiver.getNetworkTypes(context);
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        // sendBroadcast only queues delivery; idling the main looper runs onReceive before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachActionTellsTheListenerTheCurrentType() {
        withTransports(TRANSPORT_WIFI);
        broadcast(RTCNetworkReceiver.netChange);
        broadcast(RTCNetworkReceiver.wifiState);
        broadcast(RTCNetworkReceiver.wifiChange);
        // A Wi-Fi transport is reported as 1 for each of the three actions.
        assertEquals(List.of(1, 1, 1), types);
    }

    @Test
    public void otherActionsAndAMissingListenerTellNoOne() {
        // Called directly with an unrelated action, so only the receiver's own action check
        // decides that nothing is reported.
        receiver.onReceive(context, new Intent("android.intent.action.SCREEN_ON"));
        receiver.setNetworkListener(null);
        broadcast(RTCNetworkReceiver.netChange);
        assertTrue(types.isEmpty());
    }

    @Test
    public void transportsCountInPriorityOrder() {
        // Cellular beats Wi-Fi, Wi-Fi beats Ethernet, and Ethernet beats VPN, whatever order the
        // transports are added in.
        assertEquals(MOBILE, withTransports(TRANSPORT_WIFI, TRANSPORT_CELLULAR));
        assertEquals(WIFI, withTransports(TRANSPORT_ETHERNET, TRANSPORT_WIFI));
        assertEquals(ETHERNET, withTransports(TRANSPORT_VPN, TRANSPORT_ETHERNET));
        assertEquals(OTHERS, withTransports(TRANSPORT_BLUETOOTH));
        // VPN alone is not treated as Ethernet or mobile; it falls to OTHERS, like Bluetooth.
        assertEquals(OTHERS, withTransports(TRANSPORT_VPN));
        assertEquals(NO_NETWORK, withTransports());
        // With no active network info at all, the result is still NO_NETWORK rather than an error.
        shadowConnManager.setActiveNetworkInfo(null);
        assertEquals(NO_NETWORK, RTCNetworkReceiver.getNetworkTypes(context));
    }

    private RTCNetworkReceiver.Types legacy(int type, boolean available, boolean connected) {
        shadowConnManager.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, available, connected));
        return RTCNetworkReceiver.getNetworkTypes(context);
    }

    @Test
    public void beforeApi23OnlyAnAvailableConnectedNetworkCounts() {
        int sdk = Build.VERSION.SDK_INT;
        // Capabilities are set to cellular first, so the WIFI result below shows that the pre-23
        // path reads only NetworkInfo.
        withTransports(TRANSPORT_CELLULAR);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertEquals(WIFI, legacy(TYPE_WIFI, true, true));
            assertEquals(MOBILE, legacy(TYPE_MOBILE, true, true));
            assertEquals(ETHERNET, legacy(TYPE_ETHERNET, true, true));
            assertEquals(OTHERS, legacy(TYPE_BLUETOOTH, true, true));
            assertEquals(OTHERS, legacy(TYPE_VPN, true, true));
            assertEquals(NO_NETWORK, legacy(TYPE_WIFI, false, true));
            // The network must be both available and connected. Clearing either flag gives
            // NO_NETWORK, even for Wi-Fi.
            assertEquals(NO_NETWORK, legacy(TYPE_WIFI, true, false));
        } finally {
            // SDK_INT is a static field, so it is restored even when an assertion fails, keeping
            // later tests on the real level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aBroadcastLogsThroughTheCallbackAtLevelTwo() {
        broadcast(RTCNetworkReceiver.wifiChange);
        assertTrue(logs.get(0).startsWith("2 getNetworkState action:" + RTCNetworkReceiver.wifiChange));
        // The first line names the action. Every line, including the later ones, goes out at level
        // 2.
        assertTrue(logs.size() > 1 && logs.stream().allMatch(line -> line.startsWith("2 ")));
    }
}

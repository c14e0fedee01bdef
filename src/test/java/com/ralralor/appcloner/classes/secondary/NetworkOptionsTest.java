package com.ralralor.appcloner.classes.secondary;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ralralor.appcloner.classes.Clone;
import com.ralralor.appcloner.classes.secondary.util.NetworkUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Set;

import dalvik.system.BlockGuard;

import static com.ralralor.appcloner.classes.Clone.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

@RunWith(RobolectricTestRunner.class)
public class NetworkOptionsTest {
    /**
     * Captured before any option replaces it, so tearDown can put it back.
     */
    private final BlockGuard.Policy mLaxPolicy = getStaticField(BlockGuard.class, "LAX_POLICY");

    @After
    public void tearDown() throws Exception {
        ((Set<?>) getStaticField(NetworkUtils.class, "sDisabledKeys")).clear();
        setStaticField(BlockGuard.class, "LAX_POLICY", mLaxPolicy);
        // Socket's factory is process-wide; cleared so later tests get plain sockets.
        socketFactory(null);
        // The default authenticator is process-wide as well.
        Authenticator.setDefault(null);
    }

    private static ConnectivityManager cm() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // The network the process is bound to: "99" is the blocking one, "null" none.
    private static String bound() {
        // String.valueOf turns an unbound process's null network into "null".
        return String.valueOf(cm().getBoundNetworkForProcess());
    }

    @Test
    public void disableAllNetworkingBindsAfterDelayAndReenablesCountedFromInstall() throws Exception {
        Clone.start("{\"disableDelay\": 2, \"enableDelay\": 3}");
        // A 2 s disable delay: still free at 1900 ms, bound at 2000 ms.
        idle(1900);
        assertEquals("null", bound());
        idle(100);
        assertEquals("99", bound());
        assertEquals("Networking disabled.", ShadowToast.getTextOfLatestToast());
        // Enabling comes 3 s after the disable: still bound at 4900 ms, free at 5000 ms.
        idle(2900);
        assertEquals("99", bound());
        idle(100);
        assertEquals("null", bound());
        assertEquals("Networking enabled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disableAllNetworkingWithoutEnableDelayStaysOffWhileAnotherKeyHolds() throws Exception {
        Clone.start("{\"disableDelay\": 0, \"disableBackgroundNetworking\": true}");
        assertEquals("99", bound());
        // With no enable delay, a minute later it is still bound.
        idle(60000);
        ActivityController<?> activity = Clone.activity();
        // Background networking lets go in the foreground, but all-networking still holds its key.
        assertEquals("99", bound());
        activity.pause().stop();
    }

    @Test
    public void disableBackgroundNetworkingBindsOnlyWithoutStartedActivities() throws Exception {
        Clone.start("{\"disableBackgroundNetworking\": true}");
        assertEquals("99", bound());
        ActivityController<?> activity = Clone.activity();
        // A started activity releases the background key.
        assertEquals("null", bound());
        activity.pause().stop();
        // Rebinding comes a second after the last activity stops: free at 900 ms, bound at 1000
        // ms.
        idle(900);
        assertEquals("null", bound());
        idle(100);
        assertEquals("99", bound());
    }

    @Test
    public void disableMobileDataBlocksWithoutWifiAndNotificationEnablesIt() throws Exception {
        Context context = Clone.start("{\"disableMobileData\": true}");
        BlockGuard.Policy policy = getStaticField(BlockGuard.class, "LAX_POLICY");
        // The option replaces LAX_POLICY; without Wi-Fi, network use fails with this message.
        UnknownHostException e = assertThrows(UnknownHostException.class, policy::onNetwork);
        assertEquals("Wi-Fi not connected.", e.getMessage());
        assertEquals("99", bound());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification appears only once an activity is started.
        assertNull(shadowOf(nm).getNotification(987213456));

        ActivityController<?> activity = Clone.activity();
        Notification notification = shadowOf(nm).getNotification(987213456);
        assertEquals("Mobile data disabled", shadowOf(notification).getContentTitle().toString());
        // Sending the notification's intent enables mobile data: no throw, unbound, notification
        // gone, dialog shown.
        notification.contentIntent.send();
        idle(0);
        policy.onNetwork();
        assertEquals("null", bound());
        assertNull(shadowOf(nm).getNotification(987213456));
        assertEquals("Mobile data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        activity.pause().stop();
        // Stopping the activity does not bring the notification back.
        idle(1000);
        assertNull(shadowOf(nm).getNotification(987213456));
    }

    @Test
    public void disableMobileDataFollowsWifiBroadcasts() throws Exception {
        Context context = Clone.start("{\"disableMobileData\": true}");
        BlockGuard.Policy policy = getStaticField(BlockGuard.class, "LAX_POLICY");
        wifi(context, true);
        policy.onNetwork();
        assertEquals("null", bound());
        wifi(context, false);
        assertThrows(UnknownHostException.class, policy::onNetwork);
        assertEquals("99", bound());
    }

    private static void wifi(Context context, boolean connected) {
        // The receivers read the NetworkInfo from the extra; idle(0) lets them run.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        idle(0);
    }

    private static void addVpn(boolean connected) {
        // A VPN network with id 17; only the CONNECTED state unblocks.
        shadowOf(cm()).addNetwork(ShadowNetwork.newInstance(17), ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_VPN, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING));
    }

    @Test
    public void disableNetworkingWithoutVpnUnblocksWhenVpnConnects() throws Exception {
        Context context = Clone.start("{\"disableNetworkingWithoutVpn\": true}");
        assertEquals("99", bound());
        addVpn(false);
        // Each connectivity broadcast makes the option check again.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertEquals("99", bound());
        addVpn(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertEquals("null", bound());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("VPN active."));
    }

    @Test
    public void disableNetworkingWithoutVpnRechecksEveryTenSecondsWithoutBroadcast() throws Exception {
        Clone.start("{\"disableNetworkingWithoutVpn\": true}");
        ActivityController<?> activity = Clone.activity();
        addVpn(true);
        // With no broadcast, the check runs every 10 s: still bound at 9900 ms, free at 10000 ms.
        idle(9900);
        assertEquals("99", bound());
        idle(100);
        assertEquals("null", bound());
        activity.pause().stop();
    }

    @Test
    public void socksProxyInstallsSocketFactoryAndAnswersSocks5WithCredentials() throws Exception {
        Clone.start("{\"socksProxyHost\": \"127.0.0.1\", \"socksProxyPort\": 1080, \"socksProxyUsername\": \"u\", \"socksProxyPassword\": \"p\"}");
        // The factory installs the authenticator, then fails on JDK 17, whose SocksSocketImpl
        // lacks Android's (Proxy) constructor.
        assertThrows(RuntimeException.class, Socket::new);
        // Clearing the factory also returns the one the option installed.
        assertTrue(socketFactory(null).getClass().getName().startsWith(SocksProxy.class.getName()));
        PasswordAuthentication auth = Authenticator.requestPasswordAuthentication("127.0.0.1", null, 1080, "SOCKS5", "", "");
        assertEquals("u", auth.getUserName());
        assertArrayEquals("p".toCharArray(), auth.getPassword());
    }

    // Socket's process-wide factory can be set only once: swapped back so later tests get plain
    // sockets. Returns the previous factory.
    private static Object socketFactory(Object value) throws Exception {
        // Reflection, because setSocketImplFactory throws once a factory is set.
        Field factory = Socket.class.getDeclaredField("factory");
        factory.setAccessible(true);
        Object previous = factory.get(null);
        factory.set(null, value);
        return previous;
    }
}

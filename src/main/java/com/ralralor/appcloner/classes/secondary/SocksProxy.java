/*
 * Routes the app's java.net.Socket connections through a SOCKS proxy, optionally with a username
 * and password. install saves the credentials in static fields and registers a socket
 * implementation factory that builds a SOCKS-capable SocketImpl for the given host and port on
 * every new socket. Each factory call also wraps the current default Authenticator once. SOCKS5
 * credential requests then get the saved pair, while other requests go to the previous
 * authenticator through reflected private members of Authenticator. On Android N and N_MR1 only, a
 * hook on Socket.connect is added as well.
 */
package com.ralralor.appcloner.classes.secondary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

@SuppressLint("PrivateApi")
public class SocksProxy {
    private static final String TAG = SocksProxy.class.getSimpleName();

    /**
     * Reflected private members of java.net.Authenticator, resolved once in the static block; they
     * let MyAuthenticator fill in and invoke another authenticator's request state.
     */
    private static Field theAuthenticatorField;
    private static Method resetMethod;
    private static Field requestingHostField;
    private static Field requestingSiteField;
    private static Field requestingPortField;
    private static Field requestingProtocolField;
    private static Field requestingPromptField;
    private static Field requestingSchemeField;
    private static Method getPasswordAuthenticationMethod;

    /**
     * Static, so the factory lambda and MyAuthenticator see the values from the latest install
     * call.
     */
    private static String sSocksProxyUsername;
    private static String sSocksProxyPassword;

    static {
        // A lookup failure is logged and leaves that field and every later one null. Delegation
        // then fails inside its own catch and returns null. If theAuthenticatorField itself is
        // missing, no authenticator is ever installed.
        try {
            Class<Authenticator> authenticatorClass = Authenticator.class;
            theAuthenticatorField = authenticatorClass.getDeclaredField("theAuthenticator");
            theAuthenticatorField.setAccessible(true);
            resetMethod = authenticatorClass.getDeclaredMethod("reset");
            resetMethod.setAccessible(true);
            requestingHostField = authenticatorClass.getDeclaredField("requestingHost");
            requestingHostField.setAccessible(true);
            requestingSiteField = authenticatorClass.getDeclaredField("requestingSite");
            requestingSiteField.setAccessible(true);
            requestingPortField = authenticatorClass.getDeclaredField("requestingPort");
            requestingPortField.setAccessible(true);
            requestingProtocolField = authenticatorClass.getDeclaredField("requestingProtocol");
            requestingProtocolField.setAccessible(true);
            requestingPromptField = authenticatorClass.getDeclaredField("requestingPrompt");
            requestingPromptField.setAccessible(true);
            requestingSchemeField = authenticatorClass.getDeclaredField("requestingScheme");
            requestingSchemeField.setAccessible(true);
            getPasswordAuthenticationMethod = authenticatorClass.getDeclaredMethod("getPasswordAuthentication");
            getPasswordAuthenticationMethod.setAccessible(true);
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    public void install(Context context, final String socksProxyHost,
                        final int socksProxyPort,
                        final String socksProxyUsername,
                        final String socksProxyPassword) {
        // The password is never logged; only whether it is present shows, as ***.
        Log.i(TAG, "install; socksProxyHost: " + socksProxyHost +
                ", socksProxyPort: " + socksProxyPort +
                ", socksProxyUsername: " + socksProxyUsername +
                ", socksProxyPassword: " + (socksProxyPassword != null ? "***" : null));
        try {
            sSocksProxyUsername = socksProxyUsername;
            sSocksProxyPassword = socksProxyPassword;

            // Socket.setSocketImplFactory accepts one factory per process and throws
            // SocketException on a second call. A repeated install is therefore logged by the
            // outer catch: the first factory keeps its host and port, while the credential fields
            // above have already been overwritten.
            Socket.setSocketImplFactory(() -> {
                Log.i(TAG, "createSocketImpl; ");
                // Runs for each created socket, so the authenticator is checked at every
                // connection rather than only at install.
                maybeInstallAuthenticator();

                // InetSocketAddress resolves the host here. A port outside 0 to 65535 throws
                // IllegalArgumentException out of the factory, since this line sits outside the
                // try.
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(socksProxyHost, socksProxyPort));
                Log.i(TAG, "createSocketImpl; proxy: " + proxy);
                try {
                    // Below N, the proxy-aware constructor is the public PlainSocketImpl(Proxy).
                    // From N on, it is the non-public SocksSocketImpl(Proxy), which needs
                    // getDeclaredConstructor and setAccessible.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        @SuppressLint("PrivateApi")
                        Class<?> impl = Class.forName("java.net.PlainSocketImpl");
                        Constructor<?> constructor = impl.getConstructor(Proxy.class);
                        return (SocketImpl) constructor.newInstance(proxy);
                    } else {
                        @SuppressLint("PrivateApi")
                        Class<?> impl = Class.forName("java.net.SocksSocketImpl");
                        Constructor<?> constructor = impl.getDeclaredConstructor(Proxy.class);
                        constructor.setAccessible(true);
                        return (SocketImpl) constructor.newInstance(proxy);
                    }
                } catch (Exception e) {
                    // Reflection failures surface from socket creation as an unchecked
                    // RuntimeException.
                    throw new RuntimeException(e);
                }
            });

            // The connect hook is applied only on API 24 and 25; other versions keep the original
            // connect.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                Hooking.initHooking(context);
                Hooking.addHookClass(Hook.class);
                Log.i(TAG, "install; hooks installed");
            }

            Log.i(TAG, "install; SocksProxy installed");
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    private void maybeInstallAuthenticator() {
        // Without a username, no authenticator is installed and the default stays untouched.
        if (!TextUtils.isEmpty(sSocksProxyUsername)) {
            try {
                Authenticator originalAuthenticator = (Authenticator) theAuthenticatorField.get(null);
                // The instanceof check keeps repeated factory calls from wrapping a wrapper. The
                // previous default, possibly null, is kept for delegation.
                if (!(originalAuthenticator instanceof MyAuthenticator)) {
                    Authenticator.setDefault(new MyAuthenticator(originalAuthenticator));
                    Log.i(TAG, "maybeInstallAuthenticator; installed authenticator");
                }
            } catch (Throwable t) {
                Log.w(TAG, t);
            }
        }
    }

    private class MyAuthenticator extends Authenticator {
        private final Authenticator mOriginalAuthenticator;

        public MyAuthenticator(Authenticator originalAuthenticator) {
            mOriginalAuthenticator = originalAuthenticator;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // The protocol string is compared exactly, so only requests reporting "SOCKS5" receive
            // the saved credentials.
            if ("SOCKS5".equals(getRequestingProtocol())) {
                return new PasswordAuthentication(sSocksProxyUsername, sSocksProxyPassword.toCharArray());
            } else {
                return delegateRequestPasswordAuthentication(mOriginalAuthenticator, getRequestingHost(), getRequestingSite(), getRequestingPort(), getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme());
            }
        }

        private PasswordAuthentication delegateRequestPasswordAuthentication(Authenticator theAuthenticator,
                                                                             String host, InetAddress addr, int port,
                                                                             String protocol, String prompt, String scheme) {
            // Without a previous authenticator there is no one to ask, and null means no
            // credentials.
            if (theAuthenticator == null) {
                return null;
            }
            // getPasswordAuthentication on another instance is protected and reads that instance's
            // private request fields. So the fields are reset and set through reflection before
            // the call, and locking on the instance keeps two concurrent delegations from mixing
            // their fields.
            synchronized (theAuthenticator) {
                try {
                    resetMethod.invoke(theAuthenticator);
                    requestingHostField.set(theAuthenticator, host);
                    requestingSiteField.set(theAuthenticator, addr);
                    requestingPortField.set(theAuthenticator, port);
                    requestingProtocolField.set(theAuthenticator, protocol);
                    requestingPromptField.set(theAuthenticator, prompt);
                    requestingSchemeField.set(theAuthenticator, scheme);
                    return (PasswordAuthentication) getPasswordAuthenticationMethod.invoke(theAuthenticator);
                } catch (Throwable t) {
                    // Any reflection failure, or a failure in the delegate itself, counts as no
                    // credentials.
                    Log.w(TAG, t);
                    return null;
                }
            }
        }
    }

    /**
     * SandHook hook class for java.net.Socket. connectBackup holds the original
     * connect(SocketAddress, int) so that connectHook can call it.
     */
    @HookReflectClass("java.net.Socket")
    public static class Hook {
        @HookMethodBackup("connect")
        @MethodParams({SocketAddress.class, int.class})
        static Method connectBackup;

        // Any failure of the original connect is rethrown as a SocketException.
        @HookMethod("connect")
        @MethodParams({SocketAddress.class, int.class})
        public static void connectHook(Socket socket, SocketAddress endpoint, int timeout) throws IOException {
            try {
                // Runs the saved original connect on this socket with the same endpoint and
                // timeout.
                Hooking.callInstanceOrigin(connectBackup, socket, new Object[]{endpoint, timeout});
            } catch (Throwable t) {
                Log.i(TAG, "connect; rethrowing as SocketException; t: " + t);
                // The new SocketException has no message or cause, so the original error appears
                // only in the log.
                throw new SocketException();
            }
        }
    }
}

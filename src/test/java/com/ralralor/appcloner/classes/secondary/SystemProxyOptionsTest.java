package com.ralralor.appcloner.classes.secondary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountManager;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.IPowerManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.ralralor.appcloner.classes.Clone;
import com.swift.sandhook.SandHook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

@RunWith(RobolectricTestRunner.class)
public class SystemProxyOptionsTest {
    // Stands in for a system service binder: records each call's arguments, answers defaults.
    private static <T> T recorder(Class<T> type, Map<String, Object[]> calls) {
        // Only the last arguments per method name are kept, which is enough for presence checks.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.put(method.getName(), args);
            Class<?> r = method.getReturnType();
            // Zero for primitive returns so callers can unbox. Null otherwise.
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        }));
    }

    private static Object service(String name) {
        return RuntimeEnvironment.getApplication().getSystemService(name);
    }

    @Test
    public void disableWakeLocksDropsAcquireAndReleaseOnly() throws Exception {
        PowerManager pm = (PowerManager) service(Context.POWER_SERVICE);
        Map<String, Object[]> calls = new HashMap<>();
        // Installed before the start so the option wraps this recorder. Afterwards mService holds
        // the option's proxy, and the recorder sees only the calls passed through.
        setField(pm, "mService", recorder(IPowerManager.class, calls));
        Clone.start("{\"disableWakeLocks\": true}");
        IPowerManager proxied = getField(pm, "mService");
        proxied.acquireWakeLock(null, PowerManager.PARTIAL_WAKE_LOCK, "tag", "pkg", null, null, 0, null);
        proxied.releaseWakeLock(null, 0);
        // Neither acquire nor release was passed on to the service.
        assertTrue(calls.isEmpty());
        proxied.isInteractive();
        // Any other call still reaches the service.
        assertTrue(calls.containsKey("isInteractive"));
    }

    @Test
    public void nullSearchManagerAnswersNull() throws Exception {
        Clone.start("{\"nullSearchManager\": true}");
        SearchManager sm = (SearchManager) service(Context.SEARCH_SERVICE);
        // The binder is swapped for a proxy whose handler is declared inside NullSearchManager.
        assertEquals(NullSearchManager.class, Proxy.getInvocationHandler(getField(sm, "mService")).getClass().getEnclosingClass());
        assertNull(sm.getGlobalSearchActivity());
        assertNull(sm.getSearchablesInGlobalSearch());
    }

    @Test
    public void privateAccountsKeepsAccountsInPreferencesAcrossStarts() throws Exception {
        AccountManager am = (AccountManager) service(Context.ACCOUNT_SERVICE);
        Map<String, Object[]> calls = new HashMap<>();
        // Android's AccountManager always holds the service binder; Robolectric leaves it null.
        setField(am, "mService", recorder(IAccountManager.class, calls));
        Clone.start("{\"privateAccounts\": true}");
        Account account = new Account("me", "com.example");
        Bundle userData = new Bundle();
        userData.putString("k", "v");
        IAccountManager proxied = getField(am, "mService");
        assertTrue(proxied.addAccountExplicitly(account, "pw", userData, "pkg"));
        // A null account is refused rather than stored.
        assertFalse(proxied.addAccountExplicitly(null, "pw", null, "pkg"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("app_cloner_private_accounts"));

        // The next start reads them back from the preferences.
        setField(am, "mService", recorder(IAccountManager.class, calls));
        // The fresh recorder shares the same map, so the check below covers both starts.
        Clone.start("{\"privateAccounts\": true}");
        proxied = getField(am, "mService");
        assertArrayEquals(new Account[]{account}, proxied.getAccountsAsUser(null, 0, "pkg"));
        assertEquals("pw", proxied.getPassword(account));
        assertEquals("v", proxied.getUserData(account, "k"));
        // No account call reached the real service in either start.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void disableLogcatLoggingSilencesStandardStreamsAndHooksEveryLogMethod() throws Exception {
        Class<?> hook = DisableLogcatLogging.Hook.class;
        // Entries left by an earlier start of this option are dropped, so the count below sees
        // only this start's hooks.
        SandHook.sHookedMethods.removeIf(pair -> pair[1].getDeclaringClass() == hook);
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Both streams go to one buffer and are restored in finally, so a failure cannot leave
        // later tests without output.
        System.setOut(new PrintStream(written, true));
        System.setErr(new PrintStream(written, true));
        try {
            Clone.start("{\"disableLogcatLogging\": true}");
            System.out.println("out");
            System.err.println("err");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals("", written.toString());
        // Exactly one hooked pair per method declared on Hook, each one targeting an
        // android.util.Log method.
        assertEquals(hook.getDeclaredMethods().length, SandHook.sHookedMethods.stream()
                .filter(pair -> pair[1].getDeclaringClass() == hook && pair[0].getDeclaringClass() == android.util.Log.class).count());
        // Called directly, the hook reports 0 and writes nothing to the log.
        assertEquals(0, DisableLogcatLogging.Hook.printlnHook(android.util.Log.ERROR, "T", "m"));
        assertTrue(ShadowLog.getLogsForTag("T").isEmpty());
    }
}

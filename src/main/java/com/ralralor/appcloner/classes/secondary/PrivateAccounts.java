/*
 * Keeps accounts that the app adds through AccountManager in the app's own default
 * SharedPreferences, answering the handled calls without passing them on. init fetches the app's
 * AccountManager and makes a GetSystemServiceHook return that one instance for the account
 * service. It then hands an anonymous GenericProxy to installMemberField together with that
 * manager and the field name mService. The proxy answers five method names from an in-memory map
 * of AccountKey to AccountValue, which is loaded once when the proxy is built and saved after each
 * change.
 */
package com.ralralor.appcloner.classes.secondary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.ralralor.appcloner.classes.secondary.util.GenericProxy;
import com.ralralor.appcloner.classes.secondary.util.GetSystemServiceHook;
import com.ralralor.appcloner.classes.secondary.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivateAccounts {
    private static final String TAG = PrivateAccounts.class.getSimpleName();
    /**
     * Key under which the whole account map is stored as one Base64 string; load and save both use
     * it, so changing it strands accounts already saved.
     */
    private static final String PREF_KEY_APP_CLONER_PRIVATE_ACCOUNTS = "app_cloner_private_accounts";

    public void init(final Context context) {
        Log.i(TAG, "init; ");

        try {
            // Fetched once, before either hook is installed: the service hook returns this same
            // object, and it is the one whose mService field is given to the proxy.
            final AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            new GetSystemServiceHook() {
                @Override
                protected Object onGetSystemService(Object systemService) {
                    Log.i(TAG, "onGetSystemService; systemService: " + systemService + ", accountManager: " + accountManager);
                    return accountManager;
                }
            }.install(context, Context.ACCOUNT_SERVICE);

            // Calls are told apart by method.getName() alone, so overloads sharing a name go
            // through the same branch, and arguments are read by fixed position.
            new GenericProxy() {
                // AccountKey equality is name plus type, so the map holds one entry per account;
                // loadAccounts may replace this map with the stored one.
                private HashMap<AccountKey, AccountValue> mAccounts = new HashMap<>();
                private SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                {
                    // Field initializers above run first in textual order, so mPreferences is
                    // already set when loadAccounts reads it.
                    loadAccounts();
                }

                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Adding an account whose name and type are already stored replaces the old
                    // entry whole, so its earlier user data is lost; the map is saved after each
                    // add.
                    if ("addAccountExplicitly".equals(method.getName())) {
                        Account account = (Account) args[0];
                        String password = (String) args[1];
                        Bundle userData = (Bundle) args[2];
                        Log.i(TAG, "invoke; addAccountExplicitly; account: " + account + ", password: " + (password != null ? "***" : null) + ", userData: " + userData);

                        // A null account is refused with false, and nothing is stored or saved.
                        if (account == null) {
                            return false;
                        }

                        AccountValue accountValue = new AccountValue();
                        accountValue.password = password;
                        if (userData != null) {
                            for (String key : userData.keySet()) {
                                // Values are read with getString; a read that throws is logged and
                                // skipped, so the remaining keys are still copied.
                                try {
                                    accountValue.userData.put(key, userData.getString(key));
                                } catch (Exception e) {
                                    Log.w(TAG, e);
                                }
                            }
                        }
                        mAccounts.put(new AccountKey(account), accountValue);
                        saveAccounts();
                        return true;
                    }

                    // Ignores its arguments and lists every stored account in HashMap iteration
                    // order, not insertion order; with no accounts the result is an empty array.
                    if ("getAccountsAsUser".equals(method.getName())) {
                        Log.i(TAG, "invoke; getAccountsAsUser");

                        List<Account> accounts = new ArrayList<>();
                        for (AccountKey accountKey : mAccounts.keySet()) {
                            accounts.add(accountKey.toAccount());
                        }
                        return accounts.toArray(new Account[0]);
                    }

                    if ("getPassword".equals(method.getName())) {
                        Account account = (Account) args[0];
                        Log.i(TAG, "invoke; getPassword; account: " + account);

                        AccountValue accountValue = mAccounts.get(new AccountKey(account));
                        return accountValue != null ? accountValue.password : null;
                    }

                    if ("setUserData".equals(method.getName())) {
                        Account account = (Account) args[0];
                        String key = (String) args[1];
                        String value = (String) args[2];
                        Log.i(TAG, "invoke; setUserData; account: " + account + ", key: " + key + ", value: " + value);

                        AccountValue accountValue = mAccounts.get(new AccountKey(account));
                        // No entry is created for an unknown account, yet the map is still saved.
                        if (accountValue != null) {
                            accountValue.userData.put(key, value);
                        }
                        saveAccounts();
                        return null;
                    }

                    if ("getUserData".equals(method.getName())) {
                        Account account = (Account) args[0];
                        String key = (String) args[1];
                        Log.i(TAG, "invoke; getUserData; account: " + account + ", key: " + key);

                        AccountValue accountValue = mAccounts.get(new AccountKey(account));
                        // null both when the account is unknown and when it has no value under
                        // this key.
                        return accountValue != null ? accountValue.userData.get(key) : null;
                    }

                    // Calls not named above go to GenericProxy's invoke; a failure is logged and
                    // rethrown unchanged, so the caller still sees it.
                    try {
                        return super.invoke(proxy, method, args);
                    } catch (Throwable t) {
                        Log.w(TAG, t);
                        throw t;
                    }
                }

                // The raw cast is unchecked, so a stored object that is not a HashMap fails here
                // with ClassCastException and ends in the catch below, as a decode error does.
                @SuppressWarnings("unchecked")
                private void loadAccounts() {
                    try {
                        String string = mPreferences.getString(PREF_KEY_APP_CLONER_PRIVATE_ACCOUNTS, "");
                        Log.i(TAG, "loadAccounts; string length: " + string.length());

                        mAccounts = (HashMap) PrivateAccounts.fromString(string);
                        Log.i(TAG, "loadAccounts; mAccounts: " + mAccounts);
                    } catch (Exception e) {
                        // nothing stored yet or unreadable; keep the empty map
                    }
                }

                // Serializes the whole map on each call; apply() writes asynchronously, and a
                // serialization failure is only logged, so the earlier stored string stays.
                private void saveAccounts() {
                    try {
                        Log.i(TAG, "saveAccounts; mAccounts: " + mAccounts);

                        String string = PrivateAccounts.toString(mAccounts);
                        Log.i(TAG, "saveAccounts; string length: " + string.length());

                        mPreferences.edit()
                                .putString(PREF_KEY_APP_CLONER_PRIVATE_ACCOUNTS, string)
                                .apply();
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }
            }.installMemberField(accountManager, "mService");

            Log.i(TAG, "init; AccountManager hook installed");
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    /**
     * Uses Java serialization, so every object reachable from o must be Serializable, which is why
     * AccountKey and AccountValue implement it; NO_WRAP keeps the Base64 on one line for a
     * preference value.
     */
    private static String toString(Serializable o) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(o);
        oos.close();
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Undoes toString with the same Base64 flag and reads back a single object, which the caller
     * casts.
     */
    private static Object fromString(String s) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP)));
        Object o = ois.readObject();
        ois.close();
        return o;
    }

    private static class AccountKey implements Serializable {
        private static final long serialVersionUID = 1L;
        final String name;
        final String type;

        AccountKey(Account account) {
            this.name = account.name;
            this.type = account.type;
        }

        Account toAccount() {
            return new Account(name, type);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AccountKey that = (AccountKey) o;

            if (!name.equals(that.name)) return false;
            return type.equals(that.type);

        }

        @Override
        public int hashCode() {
            // 31-based combination of both fields, kept consistent with equals; for example, name
            // "a" (97) and type "b" (98) give 31*97+98 = 3105.
            int result = name.hashCode();
            result = 31 * result + type.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "AccountKey{" +
                    "name='" + name + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    private static class AccountValue implements Serializable {
        private static final long serialVersionUID = 1L;
        String password;
        String authToken;
        Map<String, String> userData = new HashMap<>();

        @Override
        public String toString() {
            // The password is masked as *** so the map can be logged by load and save.
            return "AccountValue{" +
                    "password='" + (password != null ? "***" : null) + '\'' +
                    "authToken='" + authToken + '\'' +
                    ", userData=" + userData +
                    '}';
        }
    }
}

package com.ralralor.appcloner.classes.secondary;

import android.os.Environment;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.ralralor.appcloner.classes.Clone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import libcore.io.Libcore;
import libcore.io.Os;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

@RunWith(RobolectricTestRunner.class)
public class StorageOptionsTest {
    private static final String PKG = "com.example.clonedapp";

    /**
     * Saved so tearDown can put the real platform back, since setUp replaces Libcore.os for every
     * test.
     */
    private final Os mOs = Libcore.os;
    /**
     * Restored in tearDown, so whatever a start does to Environment's current user does not carry
     * into the next test.
     */
    private final Object mUser = getStaticField(Environment.class, "sCurrentUser");
    private final Map<String, Object[]> mCalls = new HashMap<>();
    /**
     * Read when the test object is built, before any option starts, so expected paths are built
     * from the unredirected storage root.
     */
    private final String mExt = Environment.getExternalStorageDirectory().getPath();

    // The platform below the options: records each call's arguments and answers defaults.
    @Before
    public void setUp() {
        Libcore.os = (Os) Proxy.newProxyInstance(Os.class.getClassLoader(), new Class<?>[]{Os.class}, (proxy, method, args) -> {
            mCalls.put(method.getName(), args);
            Class<?> r = method.getReturnType();
            // Primitive returns get their zero value, since unboxing a null would throw. Every
            // other return, void included, gets null.
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
    }

    @After
    public void tearDown() {
        Libcore.os = mOs;
        setStaticField(Environment.class, "sCurrentUser", mUser);
    }

    // The path that reached the platform's stat.
    private String stat(String path) throws ErrnoException {
        Libcore.os.stat(path);
        // Only the latest arguments per method name are kept, so this reads the stat just made.
        return (String) mCalls.get("stat")[0];
    }

    @Test
    public void sandboxExternalStorageRedirectsPathsIntoPackageFolder() throws Exception {
        Clone.start("{\"sandboxExternalStorage\": true}");
        assertEquals(mExt + "/" + PKG + "/notes.txt", stat(mExt + "/notes.txt"));
        // /sdcard paths are redirected as well, and keep their own prefix.
        assertEquals("/sdcard/" + PKG + "/notes.txt", stat("/sdcard/notes.txt"));
        Libcore.os.open(mExt + "/a/b", OsConstants.O_RDONLY, 0);
        assertEquals(mExt + "/" + PKG + "/a/b", mCalls.get("open")[0]);
        // Starting the option creates the package folder on disk.
        assertTrue(new File(mExt, PKG).isDirectory());
    }

    @Test
    public void sandboxExternalStorageLeavesPublicFoldersOwnDataAndOtherPathsAlone() throws Exception {
        // Android's public folders lie under the storage root; Robolectric puts them elsewhere.
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(mExt));
        Clone.start("{\"sandboxExternalStorage\": true}");
        assertEquals(mExt + "/DCIM/a.jpg", stat(mExt + "/DCIM/a.jpg"));
        assertEquals(mExt + "/Android/data/" + PKG + "/x", stat(mExt + "/Android/data/" + PKG + "/x"));
        assertEquals(mExt + "/Android/x", stat(mExt + "/" + PKG + "/Android/x"));
        assertEquals("/data/data/x", stat("/data/data/x"));
    }

    // Whether an open reached the platform; a rejected one fails as a denied open.
    private boolean opens(String path) {
        // Cleared so an earlier open cannot make this one look as if it reached the platform.
        mCalls.clear();
        try {
            Libcore.os.open(path, OsConstants.O_RDONLY, 0);
        } catch (ErrnoException e) {
            // The recorder never throws, so any ErrnoException comes from the option and must be
            // EACCES.
            assertEquals(OsConstants.EACCES, e.errno);
        }
        return mCalls.containsKey("open");
    }

    @Test
    public void disablePhotoMediaAccessRejectsMediaFolders() throws Exception {
        Clone.start("{\"disablePhotoMediaAccess\": true}");
        assertFalse(opens("/sdcard/DCIM/x"));
        // Android/data under a storage root stays reachable.
        assertTrue(opens("/sdcard/Android/data/x"));
    }

    @Test
    public void disablePhotoMediaAccessCoversEveryStorageRoot() throws Exception {
        Clone.start("{\"disablePhotoMediaAccess\": true}");
        assertFalse(opens(mExt + "/Pictures/p.jpg"));
        // Media folders are rejected under /mnt/sdcard, the emulated user root and removable
        // volumes alike.
        assertFalse(opens("/mnt/sdcard/Download/f"));
        assertFalse(opens("/storage/emulated/0/Music/m.mp3"));
        assertFalse(opens("/storage/ABCD-1234/Movies/m.mp4"));
        // Android/obb on a removable volume is still let through.
        assertTrue(opens("/storage/ABCD-1234/Android/obb/x"));
        assertTrue(opens("/data/data/x"));
    }
}

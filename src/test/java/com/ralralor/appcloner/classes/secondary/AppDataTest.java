package com.ralralor.appcloner.classes.secondary;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;

import com.ralralor.appcloner.classes.StartProvider;
import com.ralralor.appcloner.classes.secondary.util.XorInputStream;
import com.ralralor.appcloner.classes.secondary.util.XorOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import static com.ralralor.appcloner.classes.Clone.idle;
import static com.ralralor.appcloner.classes.Clone.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
    private static final String ORIG = "com.example.orig";
    /**
     * With bundleAppData false, only the export and import files in the cloner's cache are used.
     * The original package name is also the XOR key used by writeXor and the export reader.
     */
    private static final String SETTINGS = "{\"bundleAppData\": false, \"originalPackageName\": \"" + ORIG + "\"}";
    private static final File CLONER_CACHE = new File("/data/data/com.ralralor.appcloner/cache");

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The export and import files are named after this app's package, inside the cloner's cache.
     */
    private final File mExport = new File(CLONER_CACHE, "export-" + mApp.getPackageName() + ".data");
    private final File mImport = new File(CLONER_CACHE, "import-" + mApp.getPackageName() + ".data");
    private File mCreated;

    @Before
    public void setUp() throws Exception {
        reset();
        // the cloner's cache is outside the app: made for the test and removed after it
        mCreated = CLONER_CACHE;
        // Walks up to the highest missing ancestor, which is the first directory mkdirs will
        // create.
        while (!mCreated.getParentFile().exists()) {
            mCreated = mCreated.getParentFile();
        }
        // null means the cache already existed, so tearDown removes no directories.
        mCreated = mCreated.exists() ? null : mCreated;
        CLONER_CACHE.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        reset();
        mExport.delete();
        mImport.delete();
        // Deletes from the cache upward until the first created directory is gone. It stops early
        // at any directory that is not empty, because delete fails there.
        for (File f = CLONER_CACHE; mCreated != null && f.delete() && !f.equals(mCreated); f = f.getParentFile()) {
        }
    }

    private static void reset() throws Exception {
        // The flag is static and survives across starts and tests. Clearing it lets the next start
        // export or import again.
        Field field = AppData.class.getDeclaredField("sExportedImported");
        field.setAccessible(true);
        field.set(null, false);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private File internal(String name) {
        return new File(mApp.getFilesDir(), name);
    }

    private File external(String name) {
        return new File(mApp.getExternalFilesDir(null), name);
    }

    private CharSequence notificationText() {
        // AppData's status notification is looked up by this fixed id.
        Notification n = shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(264823211);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            // Only the app cloner's own actions are collected, and each must be addressed to its
            // package.
            if (intent.getAction().equals("com.ralralor.appcloner." + action)) {
                assertEquals("com.ralralor.appcloner", intent.getPackage());
                list.add(intent);
            }
        }
        return list;
    }

    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate between entry name and text. An odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    private static void writeXor(File file, byte[] data) throws Exception {
        try (OutputStream os = new XorOutputStream(new FileOutputStream(file), ORIG.getBytes("UTF-8"))) {
            os.write(data);
        }
    }

    private void assertImported(Intent done) {
        assertEquals("Successfully imported app data.", notificationText().toString());
        assertEquals(mApp.getPackageName(), done.getStringExtra("package_name"));
        assertNull(done.getStringExtra("error_message"));
    }

    @Test
    public void exportWritesXorKeyedZip() throws Exception {
        write(internal("a.txt"), "alpha");
        write(external("b.txt"), "beta");
        // An empty export file asks for an export, and the exported archive replaces its content.
        write(mExport, "");
        start(SETTINGS);
        idle(300);
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new XorInputStream(Files.newInputStream(mExport.toPath()), ORIG.getBytes("UTF-8")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(zip.readAllBytes(), "UTF-8"));
            }
        }
        // Internal entries are stored under INTERNAL/ with their path below the data directory.
        // External entries go under EXTERNAL/ followed by the external files directory's own name.
        assertEquals("alpha", entries.get("INTERNAL/files/a.txt"));
        assertEquals("beta", entries.get("EXTERNAL/" + mApp.getExternalFilesDir(null).getName() + "/b.txt"));
        assertEquals("Successfully exported app data.", notificationText().toString());
        // The status broadcast reads "exporting_files,1/<total>" after the first file.
        assertTrue(broadcasts("APP_DATA_STATUS").get(0).getStringExtra("status").matches("exporting_files,1/\\d+"));
        Intent done = broadcasts("GET_APP_DATA_DONE").get(0);
        assertEquals(mApp.getPackageName(), done.getStringExtra("package_name"));
        assertNull(done.getStringExtra("error_message"));
    }

    @Test
    public void importOfExportRestoresSameFiles() throws Exception {
        write(internal("a.txt"), "alpha");
        write(internal("dir/c.txt"), "gamma");
        write(external("b.txt"), "beta");
        write(mExport, "");
        start(SETTINGS);
        idle(300);
        // Renaming the export to the import name turns it into an import request for the same app.
        assertTrue(mExport.renameTo(mImport));
        write(internal("a.txt"), "changed");
        write(internal("new.txt"), "new");
        external("b.txt").delete();
        // Without clearing the flag, the second start would neither import nor export.
        reset();
        start(SETTINGS);
        idle(300);
        assertEquals("alpha", read(internal("a.txt")));
        assertEquals("gamma", read(internal("dir/c.txt")));
        assertEquals("beta", read(external("b.txt")));
        // Import replaces the data rather than merging into it: a file absent from the archive is
        // deleted.
        assertFalse(internal("new.txt").exists());
        assertImported(broadcasts("SET_APP_DATA_DONE").get(0));
    }

    @Test
    public void importSkipsEntriesOutsideDataDir() throws Exception {
        File dataDir = mApp.getFilesDir().getParentFile();
        // Entries containing ".." that resolve outside the data directories must be skipped. The
        // valid entry is still written, and the import still counts as successful.
        writeXor(mImport, zip("INTERNAL/files/in.txt", "in", "INTERNAL/../escaped.txt", "x", "EXTERNAL/../../escaped2.txt", "y"));
        start(SETTINGS);
        idle(300);
        assertEquals("in", read(internal("in.txt")));
        assertFalse(new File(dataDir.getParentFile(), "escaped.txt").exists());
        assertFalse(new File(mApp.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile(), "escaped2.txt").exists());
        assertImported(broadcasts("SET_APP_DATA_DONE").get(0));
    }

    @Test
    public void bundledAppDataImportedOnFirstStartOnly() throws Exception {
        // an asset package that holds .appDataFile, as the cloner bundles it
        File apk = new File(mApp.getCacheDir(), "bundle.apk");
        ByteArrayOutputStream xor = new ByteArrayOutputStream();
        try (OutputStream os = new XorOutputStream(xor, ORIG.getBytes("UTF-8"))) {
            os.write(zip("INTERNAL/files/bundled.txt", "bundled"));
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/.appDataFile"));
            zip.write(xor.toByteArray());
        }
        // An AssetManager over the test APK, so getAssets() serves assets/.appDataFile.
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Context context = new ContextWrapper(mApp) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        String settings = "{\"bundleAppData\": true, \"originalPackageName\": \"" + ORIG + "\"}";
        StartProvider.startOptions(context, new JSONObject(settings));
        idle(300);
        assertEquals("bundled", read(internal("bundled.txt")));
        assertEquals("Successfully imported app data.", notificationText().toString());
        // A bundled import is reported only by the notification, with no SET_APP_DATA_DONE
        // broadcast.
        assertTrue(broadcasts("SET_APP_DATA_DONE").isEmpty());
        write(internal("bundled.txt"), "changed");
        // Even with the flag cleared, a second start does not import the bundle again, so the
        // changed content survives.
        reset();
        StartProvider.startOptions(context, new JSONObject(settings));
        idle(300);
        assertEquals("changed", read(internal("bundled.txt")));
    }

    @Test
    public void legacyAesFileImports() throws Exception {
        String orig = "com.ex";
        // The older format is AES/ECB. Here the key is "com.ex" (6 bytes) padded with 10
        // underscores to 16 bytes, which is an AES-128 key.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("com.ex__________".getBytes("UTF-8"), "AES"));
        try (OutputStream os = new CipherOutputStream(new FileOutputStream(mImport), cipher)) {
            os.write(zip("INTERNAL/files/legacy.txt", "old"));
        }
        start("{\"bundleAppData\": false, \"originalPackageName\": \"" + orig + "\"}");
        idle(300);
        assertEquals("old", read(internal("legacy.txt")));
        assertImported(broadcasts("SET_APP_DATA_DONE").get(0));
    }

    @Test
    public void corruptFileReported() throws Exception {
        write(internal("kept.txt"), "kept");
        write(mImport, "not an app data file");
        start(SETTINGS);
        idle(300);
        assertEquals("Corrupt or unsupported app data file.", notificationText().toString());
        assertEquals("Corrupt or unsupported app data file.", broadcasts("SET_APP_DATA_DONE").get(0).getStringExtra("error_message"));
        // A corrupt file fails before any app data is touched.
        assertEquals("kept", read(internal("kept.txt")));
    }

    // The "preparing files" progress counts the bytes read, also those read one at a time.
    @Test
    public void preparingProgressCountsBytesRead() throws Exception {
        File file = new File(mApp.getCacheDir(), "big.data");
        // 110000 bytes, shown as 107.4 KB because 110000 / 1024 = 107.42.
        byte[] data = new byte[110000];
        Arrays.fill(data, (byte) 'A');
        Files.write(file.toPath(), data);
        Method method = AppData.class.getDeclaredMethod("getAppDataFileInputStream", Context.class, File.class, long.class);
        method.setAccessible(true);
        // The private method is called through reflection, with file.length() passed as the total
        // for progress.
        try (InputStream is = (InputStream) method.invoke(new AppData(), mApp, file, file.length())) {
            for (int i = 0; i < 107519; i++) {
                is.read();
            }
            // Reading byte 107519 sends no progress report yet. The read of byte 107520 (105 ×
            // 1024, shown as 105.0 KB) sends the first.
            assertTrue(broadcasts("APP_DATA_STATUS").isEmpty());
            is.read();
            assertEquals("preparing_files,107520/110000", broadcasts("APP_DATA_STATUS").get(0).getStringExtra("status"));
            assertEquals("105.0 KB / 107.4 KB", notificationText().toString());
        }
    }
}

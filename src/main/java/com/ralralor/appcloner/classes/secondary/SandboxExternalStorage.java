package com.ralralor.appcloner.classes.secondary;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Environment;
import android.os.UserHandle;
import android.system.ErrnoException;
import android.system.StructStat;
import android.system.StructStatVfs;
import android.text.TextUtils;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import libcore.io.ForwardingOs;
import libcore.io.Libcore;
import libcore.io.Os;

public class SandboxExternalStorage {
    private static final String TAG = SandboxExternalStorage.class.getSimpleName();

    public void init(Context context) {
        try {
            Libcore.os = new MyOs(context, Libcore.os);
            Log.i(TAG, "install; SandboxExternalStorage installed");

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private class MyOs extends ForwardingOs {
        private static final String ENV_EXTERNAL_STORAGE = "EXTERNAL_STORAGE";

        private String mPackageName;

        private String mOldPath;
        private String mNewPath;

        private String mOldPath2;
        private String mNewPath2;

        private File mMkDir;
        private File mMkDir2;

        // Per thread: it only keeps mkdirs' own file calls from coming back here.
        private final ThreadLocal<Boolean> mIgnoreReplacePath = new ThreadLocal<>();

        private List<String> mExcludedPaths = new ArrayList<>();

        MyOs(Context context, Os os) {
            super(os);

            mPackageName = context.getPackageName();

            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            mOldPath = externalStorageDirectory.getPath();
            mOldPath2 = "/sdcard";

            File sandboxDir = new File(externalStorageDirectory, mPackageName);
            mNewPath = sandboxDir.getPath();
            mNewPath2 = "/sdcard/" + mPackageName;

            mMkDir = new File(mNewPath);
            mMkDir2 = new File(mNewPath2);
            mkdirs();

            addExcludedPath(Environment.DIRECTORY_MUSIC);
            addExcludedPath(Environment.DIRECTORY_PODCASTS);
            addExcludedPath(Environment.DIRECTORY_RINGTONES);

            addExcludedPath(Environment.DIRECTORY_ALARMS);
            addExcludedPath(Environment.DIRECTORY_NOTIFICATIONS);

            addExcludedPath(Environment.DIRECTORY_PICTURES);
            addExcludedPath(Environment.DIRECTORY_MOVIES);
            addExcludedPath(Environment.DIRECTORY_DOWNLOADS);
            addExcludedPath(Environment.DIRECTORY_DCIM);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                addExcludedPath(Environment.DIRECTORY_DOCUMENTS);
            }

            Log.i(TAG, "SandboxExternalStorageOs; mPackageName: " + mPackageName +
                    ", mOldPath: " + mOldPath + ", mNewPath: " + mNewPath +
                    ", mOldPath2: " + mOldPath2 + ", mNewPath2: " + mNewPath2 +
                    ", mMkDir: " + mMkDir + ", mMkDir2: " + mMkDir2 +
                    ", mExcludedPaths: " + mExcludedPaths);

            hookIntoEnvironmentGetExternalStorageDirectory();
            updateExternalDirs(context);
        }

        private void hookIntoEnvironmentGetExternalStorageDirectory() {
            try {
                int userId = (int) UserHandle.class.getMethod("myUserId").invoke(null);
                Log.i(TAG, "hookIntoEnvironmentGetExternalStorageDirectory; myUserId: " + userId);

                Field currentUserField = Environment.class.getDeclaredField("sCurrentUser");
                currentUserField.setAccessible(true);

                Environment.UserEnvironment originalUserEnvironment = (Environment.UserEnvironment) currentUserField.get(null);
                Log.i(TAG, "hookIntoEnvironmentGetExternalStorageDirectory; originalUserEnvironment: " + originalUserEnvironment);

                Environment.UserEnvironment newUserEnvironment = new Environment.UserEnvironment(userId) {
                    @Override
                    public File[] getExternalDirs() {
                        File[] externalDirs = originalUserEnvironment.getExternalDirs();
                        for (int i = 0; i < externalDirs.length; i++) {
                            externalDirs[i] = new File(replacePath(externalDirs[i].getPath()));
                        }
                        return externalDirs;
                    }
                };

                currentUserField.set(null, newUserEnvironment);

            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        private void updateExternalDirs(Context context) {
            try {
                try {
                    File[] obbDirs = context.getObbDirs();
                    Log.i(TAG, "updateExternalDirs; obbDirs: " + Arrays.asList(obbDirs));

                } catch (NoSuchMethodError ignored) {
                } catch (Exception e) {
                    Log.w(TAG, e);
                }

                try {
                    File[] externalFilesDirs = context.getExternalFilesDirs(null);
                    Log.i(TAG, "updateExternalDirs; externalFilesDirs: " + Arrays.asList(externalFilesDirs));

                } catch (NoSuchMethodError ignored) {
                } catch (Exception e) {
                    Log.w(TAG, e);
                }

                try {
                    File[] externalCacheDirs = context.getExternalCacheDirs();
                    Log.i(TAG, "updateExternalDirs; externalCacheDirs: " + Arrays.asList(externalCacheDirs));

                } catch (NoSuchMethodError ignored) {
                } catch (Exception e) {
                    Log.w(TAG, e);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    File[] externalMediaDirs = context.getExternalMediaDirs();
                    Log.i(TAG, "updateExternalDirs; externalMediaDirs: " + Arrays.asList(externalMediaDirs));
                }

                context = context.getApplicationContext();

                Field mBaseField = ContextWrapper.class.getDeclaredField("mBase");
                mBaseField.setAccessible(true);
                Object base = mBaseField.get(context);

                updateExternalDirs(base, "mExternalObbDirs");
                updateExternalDirs(base, "mExternalFilesDirs");
                updateExternalDirs(base, "mExternalCacheDirs");
                updateExternalDirs(base, "mExternalMediaDirs");

                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                Log.i(TAG, "updateExternalDirs; externalStorageDirectory: " + externalStorageDirectory);
                File androidDir = new File(externalStorageDirectory, "Android");
                Log.i(TAG, "updateExternalDirs; androidDir: " + androidDir);
                if (androidDir.getPath().contains(mPackageName)) {
                    if (!Utils.deleteDirectory(androidDir)) {
                        Log.i(TAG, "updateExternalDirs; failed to delete androidDir: " + androidDir);
                    }
                }

            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        private void updateExternalDirs(Object base, String fieldName) {
            try {
                Field dirsField = base.getClass().getDeclaredField(fieldName);
                dirsField.setAccessible(true);
                File[] dirs = (File[]) dirsField.get(base);
                if (dirs != null) {
                    for (int i = 0; i < dirs.length; i++) {
                        String path = dirs[i].getPath();
                        Log.i(TAG, "updateExternalDirs; path: " + path);
                        String newPath = path.replace("/" + mPackageName + "/Android/", "/Android/");
                        Log.i(TAG, "updateExternalDirs; newPath: " + newPath);
                        dirs[i] = new File(newPath);
                    }
                }
            } catch (NoSuchFieldException ignored) {
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        private void addExcludedPath(String type) {
            try {
                String path = Environment.getExternalStoragePublicDirectory(type).getPath();
                if (!TextUtils.isEmpty(path)) {
                    mExcludedPaths.add(path);
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        private void mkdirs() {
            if ((mMkDir != null) && mkdir(mMkDir)) {
                mMkDir = null;
            }
            if ((mMkDir2 != null) && mkdir(mMkDir2)) {
                mMkDir2 = null;
            }
        }

        private boolean mkdir(File mkDir) {
            try {
                if ((mkDir.exists() && mkDir.isDirectory()) || mkDir.mkdirs()) {
                    Log.i(TAG, "mkdir; directory exists/created; mkDir: " + mkDir);
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            Log.i(TAG, "mkdir; directory NOT created; mMkDir: " + mkDir);
            return false;
        }

        private String replacePath(String path) {
            if ((mOldPath == null) || (mNewPath == null) || (path == null) || Boolean.TRUE.equals(mIgnoreReplacePath.get())) {
                return path;
            }
            if (path.startsWith("/acct/") || path.startsWith("/vendor/")) {
                return path;
            }
            if (path.contains(mPackageName)) {
                return path.replace("/" + mPackageName + "/Android/", "/Android/");
            }

            for (String excludedPath : mExcludedPaths) {
                if (path.equals(excludedPath) || path.startsWith(excludedPath + "/")) {
                    return path;
                }
            }

            mIgnoreReplacePath.set(true);
            try {
                mkdirs();
            } finally {
                mIgnoreReplacePath.remove();
            }

            String newPath = path.replace(mOldPath, mNewPath);
            if (newPath.equals(path)) {
                newPath = newPath.replace(mOldPath2, mNewPath2);
            }

            if (!newPath.equals(path)) {
                Log.i(TAG, "replacePath; path: " + path + ", newPath: " + newPath);
            }
            return newPath;
        }

        @Override
        public boolean access(String path, int mode) throws ErrnoException {
            return super.access(replacePath(path), mode);
        }

        @Override
        public void chmod(String path, int mode) throws ErrnoException {
            super.chmod(replacePath(path), mode);
        }

        @Override
        public void chown(String path, int uid, int gid) throws ErrnoException {
            super.chown(replacePath(path), uid, gid);
        }

        @Override
        public String getenv(String name) {
            String value = super.getenv(name);
            if (ENV_EXTERNAL_STORAGE.equals(name)) {
                value += "/" + mPackageName;
            }
            return value;
        }

        @Override
        public byte[] getxattr(String path, String name) throws ErrnoException {
            return super.getxattr(replacePath(path), name);
        }

        @Override
        public void lchown(String path, int uid, int gid) throws ErrnoException {
            super.lchown(replacePath(path), uid, gid);
        }

        @Override
        public void link(String oldPath, String newPath) throws ErrnoException {
            super.link(replacePath(oldPath), replacePath(newPath));
        }

        @Override
        public StructStat lstat(String path) throws ErrnoException {
            return super.lstat(replacePath(path));
        }

        @Override
        public void mkdir(String path, int mode) throws ErrnoException {
            super.mkdir(replacePath(path), mode);
        }

        @Override
        public void mkfifo(String path, int mode) throws ErrnoException {
            super.mkfifo(replacePath(path), mode);
        }

        @Override
        public FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
            return super.open(replacePath(path), flags, mode);
        }

        @Override
        public String readlink(String path) throws ErrnoException {
            return super.readlink(replacePath(path));
        }

        @Override
        public void remove(String path) throws ErrnoException {
            super.remove(replacePath(path));
        }

        @Override
        public void removexattr(String path, String name) throws ErrnoException {
            super.removexattr(replacePath(path), name);
        }

        @Override
        public void rename(String oldPath, String newPath) throws ErrnoException {
            super.rename(replacePath(oldPath), replacePath(newPath));
        }

        @Override
        public void setxattr(String path, String name, byte[] value, int flags) throws ErrnoException {
            super.setxattr(replacePath(path), name, value, flags);
        }

        @Override
        public StructStat stat(String path) throws ErrnoException {
            return super.stat(replacePath(path));
        }

        @Override
        public StructStatVfs statvfs(String path) throws ErrnoException {
            return super.statvfs(replacePath(path));
        }

        @Override
        public void symlink(String oldPath, String newPath) throws ErrnoException {
            super.symlink(replacePath(oldPath), replacePath(newPath));
        }

        @Override
        public void unlink(String pathname) throws ErrnoException {
            super.unlink(replacePath(pathname));
        }
    }
}

/*
 * Static queries about the device and the running app, resolved through the context from
 * App.getInstance(): ABI, package name, label, version, locale, memory and installed packages. A
 * device identifier is kept in static fields: getDeviceId caches the first result of getUniqueId,
 * which takes an advertising ID from adInfo when that field is set, then one stored in a private
 * preferences file, and otherwise creates a random one and stores it. Also holds a recursive
 * delete helper and execCommand, which runs a command on a background thread and hands its output
 * to a CommandCallback.
 */
package alib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import my.App;

public class DeviceInfo {
    /**
     * Set by getDeviceId on first use; later changes to uniqueId are not seen through it.
     */
    private static String deviceId;
    private static String uniqueId;
    /**
     * Package-private, so other classes in alib can read or replace it; getVersionName fills it on
     * first use.
     */
    static String versionName;
    private static AdvertisingIdClient.Info adInfo;

    /**
     * Deletes children depth-first before the directory itself, since File.delete fails on a
     * non-empty directory; delete results are ignored.
     */
    public static void deleteRecursive(File file) {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            File[] subFiles = file.listFiles();
            for (File subFile : subFiles) {
                deleteRecursive(subFile);
            }
        }
        file.delete();
    }

    /**
     * Maps the primary ABI to a code: 1 for armeabi, 7 for arm64-v8a, 3 for armeabi-v7a, x86 and
     * x86_64, and -1 for anything else.
     */
    public static int getCpuAbiCode() {
        String abi = getAbi();
        if (abi.equals("armeabi"))
            return 1;
        if (abi.equals("armeabi-v7a"))
            return 3;
        if (abi.equals("arm64-v8a"))
            return 7;
        if (abi.equals("x86"))
            return 3;
        if (abi.equals("x86_64"))
            return 3;
        // unknown ABI
        return -1;
    }

    public static String getAbi() {
        // SUPPORTED_ABIS lists ABIs in order of preference, so index 0 is the primary one; before
        // API 21 only CPU_ABI exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS[0];
        } else {
            return Build.CPU_ABI;
        }
    }

    /**
     * While adInfo is set, the advertising ID replaces uniqueId on each call; otherwise a value
     * from an earlier call is reused, then the preferences cache, and only as a last step a new
     * random ID is created and saved so it stays the same across launches.
     */
    public static String getUniqueId() {
        // try to get uid from gms
        if (adInfo != null) {
            uniqueId = adInfo.getId();
        }
        if (TextUtils.isEmpty(uniqueId)) {
            // try to get uid from cache
            if (TextUtils.isEmpty(uniqueId = readCachedUniqueId(App.getInstance()))) {
                // if failed, generate a new one and save it to cache
                if (TextUtils.isEmpty(uniqueId)) {
                    uniqueId = generateUniqueId();
                    saveCachedUniqueId(App.getInstance(), uniqueId);
                }
            }
        }
        return uniqueId;
    }

    /**
     * Any failure returns "unknown", including a label that is a CharSequence other than String,
     * since the cast then throws into the catch.
     */
    public static String getAppName() {
        try {
            Context ct = App.getInstance();
            PackageManager packageManager = ct.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName2(), 0);
            if (applicationInfo != null) {
                return (String) packageManager.getApplicationLabel(applicationInfo);
            }
        } catch (Throwable e) {
        }
        return "unknown";
    }

    public static String getPackageName2() {
        return App.getInstance().getPackageName();
    }

    /**
     * queryVersionName returns "0" rather than null on failure, so the lookup repeats only when
     * the package's own versionName is null.
     */
    public static String getVersionName() {
        if (versionName == null) {
            versionName = queryVersionName(null);
        }
        return versionName;
    }

    /**
     * A null apkPath reads the installed package; otherwise the archive at that path is parsed.
     * Returns "0" when the package or archive cannot be read.
     */
    public static String queryVersionName(String apkPath) {
        try {
            Context context = App.getInstance();
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo;
            if (apkPath == null) {
                pkgInfo = pm.getPackageInfo(App.getInstance().getPackageName(), 0);
            } else {
                pkgInfo = pm.getPackageArchiveInfo(apkPath, 0);
            }
            if (pkgInfo != null) {
                return pkgInfo.versionName;
            }
        } catch (Throwable e) {
        }
        return "0";
    }

    public static float getVersionNumber() {
        return queryVersionNumber(null);
    }

    /**
     * "2.5" parses directly to 2.5; "1.2.3" fails Float.parseFloat and the pattern takes "1.2",
     * giving 1.2; a name without leading digits gives 0.
     */
    public static float queryVersionNumber(String apkPath) {
        String name = queryVersionName(apkPath);
        try {
            return Float.parseFloat(name);
        } catch (Throwable e) {
            // names such as "1.2.3" or "1.0-beta": use the leading number
            Matcher matcher = Pattern.compile("^\\d+(\\.\\d+)?").matcher(String.valueOf(name));
            return matcher.find() ? Float.parseFloat(matcher.group()) : 0;
        }
    }

    public static String getChannelName() {
        return "taptap";
    }

    public static String getDeviceId() {
        if (deviceId == null) {
            deviceId = getUniqueId();
        }
        return deviceId;
    }

    /**
     * Takes the part after the last '-'; with an empty country, as in "en-", the limit of -1 keeps
     * the trailing empty string, so the result is empty rather than "en".
     */
    public static String getCountry2() {
        String[] localeArr = getLocale().split("-", -1);
        return localeArr[localeArr.length - 1];
    }

    /**
     * Takes the part before the first '-', so "en-US" gives "en".
     */
    public static String getLanguage2() {
        String[] localeArr = getLocale().split("-");
        return localeArr[0];
    }

    /**
     * Builds a tag such as "en-US", lowercasing the language and uppercasing the country.
     */
    public static String getLocale() {
        return Locale.getDefault().getLanguage().toLowerCase() + "-" + Locale.getDefault().getCountry().toUpperCase();
    }

    /**
     * Total RAM in bytes as reported by ActivityManager.MemoryInfo.totalMem.
     */
    public static long getTotalMemory() {
        ActivityManager activityManager = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    /**
     * Generated IDs always start with "R-", followed by a random UUID in its 36-character form.
     */
    private static String generateUniqueId() {
        return "R-" + UUID.randomUUID().toString();
    }

    public static int getConfigVersion() {
        return 31;
    }

    /**
     * Probes one fixed package name; getApplicationInfo throws NameNotFoundException when it is
     * absent, leaving result false.
     */
    public static boolean isFacebookInstalled() {
        boolean result = false;
        try {
            Context context = App.getInstance();
            PackageManager packageManager = context.getPackageManager();
            packageManager.getApplicationInfo("com.facebook.katana", 0);
            result = true;
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Same probe for any package; GET_ACTIVITIES also loads its activity list, which the result
     * does not use.
     */
    public static boolean isPackageInstalled(String packageName) {
        PackageManager pm = App.getInstance().getPackageManager();
        boolean installed = false;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                installed = true;
            } else {
                installed = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Reads the value saved by saveCachedUniqueId from the same preferences file and key; null if
     * none was saved.
     */
    private static String readCachedUniqueId(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("cache_1", Context.MODE_PRIVATE);
        return sharedPrefs.getString("value", null);
    }

    /**
     * Returns at once; the command runs on a new thread, and callback is called on that thread
     * only when the process exits with status 0. Runtime.exec splits the string on whitespace and
     * does not use a shell.
     */
    public static void execCommand(String command, final CommandCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Process p = null;
                try {
                    p = Runtime.getRuntime().exec(command);
                    // drain both pipes before waiting, or a command with much output blocks on a full pipe
                    final StringBuilder errors = new StringBuilder();
                    final Process proc = p;
                    Thread errorReader = new Thread() {
                        @Override
                        public void run() {
                            try {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
                                String line = "";
                                while ((line = reader.readLine()) != null) {
                                    errors.append(line);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    errorReader.start();
                    StringBuilder result = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    // join makes sure errors is complete before it is appended.
                    errorReader.join();
                    // Stderr text follows stdout text, and line breaks are dropped from both.
                    result.append(errors);
                    if (p.waitFor() == 0) {
                        callback.onResult(command, result.toString());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Ends the process even when reading or waiting threw.
                if(p != null){
                    p.destroy();
                }
            }
        }.start();
    }

    private static void saveCachedUniqueId(Context context, String uuid) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("cache_1", Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, while the new value is visible in memory at once.
        sharedPrefs.edit().putString("value", uuid).apply();
    }
}

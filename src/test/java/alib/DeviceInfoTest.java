/*
 * Robolectric tests that pin DeviceInfo to the test app and host. They check the kept install id,
 * manifest names and versions, ABI codes, locale parts, total memory, package lookups, shell
 * commands run off the calling thread, recursive deletion and Logger output. Shadows set the ABI,
 * memory and installed packages before each read. The default locale is restored in finally so
 * later tests keep theirs.
 */
package alib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import my.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void identityComesFromManifestAndKeptId() {
        App app = App.getInstance();
        String id = DeviceInfo.getUniqueId();
        assertTrue(id.startsWith("R-"));
        // The id is kept in the "cache_1" preferences under "value", so later calls, and
        // getDeviceId, return the same string.
        assertEquals(id, app.getSharedPreferences("cache_1", 0).getString("value", null));
        assertEquals(id, DeviceInfo.getUniqueId());
        assertEquals(id, DeviceInfo.getDeviceId());
        assertEquals("Billiards", DeviceInfo.getAppName());
        assertEquals("my.no702.billiards.eee", DeviceInfo.getPackageName2());
        assertEquals("1.0", DeviceInfo.getVersionName());
        assertEquals(1.0f, DeviceInfo.getVersionNumber(), 0f);
        // The version is read from the resources archive file at that path, and it matches the
        // manifest's 1.0.
        assertEquals("1.0", DeviceInfo.queryVersionName(new File("target/resources.ap_").getAbsolutePath()));
        assertEquals("taptap", DeviceInfo.getChannelName());
        assertEquals(31, DeviceInfo.getConfigVersion());

        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.versionName = "2.5.1";
        // Only the first two parts count, so "2.5.1" gives 2.5; a null version name gives 0
        // instead of throwing.
        assertEquals(2.5f, DeviceInfo.getVersionNumber(), 0f);
        own.versionName = null;
        assertEquals(0f, DeviceInfo.getVersionNumber(), 0f);
    }

    @Test
    public void deviceFactsFollowTheHost() {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        assertEquals("arm64-v8a", DeviceInfo.getAbi());
        // An ABI that has no code, such as mips, gives -1.
        assertEquals(7, DeviceInfo.getCpuAbiCode());
        ShadowBuild.setSupportedAbis(new String[] {"mips"});
        assertEquals(-1, DeviceInfo.getCpuAbiCode());

        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("fr", "ca"));
        try {
            // fr_CA is joined with a hyphen as "fr-CA", while the two-letter getters return each
            // part alone.
            assertEquals("fr-CA", DeviceInfo.getLocale());
            assertEquals("CA", DeviceInfo.getCountry2());
            assertEquals("fr", DeviceInfo.getLanguage2());
        } finally {
            Locale.setDefault(saved);
        }

        ActivityManager am = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 3L << 30;
        shadowOf(am).setMemoryInfo(info);
        // 3L << 30 is 3,221,225,472 bytes, read back unchanged from MemoryInfo.totalMem.
        assertEquals(3L << 30, DeviceInfo.getTotalMemory());
    }

    @Test
    public void packagesAreFoundOnceInstalled() {
        assertFalse(DeviceInfo.isPackageInstalled("com.facebook.katana"));
        assertFalse(DeviceInfo.isFacebookInstalled());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.facebook.katana";
        // Installing through the package manager shadow turns both the general check and the
        // dedicated check for this package true.
        shadowOf(App.getInstance().getPackageManager()).installPackage(info);
        assertTrue(DeviceInfo.isPackageInstalled("com.facebook.katana"));
        assertTrue(DeviceInfo.isFacebookInstalled());
    }

    @Test
    public void execCommandCallsBackWithOutputFromItsThread() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        String[] got = new String[2];
        Thread[] thread = new Thread[1];
        // The callback receives the command along with its output; the latch waits at most ten
        // seconds because the command runs on another thread.
        DeviceInfo.execCommand("echo hi", (command, result) -> {
            got[0] = command;
            got[1] = result;
            thread[0] = Thread.currentThread();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("echo hi", got[0]);
        assertEquals("hi", got[1]);
        assertNotSame(Thread.currentThread(), thread[0]);

        CountDownLatch bulk = new CountDownLatch(1);
        DeviceInfo.execCommand("seq 1 30000", (command, result) -> {
            got[1] = result;
            bulk.countDown();
        });
        assertTrue(bulk.await(10, TimeUnit.SECONDS));
        // seq prints one number per line. A result that starts "123" and ends "2999930000" shows
        // that the trailing newlines are dropped, the lines are joined with no separator, and all
        // 30000 lines are read.
        assertTrue(got[1].startsWith("123") && got[1].endsWith("2999930000"));
    }

    @Test
    public void deleteRecursiveRemovesTree() {
        File root = new File(App.getInstance().getFilesDir(), "tree");
        DataUtils.stringToFile("x", new File(root, "a/b/c.txt"));
        DeviceInfo.deleteRecursive(root);
        // Nested folders and the files in them are removed too, not just an empty folder.
        assertFalse(root.exists());
    }

    @Test
    public void loggerFormatsUnderAlibTag() {
        Logger.log("plain");
        Logger.log("one %s", "x");
        Logger.log("%s-%d-%s", "a", 2, "c");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ALIB");
        // Each call writes two entries under the tag, so three calls make six; the formatted
        // message is the second entry of each pair, at DEBUG level.
        assertEquals(6, logs.size());
        assertEquals(Log.DEBUG, logs.get(1).type);
        assertEquals("plain", logs.get(1).msg);
        assertEquals("one x", logs.get(3).msg);
        assertEquals("a-2-c", logs.get(5).msg);
    }
}

/*
 * Robolectric tests for the Timer receiver and Notifier. Tid 1 posts a reminder built from the
 * "myTimer" preferences and counts it. Tid 2 fetches the update JSON from HttpOnce, picks the slot
 * for the channel name, and posts only when that slot's version is above curVersion. Each test
 * starts MainActivity first, and broadcast waits for the receiver's threads before notifications
 * are read.
 */
package alib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import my.App;
import my.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * The selectors map a channel name to a slot index, so "store" picks index 1, the 2.5 slot.
     * Its URL then fills $CN with store, $NO with 7 and {version} with 2.5.
     */
    private static final String UPDATE_JSON = "{\"appUpdate\":{\"selectors\":{\"myself\":0,\"store\":1},\"slots\":["
            + "{\"appVer\":1.5,\"downloadUrl\":\"http://dl.example/a/$CN/$NO/{version}\"},"
            + "{\"appVer\":2.5,\"downloadUrl\":\"http://dl.example/b/$CN/$NO/{version}\"}]}}";

    private App app;

    @Before
    public void startApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        app = App.getInstance();
    }

    @Test
    public void reminderPostsNoticeOpeningLauncherAndCountsTimes() throws Exception {
        app.getSharedPreferences("myTimer", Context.MODE_PRIVATE).edit()
                .putString("title", "Play").putString("message", "Time for a game").commit();
        broadcast(1);
        // Two broadcasts post two separate notifications and raise "times" to 2.
        broadcast(1);

        List<Notification> posted = notifications();
        assertEquals(2, posted.size());
        Notification notice = posted.get(0);
        assertEquals("Play", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time for a game", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), opened(notice).getComponent().getClassName());
        assertEquals(2, app.getSharedPreferences("myTimer", Context.MODE_PRIVATE).getInt("times", 0));
    }

    @Test
    public void updateNoticeOpensSlotOfChannelOnlyWhenNewer() throws Exception {
        writeUpdatePrefs(3.0f);
        // With curVersion 3.0 the slot's 2.5 is not newer, so nothing is posted; with 2.0 it is
        // newer, and VER in the message becomes 2.5.
        broadcast(2);
        assertEquals(0, notifications().size());

        writeUpdatePrefs(2.0f);
        broadcast(2);
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        assertEquals("Version 2.5 is out", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent view = opened(posted.get(0));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://dl.example/b/store/7/2.5", view.getDataString());

        // Only appVer contains "2.5", so the slot version becomes 3. It is printed as "3.0" and is
        // the second notice posted in this test.
        writeUpdatePrefs(2.5f, UPDATE_JSON.replace("2.5", "3"));
        broadcast(2);
        assertEquals("Version 3.0 is out", notifications().get(1).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void updateNoticeOpensStoreWhenUseMarket() throws Exception {
        // With the market flag set, the notice opens the store page for the package instead of the
        // slot URL.
        app.cache.useMarket = true;
        writeUpdatePrefs(2.0f);
        broadcast(2);
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        assertEquals("market://details?id=my.no702.billiards.eee", opened(posted.get(0)).getDataString());
    }

    @Test
    public void notifierPostsEachCallOnPackageChannel() {
        Notifier.showNotification(app, "one", "t", null);
        Notifier.showNotification(app, "two", "t", null);
        List<Notification> posted = notifications();
        assertEquals(2, posted.size());
        // Both calls are kept as separate notifications, and the channel is created with the
        // package name as its id.
        assertEquals(app.getPackageName(), posted.get(1).getChannelId());
        assertNotNull(manager().getNotificationChannel(app.getPackageName()));
    }

    private void writeUpdatePrefs(float curVersion) throws Exception {
        writeUpdatePrefs(curVersion, UPDATE_JSON);
    }

    private void writeUpdatePrefs(float curVersion, String json) throws Exception {
        byte[] body = encodeReversed(json).getBytes(StandardCharsets.US_ASCII);
        SharedPreferences.Editor editor = app.getSharedPreferences("myTimer2", Context.MODE_PRIVATE).edit();
        // Each call starts a fresh HttpOnce server, because one server answers only a single
        // request.
        editor.putString("title", "Update").putString("message", "Version VER is out")
                .putFloat("curVersion", curVersion).putString("chanName", "store").putInt("no", 7)
                .putString("updateCheckUrl", HttpOnce.serve(body, body.length)).commit();
    }

    // The inverse of DataUtils.decodeBase64Reversed.
    private static String encodeReversed(String json) {
        String reversed = new StringBuilder(Base64.getEncoder().encodeToString(
                json.getBytes(StandardCharsets.UTF_8))).reverse().toString();
        // For example, a reversed encoding "abcdefghij" has first = 2 and becomes "cdefghijab";
        // decoding undoes the rotation, then the reversal, then Base64.
        int first = reversed.length() / 5;
        return reversed.substring(first) + reversed.substring(0, first);
    }

    // Sends the broadcast to the manifest's receiver and waits, bounded, for the threads it starts.
    private void broadcast(int tid) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        app.sendBroadcast(new Intent(app, Timer.class).putExtra("tid", tid));
        // Idling the main looper is what runs the receiver; only threads missing from the earlier
        // snapshot are joined.
        ShadowLooper.idleMainLooper();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(10000);
            }
        }
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        return shadowOf(manager()).getAllNotifications();
    }

    private static Intent opened(Notification notice) {
        PendingIntent pending = notice.contentIntent;
        // Fails unless the notice launches an activity, then returns the intent it would start.
        assertTrue(shadowOf(pending).isActivityIntent());
        return shadowOf(pending).getSavedIntent();
    }
}

/*
 * Broadcast receiver for scheduled alarms, dispatching on the integer extra "tid". For tid 1 it
 * counts the firing in preferences and posts a stored title and message that opens the app's
 * launch activity. For tid 2 it reads update-check settings from its own preferences file, fetches
 * and decodes a configuration document on a background thread, and posts an update notification
 * when that document lists a version above the stored current one. Both paths read settings
 * written elsewhere into the files "myTimer" and "myTimer2".
 */
package alib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;

import my.App;

public class Timer extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Missing extras throw NullPointerException, caught below; a missing "tid" reads as 0
            // and matches no branch.
            int tid = intent.getExtras().getInt("tid");
            if(tid == 1) {
                SharedPreferences pref = context.getSharedPreferences("myTimer", Context.MODE_PRIVATE);
                // commit writes the incremented count synchronously before the notification is
                // built.
                int times = pref.getInt("times", 0) + 1;
                String message = pref.getString("message", "");
                String title = pref.getString("title", "");
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("times", times);
                editor.commit();
                String packageName = context.getPackageName();
                // tid serves as the request code, keeping the PendingIntents of tid 1 and tid 2
                // distinct.
                PendingIntent pending = PendingIntent.getActivity(context, tid, context.getPackageManager().getLaunchIntentForPackage(packageName), 0);
                Notifier.showNotification(context, message, title, pending);
            } else if(tid == 2) {
                // The file name is "myTimer" plus the tid, so this branch uses "myTimer2".
                SharedPreferences pref = context.getSharedPreferences("myTimer" + tid, Context.MODE_PRIVATE);
                int times = pref.getInt("times", 0) + 1;
                String message = pref.getString("message", "");
                String title = pref.getString("title", "");
                // With no stored version the default of 65535 suppresses the notification unless
                // the remote version exceeds it.
                float curVersion = pref.getFloat("curVersion", 65535);
                String updateCheckUrl = pref.getString("updateCheckUrl", "");
                String chanName = pref.getString("chanName", "myself");
                int no = pref.getInt("no", 0);
                String packageName = context.getPackageName();
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("times", times);
                editor.commit();

                // onReceive runs on the main thread, so the network work goes to a new thread, and
                // the receiver does not wait for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Timeouts in milliseconds: 600 to connect, 300 per read and 1200 of
                            // summed reading time; compression is off so the length check holds.
                            byte[] bytes = DataUtils.fetchBytes(updateCheckUrl, false, 600, 300, 1200);
                            String text = DataUtils.bytesToString(bytes);
                            // The downloaded text only parses after decodeBase64Reversed; bad data
                            // makes parseJson return null or throws into the catch, and either way
                            // no notification is shown.
                            text = DataUtils.decodeBase64Reversed(text);
                            Object obj = DataUtils.parseJson(text);
                            if (obj != null) {
                                HashMap<String, Object> appUpdate;
                                // Expects a top-level object whose "appUpdate" holds "selectors",
                                // a map from channel name to slot index, and "slots", an array;
                                // any other shape throws a cast or null error caught below.
                                appUpdate = (HashMap) ((HashMap) obj).get("appUpdate");
                                // pick the slot by channel name
                                HashMap<String, Object> selectorMap = (HashMap) appUpdate.get("selectors");
                                Object selNo = selectorMap.get(chanName);
                                // An unknown channel falls back to slot 0; selectors {"a":2} with
                                // chanName "a" picks slots[2].
                                int slotIndex = selNo != null ? (Integer) selNo : 0;
                                HashMap<String, Object> slot = (HashMap) ((Object[]) appUpdate.get("slots"))[slotIndex];
                                float latestVersion = ((Number) slot.get("appVer")).floatValue();
                                if (curVersion < latestVersion) {
                                    Intent intent;
                                    PendingIntent pending;
                                    // The useMarket flag in the App cache chooses between a market
                                    // link for this package and the slot's own download URL.
                                    if (App.getInstance().cache.useMarket) {
                                        String marketUrl = "market://details?id=" + packageName;
                                        intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(Uri.parse(marketUrl));
                                    } else {
                                        // Fills placeholders: $NO with the stored number, $CN with
                                        // the channel name, {version} with the new version as a
                                        // float prints, so version 2 becomes "2.0".
                                        String downloadUrl = ((String) slot.get("downloadUrl")).replace("$NO", "" + no).replace("$CN", chanName).replace("{version}", "" + latestVersion);
                                        intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(Uri.parse(downloadUrl));
                                    }
                                    // Each "VER" in the stored message becomes the new version, so
                                    // "Update VER ready" with 2.0 gives "Update 2.0 ready".
                                    String notifyMessage = message.replace("VER", String.valueOf(latestVersion));
                                    pending = PendingIntent.getActivity(context, tid, intent, 0);
                                    Notifier.showNotification(context, notifyMessage, title, pending);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Harness that runs the app's activity and polling service under Robolectric and supplies helpers
 * reused by MainActivity2Test: a launcher registration that records badge broadcasts, a writer for
 * the followed-matches file, and a single-poll runner. The start test reads the feed, follow and
 * polls system properties and launches MainActivity. Its first poll replays the intent the
 * activity started directly; later polls replay the alarm's saved intent. After each poll it
 * prints each notification with its clock text and tap target, the latest badge count and the
 * followed file, clearing notifications and badges before the next poll.
 */
package draralio.mmlivescore;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app under Robolectric, its host, as a user would:
 * mvn -q test -Dtest=Start -Dfeed=URL -Dfollow="Home vs Away,..." -Dpolls=N
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    /** The counts that the home launcher's stand-in has received. */
    static final List<Integer> badges = new ArrayList<>();

    /** Stands in for the home launcher that ShortcutBadger looks up and sends the count to. */
    static void launcher(Context app) {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "launcher";
        home.activityInfo.name = "launcher.Home";
        home.resolvePackageName = app.getPackageName();
        // Registering the same entry for both the home intent and the badge action makes queries
        // for either resolve to the "launcher" package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), home);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is recorded when a broadcast lacks badge_count, which keeps it distinct from
                // a real count of 0.
                badges.add(intent.getIntExtra("badge_count", -1));
            }
        }, new IntentFilter(BADGE));
    }

    /** The file where the service reads the followed matches. */
    static File followed() {
        return new File(Environment.getExternalStorageDirectory(), "Android/MMLivescore/notifications.txt");
    }

    static void follow(String matches) throws Exception {
        // The Android/MMLivescore directory must exist before writing. writeString replaces the
        // whole file with the comma-separated list.
        followed().getParentFile().mkdirs();
        Files.writeString(followed().toPath(), matches);
    }

    /** One poll: the service started by intent, its download waited for, then its result handled. */
    static void poll(Intent intent) {
        // Runs AsyncTask background work synchronously on the calling thread. This must happen
        // before the service starts, so the later looper idle can deliver the task's result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each poll builds a fresh service instance and delivers one start command with flags 0
        // and start id 1.
        Robolectric.buildService(MainActivity2.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A missing follow property writes an empty file, so nothing is followed.
        follow(System.getProperty("follow", ""));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("feed", System.getProperty("feed")).apply();
        launcher(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Both intents are fetched once before the loop and replayed on every poll.
        Intent started = shadowOf(app).getNextStartedService();
        Intent alarm = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // The polls property defaults to 1 when it is not set.
        for (int i = 1; i <= Integer.getInteger("polls", 1); i++) {
            badges.clear();
            poll(i == 1 ? started : alarm);
            System.out.println("Poll " + i + ":");
            for (Notification n : shadowOf(notificationManager).getAllNotifications()) {
                System.out.println("  " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "  [" + n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT)
                        + "]  tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
            }
            notificationManager.cancelAll();
            // "not set" means no badge broadcast arrived during this poll, because the list was
            // cleared just before it.
            System.out.println("  badge: " + (badges.isEmpty() ? "not set" : badges.get(badges.size() - 1)));
            System.out.println("  following: " + (followed().exists() ? Files.readString(followed().toPath()) : ""));
        }
    }
}

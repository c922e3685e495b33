/*
 * Drives the polling service under Robolectric against a local HTTP server whose page is built
 * from key|score|clock triples. Each test then checks which notifications, badge counts,
 * preferences and followed-match file contents a poll leaves behind. setUp points the "feed"
 * preference at the server's port, registers the launcher receiver and empties the badge list. A
 * test writes its followed matches with Start.follow, sets the page with feed, then calls poll.
 * poll reads the notifications and cancels them, so the next poll shows only new ones.
 */
package draralio.mmlivescore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {
    Application app;
    HttpServer server;
    String page = "";
    /**
     * Counts hits on the feed handler; nothingToPollSendsNoRequest expects it to stay 0.
     */
    int requests;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port, which is read back through getAddress when the feed
        // URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler reads the page field at request time, so a feed() call made after setUp
        // still changes what the next poll downloads.
        server.createContext("/cb/checkboxis90.html", exchange -> {
            requests++;
            byte[] body = page.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("feed", "http://127.0.0.1:" + server.getAddress().getPort() + "/cb/checkboxis90.html").apply();
        Start.launcher(app);
        // badges is a static list, so clearing it here keeps counts recorded earlier out of this
        // test's assertions.
        Start.badges.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Sets the feed to show each match as key|score|clock. */
    void feed(String... matches) {
        // Rebuilding from empty means each call replaces the matches rather than appending. For
        // example, "Home vs Away|1 - 0|23'" gives divs with ids getHome vs Away and gettimeHome vs
        // Away.
        page = "";
        for (String match : matches) {
            // split takes a regex, so the pipe is escaped; an entry without three fields makes
            // m[2] throw.
            String[] m = match.split("\\|");
            page += "<div id='get" + m[0] + "'>" + m[1] + "</div>\n<div id='gettime" + m[0] + "'>" + m[2] + "</div>\n";
        }
    }

    /** Runs one poll and returns the texts it notified, cleared as a user who read them would. */
    List<String> poll() {
        Start.poll(new Intent(app, MainActivity2.class));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Each entry is the text plus " @" plus the info text. For example, a goal at 23'
            // reads "Home  1 - 0  Away @23'".
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " @" + n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        }
        // Cancelling here keeps this poll's notifications out of the next poll's list.
        manager.cancelAll();
        return texts;
    }

    String followed() {
        // Reads the file through the service's own readfile, so assertions see what the service
        // itself would read as followed.
        return new MainActivity2().readfile("notifications.txt");
    }

    @Test
    public void launchStartsServiceAndSchedulesItEveryMinute() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(MainActivity2.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(60000, alarm.interval);
        assertEquals(MainActivity2.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void goalIsNotifiedOnce() throws Exception {
        // The second match is not on the page yet: nothing is shown for it.
        Start.follow("Home vs Away,Norwich vs Aston Villa");
        feed("Home vs Away|1 - 0|23'");
        // The second followed match has no divs on the page, so only one text is expected.
        assertEquals(List.of("Home  1 - 0  Away @23'"), poll());
        // This checks only that the same goal text is not repeated, not that the second poll is
        // empty.
        assertFalse(poll().contains("Home  1 - 0  Away @23'"));
    }

    @Test
    public void kickOffIsNotifiedOnceAndNotAsAGoal() throws Exception {
        Start.follow("Home vs Away");
        feed("Home vs Away|0 - 0|2'");
        // A 0 - 0 score with a running clock is expected as a "Playing now !" notice, not a goal,
        // and nothing follows on the next poll.
        assertEquals(List.of("Home  0 - 0  Away Playing now ! @2'"), poll());
        assertEquals(List.of(), poll());
    }

    @Test
    public void halfTimeIsNotifiedOnce() throws Exception {
        Start.follow("Home vs Away");
        feed("Home vs Away|0 - 0|HT");
        assertEquals(List.of("Home  0 - 0  Away - Half Time @HT"), poll());
        assertEquals(List.of(), poll());
    }

    @Test
    public void fullTimeClearsTheMatchAndUnfollowsIt() throws Exception {
        Start.follow("Home vs Away,Other vs Side");
        feed("Home vs Away|2 - 1|FT", "Other vs Side|vs|19:45");
        assertEquals(List.of("Home  2 - 1  Away - Full Time @FT"), poll());
        // After full time, the preference keyed by the match name is expected to be reset to an
        // empty string.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("Home vs Away", null));
        assertEquals("Other vs Side", followed());
    }

    @Test
    public void cancelledMatchIsDroppedSilently() throws Exception {
        Start.follow("Home vs Away,Other vs Side");
        // A "Canc" clock is expected to give no notification, yet it still removes the match from
        // the followed file.
        feed("Home vs Away|vs|Canc", "Other vs Side|vs|19:45");
        assertEquals(List.of(), poll());
        assertEquals("Other vs Side", followed());
    }

    @Test
    public void nothingToPollSendsNoRequest() throws Exception {
        // Three polls cover three cases: nothing followed by this test, the key "A vs" with no
        // second team, and a valid key with no active network. None of them may reach the server.
        feed("Home vs Away|1 - 0|23'");
        poll();
        Start.follow("A vs");
        poll();
        Start.follow("Home vs Away");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        poll();
        assertEquals(0, requests);
    }

    @Test
    public void badgeCountsThisPassNotifications() throws Exception {
        Start.follow("Home vs Away,Other vs Side");
        feed("Home vs Away|1 - 0|23'", "Other vs Side|2 - 2|FT");
        poll();
        // One goal and one full time in the same pass should make the last broadcast count 2.
        assertEquals(Integer.valueOf(2), Start.badges.get(Start.badges.size() - 1));
    }

    @Test
    public void tapOpensMainActivity() throws Exception {
        Start.follow("Home vs Away");
        feed("Home vs Away|1 - 0|23'");
        // Calls Start.poll directly so the notification is still present when its contentIntent is
        // read.
        Start.poll(new Intent(app, MainActivity2.class));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void keyWithNineDigitIdDoesNotStopThePass() throws Exception {
        Start.follow("Chelsea vs Man Utd,Home vs Away");
        feed("Chelsea vs Man Utd|1 - 0|23'", "Home vs Away|2 - 1|FT");
        // Compared as sets because the order of the notifications is not asserted.
        assertEquals(Set.of("Home  2 - 1  Away - Full Time @FT", "Chelsea  1 - 0  Man Utd @23'"), new HashSet<>(poll()));
    }
}

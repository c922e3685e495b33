/*
 * Polls a score feed for the matches listed in a comma-separated key file on external storage, and
 * posts notifications when their state changes. onStartCommand reads that key file. When it holds
 * more than five characters and a network is connected, it runs LongOperation, which downloads the
 * feed page into the data file in the background and then, on the main thread, parses each key's
 * score and clock out of the page. Per-match score, clock, start and half-time markers live in the
 * default SharedPreferences opened in onCreate. Finished or dropped matches are removed from the
 * key file, so later polls skip them.
 */
package draralio.mmlivescore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Each startService call triggers one poll, and START_STICKY asks the system to restart the
 * service after it is killed.
 */
public class MainActivity2 extends Service {
    // Binder given to clients
    IBinder mBinder;      // interface for clients that bind
    /**
     * Returned from onUnbind; left at its default false, so onRebind is not requested.
     */
    boolean mAllowRebind; // indicates whether onRebind should be used
    int mStartMode;

    SharedPreferences preferences;
    /**
     * One editor is reused by every poll; each branch ends with apply(), which saves the batched
     * puts asynchronously.
     */
    SharedPreferences.Editor editor;
    int badgeCount;

    @Override
    public void onCreate() {
        // Default preferences hold the optional feed URL under "feed" and the per-match entries
        // keyed by the match key, with "time", "start" and "ht" prefixes.
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = preferences.edit();

        // The service is being created
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Seconds since the epoch, sent as a token query parameter, so requests in different
        // seconds use different URLs.
        final String ts = Long.toString(System.currentTimeMillis()/1000);
        try{
            // readfile returns null when the file is missing; the NullPointerException from
            // length() is swallowed below, so no poll starts.
            String data = readfile("notifications.txt");
            // The cleaned key list must exceed five characters, so an empty or near-empty list
            // skips both the network check and the download.
            if(data.length()>5) {
                if(isNetworkAvailable()) {
                    LongOperation mytask = new LongOperation();
                    // Falls back to the built-in feed URL when no "feed" preference is set.
                    mytask.execute(preferences.getString("feed", "https://www.scores-feed.example/cb/checkboxis90.html") + "?token=" + ts);
                }
            }
        }
        catch (Exception ex){
        }
        // The service is starting, due to a call to startService()
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent) {
        // A client is binding to the service with bindService(),
        // after onUnbind() has already been called
    }

    @Override
    public void onDestroy() {
    }


    /**
     * Posts or replaces the notification with this id. The text is both ticker and body, info is
     * the small side text, and a tap opens MainActivity and dismisses it. The later setDefaults
     * call replaces DEFAULT_ALL, so only sound and lights apply. Any failure is swallowed.
     */
    public void showNoti(String text, int id, String info){
        try {
            // Set Notification Title
            String strtitle = "MM Football Livescore";
            // Open MainActivity on Notification Click
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent.
            PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Create Notification using NotificationCompat.Builder
            NotificationCompat.Builder b = new NotificationCompat.Builder(getBaseContext());
            // Set Ticker Message
            // Set Title
            // Set Text
            // Set Icon
            // Dismiss Notification
            // Set PendingIntent into Notification
            // Set Content Info
            b.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.logo).setTicker(text)
                    .setContentTitle(strtitle).setContentText(text)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS).setContentIntent(pIntent)
                    .setContentInfo(info).setNumber(1);
            NotificationManager notificationManager = (NotificationManager) getBaseContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // id allows you to update the notification later on.
            notificationManager.notify(id, b.build());
        }
        catch (Exception ex){

        }
    }
    /**
     * Overwrites the data file with the given text. mkdir creates only the last folder, so
     * /Android must already exist; IO errors are swallowed.
     */
    public void writeToFile(String data) {
        try {
            File folder = new File(Environment.getExternalStorageDirectory() + "/Android/MMLivescore");
            if (!folder.exists()) {
                folder.mkdir();
            }
            File file = new File(Environment.getExternalStorageDirectory() + "/Android/MMLivescore/data");
            file.createNewFile();
            // createNewFile does nothing when the file exists; opening the stream then truncates
            // it.
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(data);
            myOutWriter.close();
            fOut.flush();
            fOut.close();

        } catch (IOException e) {
        }
    }
    /**
     * Reads a file from the MMLivescore folder, joining lines with no separator, then cleans it as
     * a comma list. Example: "null,a,,b," loses "null" to give ",a,,b,", the pair becomes ",a,b,",
     * and trimming one trailing and one leading comma gives "a,b". When the file is missing, the
     * cleanup throws on null and the method returns null.
     */
    public  String readfile(String title){
        String text=null;
        try {
            File sdcard = new File(Environment.getExternalStorageDirectory() + "/Android/MMLivescore/");

            //Get the text file
            File file = new File(sdcard,title);

            //Read text from file
            StringBuilder text2 = new StringBuilder();

            if (file.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;

                    while ((line = br.readLine()) != null) {
                        text2.append(line);
                        // text is set only inside the loop, so an existing but empty file also
                        // leaves it null.
                        text = text2.toString();
                    }
                    br.close();
                } catch (IOException e) {
                }
            }
            text = text.replaceAll("null","");
            text = text.replaceAll(",,",",");
            if(text.endsWith(","))
                text = text.substring(0,text.length()-1);
            if(text.startsWith(","))
                text = text.substring(1);
        }
        catch (Exception ex){

        }
        return text;
    }
    /**
     * True only when an active network exists and reports connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Downloads the feed in doInBackground and compares it with stored state in onPostExecute,
     * which runs on the main thread after the download finishes or fails.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            int count;
            try {
                // mkdirs builds every missing level of the path, unlike mkdir in the write
                // helpers.
                File folder = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "Android" + File.separator + "MMLivescore");

                if (!folder.exists()) {
                    folder.mkdirs();
                }

                // A connection is opened, connected and asked its length; the bytes copied come
                // from the separate stream that url.openStream opens below.
                URL url = new URL(args[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                conection.getContentLength();
                // Opening the output truncates the data file before any byte arrives;
                // try-with-resources closes both streams even when reading throws.
                try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                     OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/Android/MMLivescore/data")) {

                    byte data[] = new byte[1024];
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                }
            } catch (Exception ex) {

            }
            // Errors are swallowed, so onPostExecute runs either way and parses whatever the data
            // file holds.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try{
                // Counts notifications posted in this pass only; each post sets the launcher badge
                // to the running count.
                badgeCount = 0;

                // A missing file gives null here, and the split below then throws, ending this
                // pass in the outer catch.
                String data = readfile("notifications.txt");
                String mainData = readfile("data");

                String[] data2 = data.split(",");
                for (String string : data2) {

                    if(!string.equals("null")) {
                        // Bytes of the match key become a BigInteger whose low 32 bits give the
                        // notification id, so the same key always yields the same id and repeat
                        // updates replace one notification. The id is its first 10 characters at
                        // most: "-1234567890" gives -123456789, "542471268" stays whole.
                        BigInteger b = new BigInteger(string.getBytes());

                        int newId = b.intValue();
                        String nid1 = String.format("%.10s", newId);

                        newId = Integer.parseInt(nid1);
                        // The score is the text between the marker "get<key>'>" and the next
                        // "</div>" in the downloaded page; the clock uses "gettime<key>'>" the
                        // same way. A key whose markers are not both in the page waits for the
                        // next poll.
                        String key = "get" + string + "'>";
                        if (!mainData.contains(key)) continue;
                        String newMatchScore = mainData.substring(mainData.indexOf(key) + key.length());
                        newMatchScore = newMatchScore.substring(0, newMatchScore.indexOf("</div>"));
                        String key2 = "gettime" + string + "'>";
                        if (!mainData.contains(key2)) continue;
                        String newMatchtime = mainData.substring(mainData.indexOf(key2) + key2.length());
                        newMatchtime = newMatchtime.substring(0, newMatchtime.indexOf("</div>"));
                        // A clock longer than five characters counts as no clock, so short values
                        // such as "HT" or "FT" drive the branches below.
                        if (newMatchtime.length() > 5) {
                            newMatchtime = "";
                        }
                        // The last announced score and clock, plus "started" and "halftime"
                        // markers whose length over three means that notice was already sent.
                        String oldMatchScore = preferences.getString(string, "");
                        String oldMatchTime = preferences.getString("time" + string, "");
                        String start = preferences.getString("start"+ string, "");
                        String ht = preferences.getString("ht" + string, "");

                        // Keys hold "vs" between team names. A key without it has no second
                        // element, and the exception ends the whole pass in the outer catch.
                        String[] twoTeams = string.split("vs");
                        // Changed-score case: a new score that is not empty, "vs" or "0 - 0",
                        // while the clock is not FT. Example: key "AvsB", stored "1 - 0", page "2
                        // - 0" at "67'" posts "A 2 - 0 B" with "67'" as side text.
                        if (!newMatchScore.equalsIgnoreCase("") && !newMatchScore.equalsIgnoreCase("vs") && !newMatchScore.equals(oldMatchScore) && !newMatchScore.equals("0 - 0") && !newMatchScore.equals("vs") && !newMatchtime.equals("FT")) {
                                // Scores over ten characters are neither announced nor stored, so
                                // they are compared again on the next poll.
                                if (newMatchScore.length() <= 10) {
                                    showNoti(twoTeams[0] + " " + newMatchScore + " " + twoTeams[1], newId, newMatchtime);

                                    editor.putString(string, newMatchScore);
                                    editor.putString("time" + string, newMatchtime);
                                    editor.apply();
                                    badgeCount = badgeCount + 1;
                                    try{
                                        ShortcutBadger.applyCount(getBaseContext(), badgeCount);
                                    }
                                    catch (Exception ex){

                                    }
                                }
                        }
                        else if (!newMatchScore.equalsIgnoreCase("") &&  !newMatchScore.equalsIgnoreCase("vs") && !newMatchScore.equals("vs") && newMatchtime.equals("FT")) {
                            // Full time clears the score, clock and start marker but keeps the
                            // half-time marker. It posts a Full Time notice and deletes the key
                            // from the key file; readfile removes the leftover comma on the next
                            // read.
                            editor.putString(string, "");
                            editor.putString("time" + string, "");
                            editor.putString("start" + string, "");
                            editor.apply();
                            showNoti(twoTeams[0] + " " + newMatchScore + " " + twoTeams[1] + " - Full Time", newId, newMatchtime);
                            writeNotifications(readfile("notifications.txt").replace(string, ""));
                            badgeCount = badgeCount + 1;
                            try{
                                ShortcutBadger.applyCount(getBaseContext(), badgeCount);
                            }
                            catch (Exception ex){

                            }

                        }
                        else if (!newMatchScore.equalsIgnoreCase("") && (!newMatchScore.equalsIgnoreCase("vs") || !(newMatchtime.equals("")))) {
                            // Reached with an unchanged or "0 - 0" score, or a "vs" score with a
                            // clock; a clock of exactly five characters skips all of it.
                            if(newMatchtime.length()<=4) {
                                String oldValueHt = "halftime";
                                // Half time notifies only while the ht marker is three characters
                                // or fewer, then stores "halftime", so the notice fires once per
                                // key; full time does not clear that marker.
                                if (!newMatchScore.equalsIgnoreCase("") && !newMatchScore.equalsIgnoreCase("vs") && newMatchtime.equals("HT") && !newMatchtime.equals("")) {
                                    if(ht.length()<=3){
                                        showNoti(twoTeams[0] + " " + newMatchScore + " " + twoTeams[1] + " - Half Time", newId, newMatchtime);
                                        badgeCount = badgeCount + 1;
                                        try{
                                            ShortcutBadger.applyCount(getBaseContext(), badgeCount);
                                        }
                                        catch (Exception ex){

                                        }
                                    }
                                    editor.putString(string, newMatchScore);
                                    editor.putString("time" + string, newMatchtime);
                                    editor.putString("ht" + string, oldValueHt);
                                    editor.apply();
                                }
                                else if (!newMatchScore.equalsIgnoreCase("") && !newMatchScore.equalsIgnoreCase("vs") && !newMatchtime.equals("FT") && !newMatchtime.equals("")){
                                    // A running clock announces "Playing now" while the start
                                    // marker is short, then stores "started", so it is said once
                                    // until full time clears it. This notice does not raise the
                                    // badge.
                                    if(start.length()<=3){
                                        showNoti(twoTeams[0] + " " + newMatchScore + " " + twoTeams[1] + " Playing now !", newId, newMatchtime);
                                    }
                                    editor.putString(string, newMatchScore);
                                    editor.putString("time" + string, newMatchtime);
                                    editor.putString("start" + string, "started");
                                    editor.apply();
                                }
                                else {
                                    // Reached by a "vs" score or an empty clock. It drops the key
                                    // from the key file and clears its stored score, clock and
                                    // start marker.
                                    writeNotifications(readfile("notifications.txt").replace(string, ""));
                                    editor.putString(string, "");
                                    editor.putString("time" + string, "");
                                    editor.putString("start" + string, "");
                                    editor.apply();
                                }
                            }
                        }
                    }

                }
            }
            catch (Exception ex){

            }
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {}
    }
    /**
     * Overwrites notifications.txt with the given key list, creating /Android and then
     * /Android/MMLivescore one level at a time; IO errors are swallowed.
     */
    public void writeNotifications(String data) {
        try {
            File folder = new File(Environment.getExternalStorageDirectory() + "/Android");
            if (!folder.exists()) {
                folder.mkdir();
            }
            folder = new File(Environment.getExternalStorageDirectory() + "/Android/MMLivescore");
            if (!folder.exists()) {
                folder.mkdir();
            }
            File file = new File(Environment.getExternalStorageDirectory() + "/Android/MMLivescore/notifications.txt");
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(data);
            myOutWriter.close();
            fOut.flush();
            fOut.close();

        } catch (IOException e) {
        }
    }
}

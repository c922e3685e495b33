/*
 * Starts the score-polling service as soon as the activity is created, then registers a repeating
 * wake-up alarm that sends the same service intent again every 60 seconds.
 */
package draralio.mmlivescore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each start of the service is one poll: start it now, then every minute.
        Intent intent = new Intent(getBaseContext(), MainActivity2.class);
        startService(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent on each relaunch, so
        // setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent pIntent = PendingIntent.getService(getBaseContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires one interval after launch, because startService above already
        // covers the immediate poll.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, 60000, pIntent);
    }
}

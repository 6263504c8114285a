/*
 * Shows a tutorial screen that can only be left through its button. Pressing it stores the
 * onboarding-done preference, sets ShutterActivity.firstLaunch to false, brings ShutterActivity
 * forward and then restarts the process with restartMainActivity, which ShutterActivity also calls
 * after a storage permission result. Back is intercepted with a toast.
 */
package de.fenvorix.shotnote;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class TutorialActivity extends Activity {
    /**
     * Preference key read by ShutterActivity.onCreate; a stored true means onboarding is done.
     */
    public static final String COMPLETED_ONBOARDING_PREF_NAME = "first_time_open";

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        Button button = findViewById(R.id.got_it_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                TutorialActivity.this.finishActivity();
            }
        });
    }

    protected void finishActivity() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putBoolean(COMPLETED_ONBOARDING_PREF_NAME, true);
        // commit writes before restartMainActivity calls System.exit; the static firstLaunch is
        // also set so the current process sees the change at once.
        editor.commit();
        ShutterActivity.firstLaunch = false;
        Intent tutorial = new Intent(this, ShutterActivity.class);
        // SINGLE_TOP with REORDER_TO_FRONT reuses an existing ShutterActivity instead of stacking
        // a new one.
        tutorial.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(tutorial);
        // Runs right after startActivity and exits the process, so ShutterActivity comes up fresh
        // from the alarm.
        restartMainActivity(getApplicationContext());
    }

    /**
     * Kills the process and schedules ShutterActivity to open about 100 ms later on the wall clock.
     */
    public static void restartMainActivity(Context appContext) {
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so
        // repeated restarts schedule a single launch.
        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(appContext, 123210, new Intent(appContext, ShutterActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm is held by the system outside this process, so it still fires after
        // System.exit; RTC does not wake a sleeping device.
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mainActivityPendingIntent);
        System.exit(0);
    }

    /**
     * super is not called, so Back never closes the tutorial; the toast points to the button.
     */
    @Override // android.app.Activity
    public void onBackPressed() {
        Toast.makeText(this, "Press Got it !", Toast.LENGTH_SHORT).show();
    }
}

/*
 * Checks the daily reminder set from the home screen's notification button. The popup starts
 * switched off, in 24-hour mode, at the current hour. Switching it on at 7:30 schedules one RTC
 * alarm that repeats every day. Firing that alarm posts a notification whose intent opens the
 * launch activity. Reopening the popup shows the saved state, and switching it off removes the
 * alarm.
 */
package fr.talralor.hygienecontrole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class RappelTest extends Appli {

    @Test
    public void rappelQuotidien_notificationQuiOuvreLApplication() throws Exception {
        activer();
        Activity_Accueil a = Robolectric.buildActivity(Activity_Accueil.class).setup().get();
        clic(vue(a), R.id.btnNotif);
        View p = vue(popup());
        ToggleButton toggle = (ToggleButton) p.findViewById(R.id.toggle);
        TimePicker heure = (TimePicker) p.findViewById(R.id.timePicker);
        assertFalse(toggle.isChecked());
        assertTrue(heure.is24HourView());
        // The time picker opens on the current hour.
        assertEquals(new Date().getHours(), (int) heure.getCurrentHour());

        toggle.setChecked(true);
        heure.setCurrentHour(7);
        heure.setCurrentMinute(30);
        clic(p, R.id.btnValider);
        // Exactly one alarm is expected, so setting the reminder does not add a duplicate.
        ShadowAlarmManager alarmes = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarmes.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarme = alarmes.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarme.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarme.getIntervalMs());
        // Only the hour and minute of the trigger time are checked, since the day depends on when
        // the test runs.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarme.getTriggerAtMs());
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));

        // Sends the alarm's pending intent by hand, as the alarm would. idle lets the receiver run
        // and post its notification.
        alarme.operation.send();
        idle();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Reopening shows the saved state: switched on at hour 7.
        clic(vue(a), R.id.btnNotif);
        p = vue(popup());
        assertTrue(((ToggleButton) p.findViewById(R.id.toggle)).isChecked());
        assertEquals(7, (int) ((TimePicker) p.findViewById(R.id.timePicker)).getCurrentHour());
        ((ToggleButton) p.findViewById(R.id.toggle)).setChecked(false);
        clic(p, R.id.btnValider);
        // Switching off and validating cancels the alarm.
        assertEquals(0, alarmes.getScheduledAlarms().size());
    }
}

/*
 * Turns the alarm broadcast into a reminder notification that opens MainActivity when tapped. Each
 * broadcast posts with id 0, so a new reminder replaces one still showing instead of stacking, and
 * auto-cancel removes it once tapped.
 */
package fr.talralor.hygienecontrole;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
  Rappel quotidien : l'alarme programmée dans Activity_Accueil affiche une notification qui ouvre l'application
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("N'oubliez pas d'effectuer vos relevés d'hygiène du jour !")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
    }
}

/*
 * Home screen of the app. At start it checks an activation flag in the "HygieneControle"
 * preferences, shows the stored name, and wires buttons to five record screens, a notification
 * popup, a history lookup and settings. For the history, a date picked in the calendar dialog
 * becomes a timestamp string in timestampHistorique. The recupHistorique task then posts that
 * string with the stored user id, fills releves off the UI thread and sorts it into five per-type
 * lists, and afficherHistorique shows counts and list popups built from those lists. The
 * notification popup saves a time and an on/off flag, then sets or clears one daily alarm that
 * broadcasts to MyReceiver.
 */
package fr.talralor.hygienecontrole;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import fr.talralor.hygienecontrole.classes.NettoyageAdapter;
import fr.talralor.hygienecontrole.classes.ReceptionAdapter;
import fr.talralor.hygienecontrole.classes.RefroidissementAdapter;
import fr.talralor.hygienecontrole.classes.Releve;
import fr.talralor.hygienecontrole.classes.TemperatureAdapter;
import fr.talralor.hygienecontrole.classes.TracabiliteAdapter;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnDateSetListener so the calendar dialog built in clicHistorique can hand the chosen
 * day back to onDateSet.
 */
public class Activity_Accueil extends Activity implements CalendarDialogBuilder.OnDateSetListener {
    /**
     * Built once in onCreate and made non-cancellable, so the user cannot dismiss it while a
     * request runs; recupHistorique shows it before the request and hides it afterwards.
     */
    private ProgressDialog progressDialog;
    /**
     * Raw records from the latest history request, in the order the server sent them; cleared in
     * onPreExecute and filled in doInBackground.
     */
    private ArrayList<Releve> releves = new ArrayList<>();
    /**
     * These five lists are filled only in onPostExecute, from releves and by exact type string; a
     * record whose type matches none of the five names lands in no list.
     */
    private ArrayList<Releve> temp = new ArrayList<>();
    private ArrayList<Releve> trac = new ArrayList<>();
    private ArrayList<Releve> recep = new ArrayList<>();
    private ArrayList<Releve> nett = new ArrayList<>();
    private ArrayList<Releve> refroid = new ArrayList<>();

    /**
     * Set by onDateSet just before the task starts and read in doInBackground, so it must be
     * assigned before execute() is called.
     */
    private String timestampHistorique;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accueil);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Chargement..");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // SharedPreferences
        SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
        // finish() only asks for the activity to close, so the rest of onCreate still runs and
        // sets up the views before the screen goes away.
        if(!pref.getBoolean("key", false)) {
            Toast.makeText(getApplicationContext(),"Veuillez activer l'application avant de l'utiliser...", Toast.LENGTH_LONG).show();
            this.finish();
        }
        TextView nom = (TextView) findViewById(R.id.txtNom);
        // Shows the placeholder text when no name has been stored yet.
        nom.setText(pref.getString("nom", "Aucun nom trouvé"));

        // Each record screen opens on top of this one, and overridePendingTransition(0, 0) right
        // after startActivity turns off the switch animation.
        findViewById(R.id.btnTemp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_Accueil.this, Activity_Temperature.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.btnTrac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_Accueil.this, Activity_Tracabilite.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.btnRecep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_Accueil.this, Activity_Reception.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.btnNett).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_Accueil.this, Activity_Nettoyage.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.btnRefroid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_Accueil.this, Activity_Refroidissement.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.btnNotif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupNotifications();
            }
        });

        findViewById(R.id.btnHistorique).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicHistorique();
            }
        });

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_Accueil.this, Activity_Settings.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                // Unlike the other buttons, this one also closes the home screen, so it is not
                // left under settings on the back stack.
                finish();
            }
        });
    }

    private void clicHistorique() {
        // INIT CALENDAR
        CalendarDialogBuilder calendar = new CalendarDialogBuilder(Activity_Accueil.this, Activity_Accueil.this);
        // The current time in milliseconds is given to the calendar as its end date.
        calendar.setEndDate(new Date().getTime());
        calendar.showCalendar();
    }

    @Override
    public void onDateSet(int Year, int Month, int Day) {
        System.out.println(Year + " , " + Month + " , " + Day);
        Timestamp timestamp;

        // This Date constructor counts years from 1900, hence Year-1900. It counts months from 0,
        // and Month is passed as received. The result is local midnight of that day.
        Date d = new Date(Year-1900, Month, Day);
        timestamp = new Timestamp(d.getTime());

        // Timestamp.toString gives the JDBC form yyyy-mm-dd hh:mm:ss.f, here always with a
        // midnight time; this string is sent as the dateh parameter.
        timestampHistorique = timestamp.toString();
        System.out.println(timestampHistorique);

        // When there is no active network, only a toast is shown and no request is started, so the
        // lists keep whatever the previous lookup left in them.
        if(isOnline()) {
            new recupHistorique().execute();

        } else {
            Toast.makeText(getApplicationContext(), "Veuillez vérifier votre connection internet", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called only from onPostExecute, after the five lists have been filled. Each button in the
     * summary opens a second dialog on top of it.
     */
    private void afficherHistorique() {
        // A Dialog of this activity's window, as are the nested list popups: it needs no right to
        // draw over other apps.
        final Dialog popup = new Dialog(Activity_Accueil.this, R.style.PauseDialog);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(R.layout.popup_historique);
        popup.show();

        ((TextView) popup.findViewById(R.id.txtTemp)).setText(temp.size()+"");
        ((TextView) popup.findViewById(R.id.txtTrac)).setText(trac.size()+"");
        ((TextView) popup.findViewById(R.id.txtRecep)).setText(recep.size()+"");
        ((TextView) popup.findViewById(R.id.txtNett)).setText(nett.size()+"");
        ((TextView) popup.findViewById(R.id.txtRefroid)).setText(refroid.size()+"");

        popup.findViewById(R.id.btnTemp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty category does nothing on click. Each click builds a new dialog, whose
                // local popup hides the outer one of the same name.
                if(temp.size()>0) {
                    final Dialog popup = new Dialog(Activity_Accueil.this, R.style.PauseDialog);
                    popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    popup.setContentView(R.layout.popup_liste);
                    ((ListView) popup.findViewById(R.id.listView)).setAdapter(new TemperatureAdapter(getApplicationContext(), temp));
                    popup.show();
                }
            }
        });

        popup.findViewById(R.id.btnTrac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(trac.size()>0) {
                    final Dialog popup = new Dialog(Activity_Accueil.this, R.style.PauseDialog);
                    popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    popup.setContentView(R.layout.popup_liste);
                    ((ListView) popup.findViewById(R.id.listView)).setAdapter(new TracabiliteAdapter(Activity_Accueil.this, trac));
                    popup.show();
                }
            }
        });

        popup.findViewById(R.id.btnNett).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nett.size()>0) {
                    final Dialog popup = new Dialog(Activity_Accueil.this, R.style.PauseDialog);
                    popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    popup.setContentView(R.layout.popup_liste);
                    ((ListView) popup.findViewById(R.id.listView)).setAdapter(new NettoyageAdapter(getApplicationContext(), nett));
                    popup.show();
                }
            }
        });

        popup.findViewById(R.id.btnRefroid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(refroid.size()>0) {
                    final Dialog popup = new Dialog(Activity_Accueil.this, R.style.PauseDialog);
                    popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    popup.setContentView(R.layout.popup_liste);
                    ((ListView) popup.findViewById(R.id.listView)).setAdapter(new RefroidissementAdapter(getApplicationContext(), refroid));
                    popup.show();
                }
            }
        });

        popup.findViewById(R.id.btnRecep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(recep.size()>0) {
                    final Dialog popup = new Dialog(Activity_Accueil.this, R.style.PauseDialog);
                    popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    popup.setContentView(R.layout.popup_liste);
                    ((ListView) popup.findViewById(R.id.listView)).setAdapter(new ReceptionAdapter(Activity_Accueil.this, recep));
                    popup.show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closes the home screen with no exit animation instead of the default back behaviour.
        this.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Opens the notification settings, filled from the stored values; when none are stored, the
     * current hour and minute are shown and the toggle is off.
     */
    private void popupNotifications() {
        // SharedPreferences
        SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
        // One editor is taken when the popup is built and committed only by Valider, so closing
        // the popup any other way saves nothing.
        final SharedPreferences.Editor editor = pref.edit();

        final Dialog popup = new Dialog(Activity_Accueil.this, R.style.PauseDialog);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(R.layout.popup_notif);
        final ToggleButton toggle = (ToggleButton) popup.findViewById(R.id.toggle);
        final TimePicker timePicker = (TimePicker) popup.findViewById(R.id.timePicker);
        toggle.setChecked(pref.getBoolean("notification_active", false));
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(pref.getInt("notification_hour", new Date().getHours()));
        timePicker.setCurrentMinute(pref.getInt("notification_minute", new Date().getMinutes()));

        popup.findViewById(R.id.btnValider).setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onClick(View v) {
                editor.putInt("notification_hour", timePicker.getCurrentHour());
                editor.putInt("notification_minute", timePicker.getCurrentMinute());
                editor.putBoolean("notification_active", toggle.isChecked());
                // commit() writes synchronously, so the saved values are in place before the alarm
                // is changed.
                editor.commit();

                Intent myIntent = new Intent(Activity_Accueil.this, MyReceiver.class);
                // The same target intent and request code 0 produce a PendingIntent equal to any
                // earlier one, which lets cancel below remove an alarm set on a previous visit.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(Activity_Accueil.this, 0, myIntent, 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                // Always cancelling first means that switching off leaves no alarm and switching
                // on replaces the old alarm instead of adding a second one.
                alarmManager.cancel(pendingIntent);

                if (toggle.isChecked()) {
                    // Today at the chosen time, or tomorrow if that time has already passed.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                    calendar.set(Calendar.SECOND, 0);
                    // Example: at 14:30, a choice of 09:00 is already past, so the first alarm
                    // moves to 09:00 tomorrow; a choice of 18:00 stays today.
                    if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DATE, 1);

                    // RTC does not wake the device, and the inexact repeating alarm lets the
                    // system shift each daily delivery.
                    alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                    // Test
                    System.out.println(timePicker.getCurrentHour() + " , " + timePicker.getCurrentMinute());
                }

                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * A network that is still connecting also counts as online, so the request can still fail and
     * end in the error toast.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * The String type parameters carry nothing here: no arguments are passed, and the result is
     * always null and ignored.
     */
    private class recupHistorique extends AsyncTask<String, String, String> {
        // Stays true unless the webservice answers with a whole, well-formed list.
        private boolean erreur = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cleared on the UI thread before the request, so records from an earlier day never
            // mix with the new ones.
            releves.clear(); temp.clear();
            trac.clear(); recep.clear();
            nett.clear(); refroid.clear();

            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // A missing user id is sent as an empty string.
            SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);

            // WEBSERVICE URL
            String url = "https://hygiene-app.example/projects/HygieneControle/historique.php";

            // GET AND PREPARE PARAMETERS
            HashMap<String, String> params = new HashMap<>();
            params.put("userid", pref.getString("userid", ""));
            params.put("dateh", timestampHistorique);

            // RECUPERATION DE LA REPONSE DU WEBSERVICE
            JSONObject json = new JSONParser().makeHttpRequest(url, "POST", params);
            // null: the webservice could not be reached or did not answer in JSON.
            if (json == null) return null;

            try {
                // INIT ARRAYS
                JSONArray jsarray = json.getJSONArray("releves");
                JSONObject jsTmp;

                // BOUCLE POUR REMPLIR LA LISTE
                for (int i=0; i<jsarray.length();i++) {
                    jsTmp = jsarray.getJSONObject(i);

                    // Each record needs the keys id, user, type, date, datereleve and serialize. A
                    // missing key or a non-integer id or user ends the loop, and no history is
                    // shown.
                    releves.add(new Releve(jsTmp.getInt("id"), jsTmp.getInt("user"), jsTmp.getString("type"),
                            jsTmp.getString("date"), jsTmp.getString("datereleve"), jsTmp.getString("serialize")));
                }
                // Reached only when every record has been parsed; a failure part way through
                // leaves records in releves, but onPostExecute skips them because erreur stays
                // true.
                erreur = false;

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The dialog is dismissed on both the error path and the success path, before the
            // result is checked.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A failed request shows no partial history as if it were the whole day.
            if (erreur) {
                Toast.makeText(getApplicationContext(), "Problème, veuillez rééssayer ..", Toast.LENGTH_LONG).show();
                return;
            }

            // Types are compared exactly and case-sensitively. For example, "Temperature" fails
            // the first comparison, matches none of the others, and so lands in no list.
            for(Releve r : releves) {
                if(r.getType().equals("temperature")) {
                    temp.add(r);

                } else if(r.getType().equals("tracabilite")) {
                    trac.add(r);

                } else if(r.getType().equals("reception")) {
                    recep.add(r);

                } else if(r.getType().equals("nettoyage")) {
                    nett.add(r);

                } else if(r.getType().equals("refroidissement")) {
                    refroid.add(r);
                }
            }

            // Reached even when the server returns an empty list, in which case every count shows
            // 0 and no button opens a list.
            afficherHistorique();
        }
    }

}

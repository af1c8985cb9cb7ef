/*
 * Records one cooling reading and posts it to a web service. The user picks a reading date-time,
 * one of two profiles, a start and end hour with a temperature for each, and a name. The click
 * handlers change the shared fields type, temp1, temp2, dateDebut and dateFin, and each one ends
 * with actualiserInfos so the labels and their pass/fail colours follow that state. On send,
 * calculerSerialize must run before envoyerReleve so the task posts the current values, and the
 * screen closes only when the server answers success 1.
 */
package fr.talralor.hygienecontrole;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class Activity_Refroidissement extends FragmentActivity {

    private ProgressDialog progressDialog;
    /**
     * Selected profile, 1 or 2. actualiserInfos picks its colour rules from it, and it is the
     * second serialized field. It starts at 1 to match the defaults set at the end of onCreate.
     */
    private int type=1;
    private int temp1,temp2;
    private Date dateDebut,dateFin;
    /**
     * Reading date-time, sent as datereleve. It is set apart from dateDebut and dateFin, which
     * contribute only their hours and minutes.
     */
    private Date date=new Date();
    private String nom;
    private String serialize=""; //nom;type;heureDebut;temp1;heureFin;temp2

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refroidissement);

        progressDialog = new ProgressDialog(Activity_Refroidissement.this);
        progressDialog.setMessage("Chargement..");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        //date heure picker
        date = new Date();
        ((TextView)findViewById(R.id.txtDateTime)).setText(new SimpleDateFormat("dd.MM.yyyy").format(date)+"   "+new SimpleDateFormat("HH:mm:ss").format(date));
        // Opens a date-time picker seeded with the current date. A confirmed choice replaces date
        // and refreshes the label; cancel leaves both unchanged.
        findViewById(R.id.blocDateTime).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(new SlideDateTimeListener() {
                            public void onDateTimeSet(Date d) {
                                date = d;
                                ((TextView)findViewById(R.id.txtDateTime)).setText(new SimpleDateFormat("dd.MM.yyyy").format(date)+"   "+new SimpleDateFormat("HH:mm:ss").format(date));
                            }

                            public void onDateTimeCancel() {
                            }
                        })
                        .setInitialDate(date)
                        .setIs24HourTime(true)
                        .setIndicatorColor(Color.parseColor("#54b53c"))
                        .build()
                        .show();
            }
        });

        // Profile 1 resets the pair to 63 and 10 and sets the end hour to now plus 2 h
        // (2*60*60*1000 = 7,200,000 ms), discarding any adjusted values.
        findViewById(R.id.type1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.type1).setBackgroundResource(R.drawable.cadre);
                findViewById(R.id.type2).setBackgroundResource(R.drawable.cadregrey);
                type=1;
                temp1=63;
                temp2=10;
                dateDebut=new Date();
                dateFin = new Date(System.currentTimeMillis() + 2*60*60*1000);
                actualiserInfos();
            }
        });
        // Profile 2 swaps the pair to 3 and 63, and the end hour becomes now plus 1 h (3,600,000
        // ms).
        findViewById(R.id.type2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.type1).setBackgroundResource(R.drawable.cadregrey);
                findViewById(R.id.type2).setBackgroundResource(R.drawable.cadre);
                type=2;
                temp1=3;
                temp2=63;
                dateDebut=new Date();
                dateFin = new Date(System.currentTimeMillis() + 1*60*60*1000);
                actualiserInfos();
            }
        });

        // Each of the four step buttons moves one temperature by 1 °C with no bounds; the colour
        // check in actualiserInfos is the only feedback.
        findViewById(R.id.btnMoins1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               temp1--;
                actualiserInfos();
            }
        });
        findViewById(R.id.btnPlus1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                temp1++;
                actualiserInfos();
            }
        });
        findViewById(R.id.btnMoins2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                temp2--;
                actualiserInfos();
            }
        });
        findViewById(R.id.btnPlus2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                temp2++;
                actualiserInfos();
            }
        });

        // Replaces only the hour and minute of dateDebut and keeps its day. The picker opens on
        // the current start hour in 24 h format.
        findViewById(R.id.txtH1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(Activity_Refroidissement.this, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        dateDebut.setHours(selectedHour);
                        dateDebut.setMinutes(selectedMinute);
                        actualiserInfos();
                    }
                }, dateDebut.getHours(), dateDebut.getMinutes(), true);
                mTimePicker.setTitle("Choisissez l'heure de début");
                mTimePicker.show();
            }
        });
        // Works like the start picker but edits dateFin.
        findViewById(R.id.txtH2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(Activity_Refroidissement.this, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        dateFin.setHours(selectedHour);
                        dateFin.setMinutes(selectedMinute);
                        actualiserInfos();
                    }
                }, dateFin.getHours(), dateFin.getMinutes(), true);
                mTimePicker.setTitle("Choisissez l'heure de fin");
                mTimePicker.show();
            }
        });

        // An empty name stops the send with a toast. Otherwise serialize is rebuilt from the
        // current state first, and the task starts only if a network is active or connecting.
        findViewById(R.id.btnEnvoyer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nom = ((EditText)findViewById(R.id.editNom)).getText().toString();
                if(nom.length()==0) {
                    Toast.makeText(getApplicationContext(),"Veuillez entrer un nom",Toast.LENGTH_LONG).show();
                }
                else {
                    calculerSerialize();
                    if(isOnline()) new envoyerReleve().execute();
                    else Toast.makeText(getApplicationContext(), "Veuillez vérifier votre connection internet",Toast.LENGTH_LONG).show();
                }
            }
        });

        // These defaults equal profile 1, so the screen matches type=1. They must be set before
        // actualiserInfos, which formats both dates.
        dateDebut=new Date();
        dateFin = new Date(System.currentTimeMillis() + 2*60*60*1000);
        temp1=63;
        temp2=10;
        actualiserInfos();
    }

    /**
     * For example Cuisine, profile 1, 14:05, 63, 16:05 and 10 give Cuisine;1;14:05;63;16:05;10.
     * Both dates keep only HH:mm, so their day is dropped.
     */
    private void calculerSerialize() {
        serialize = nom+";"+type+";";
        serialize += new SimpleDateFormat("HH:mm").format(dateDebut)+";"+temp1+";";
        serialize += new SimpleDateFormat("HH:mm").format(dateFin)+";"+temp2;
    }

    @Override
    public void onBackPressed() {
        // Closes the screen without a transition animation and without sending the reading.
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Rewrites the four labels from the fields, then colours each temperature #00ff00 when it
     * meets the profile's bound and #ff0000 otherwise.
     */
    private void actualiserInfos() {
        ((TextView)findViewById(R.id.txtH1)).setText(new SimpleDateFormat("HH:mm").format(dateDebut));
        ((TextView)findViewById(R.id.txtH2)).setText(new SimpleDateFormat("HH:mm").format(dateFin));
        ((TextView)findViewById(R.id.txtTemp1)).setText(temp1+" °C");
        ((TextView)findViewById(R.id.txtTemp2)).setText(temp2+" °C");

        // Profile 1 passes when the start is at least 63 and the end at most 10. For example, a
        // start of 62 shows red and an end of 10 shows green.
        if(type==1) {
            if(temp1>=63) ((TextView)findViewById(R.id.txtTemp1)).setTextColor(Color.parseColor("#00ff00"));
            else ((TextView)findViewById(R.id.txtTemp1)).setTextColor(Color.parseColor("#ff0000"));
            if(temp2<=10) ((TextView)findViewById(R.id.txtTemp2)).setTextColor(Color.parseColor("#00ff00"));
            else ((TextView)findViewById(R.id.txtTemp2)).setTextColor(Color.parseColor("#ff0000"));
        }
        else if(type==2) {
            // Profile 2 reverses the bounds: the start must be at most 3 and the end at least 63.
            if(temp1<=3) ((TextView)findViewById(R.id.txtTemp1)).setTextColor(Color.parseColor("#00ff00"));
            else ((TextView)findViewById(R.id.txtTemp1)).setTextColor(Color.parseColor("#ff0000"));
            if(temp2>=63) ((TextView)findViewById(R.id.txtTemp2)).setTextColor(Color.parseColor("#00ff00"));
            else ((TextView)findViewById(R.id.txtTemp2)).setTextColor(Color.parseColor("#ff0000"));
        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, and the null check turns that
     * into false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Posts the reading off the UI thread. success is written in doInBackground and read in
     * onPostExecute, which runs afterwards on the UI thread.
     */
    private class envoyerReleve extends AsyncTask<String, String, String> {
        private int success = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println(serialize);
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("serialize", serialize);
            // Timestamp.toString gives the picked date in yyyy-mm-dd hh:mm:ss.fffffffff form.
            params.put("datereleve", new Timestamp(date.getTime()).toString());
            // Sends an empty string when no user id is stored.
            params.put("user",pref.getString("userid", ""));
            params.put("type", "refroidissement");

            JSONParser jsonParser = new JSONParser();
            JSONObject json = jsonParser.makeHttpRequest("https://hc-app.example/projects/HygieneControle/insert.php", "POST", params);
            // optInt yields 0 when the key is missing or not numeric, and a null reply leaves
            // success at 0, so both count as failure.
            if (json != null) success = json.optInt("success");

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The dialog is dismissed before the result toast, whatever the outcome.
            if(progressDialog.isShowing())progressDialog.dismiss();
            // Le relevé reste à l'écran si le webservice ne l'a pas enregistré
            if(success == 1) {
                Toast.makeText(getApplicationContext(), "Votre relevé à bien été envoyé au serveur.",Toast.LENGTH_LONG).show();
                finish();
            }
            else Toast.makeText(getApplicationContext(), "Problème, veuillez rééssayer ..", Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Records the receipt of a delivery: its date and time, whether it is conforming (1) or not (2), a
 * temperature that starts at 3 °C, a supplier picked from a list kept in SharedPreferences, and a
 * photo taken with the camera app. Each listener set up in onCreate writes into the activity's
 * fields. The send button goes ahead only when a supplier and a photo bitmap both exist. It then
 * packs type, temperature and supplier into one semicolon-separated string and runs
 * envoyerReception, which encodes the photo, posts everything in the background and closes the
 * screen only when the answer carries success 1.
 */
package fr.talralor.hygienecontrole;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import net.iharder.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/*
  Activité de relevé de réception d'une livraison : conforme ou non, température, fournisseur et photo
 */

public class Activity_Reception extends FragmentActivity {

    /**
     * Shared with the send task, which shows it in onPreExecute and dismisses it in onPostExecute;
     * it cannot be cancelled, so the user stays on the screen until the answer arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * 1 means conforming and 2 non-conforming, set by the type1 and type2 tiles; it starts at 1,
     * so a reading sent without touching the tiles counts as conforming.
     */
    private int type=1;
    /**
     * Whole degrees Celsius, moved by one per tap of btnMoins or btnPlus with no bound; for
     * example three taps on minus from 3 give 0.
     */
    private int temp=3;
    /**
     * The reading's date, replaced by the picker and sent as a Timestamp string.
     */
    private Date date=new Date();
    /**
     * Stays empty until a supplier is picked in the popup; the send button refuses an empty value.
     */
    private String fournisseur="";
    /**
     * Supplier names, loaded from the "reception_fournisseurs" preference and saved back to it as
     * one string joined with ";". The same list backs the popup's adapter, so a name added to it
     * shows up in the open list.
     */
    private ArrayList<String> listeFournisseurs = new ArrayList<>();
    /**
     * Photo decoded after the camera returns OK; null until then, and the send button checks for
     * it.
     */
    private Bitmap b;
    /**
     * File handed to the camera; its path is saved in onSaveInstanceState, so onActivityResult can
     * still read it after the activity is recreated.
     */
    private File f;
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Base64 JPEG of the photo, filled in onPreExecute and read in doInBackground.
     */
    private String img;
    /**
     * Built only when sending; for example type 2, temperature 5 and supplier X give "2;5;X". A
     * supplier name cannot break the fields, because the add popup turns ";" into a space.
     */
    private String serialize=""; //type;temperature;fournisseur

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reception);
        // Le fichier de la photo en cours, si l'activité a été recréée pendant que l'appareil photo était devant
        if (savedInstanceState != null && savedInstanceState.getString("photo") != null) f = new File(savedInstanceState.getString("photo"));

        progressDialog = new ProgressDialog(Activity_Reception.this);
        progressDialog.setMessage("Chargement..");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // Fournisseurs enregistrés sur l'appareil
        SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
        String s = pref.getString("reception_fournisseurs", "");
        // An empty preference means no supplier has been saved yet; without this check, splitting
        // "" would put one empty name in the list.
        if(!s.equals("")) listeFournisseurs.addAll(Arrays.asList(s.split(";")));

        //date heure picker
        date = new Date();
        ((TextView)findViewById(R.id.txtDateTime)).setText(new SimpleDateFormat("dd.MM.yyyy").format(date)+"   "+new SimpleDateFormat("HH:mm:ss").format(date));
        // The picker opens on the current value of date; cancelling leaves both date and the label
        // unchanged.
        findViewById(R.id.blocDateTime).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(new SlideDateTimeListener() {
                            public void onDateTimeSet(Date d) {
                                // The field and the label change together, so the label always
                                // shows the date that will be sent.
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

        // Réception conforme (1) ou non conforme (2)
        findViewById(R.id.type1).setOnClickListener(new View.OnClickListener() {
            // Highlights the tapped tile with cadre and greys the other one, so exactly one tile
            // looks selected and type matches it.
            public void onClick(View v) {
                findViewById(R.id.type1).setBackgroundResource(R.drawable.cadre);
                findViewById(R.id.type2).setBackgroundResource(R.drawable.cadregrey);
                type=1;
            }
        });
        findViewById(R.id.type2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.type1).setBackgroundResource(R.drawable.cadregrey);
                findViewById(R.id.type2).setBackgroundResource(R.drawable.cadre);
                type=2;
            }
        });

        findViewById(R.id.btnMoins).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No lower limit applies, so the value can go below zero; the label is rewritten
                // after each tap.
                temp--;
                ((TextView)findViewById(R.id.txtTemp)).setText(temp+" °C");
            }
        });
        findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                temp++;
                ((TextView)findViewById(R.id.txtTemp)).setText(temp+" °C");
            }
        });
        ((TextView)findViewById(R.id.txtTemp)).setText(temp+" °C");

        findViewById(R.id.choisirFournisseur).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupFournisseur();
            }
        });

        findViewById(R.id.btnPhoto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prendrePhoto();
            }
        });

        findViewById(R.id.btnEnvoyer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The checks run in order, supplier and then photo, so only the first missing item
                // is reported.
                if(fournisseur.length()==0) {
                    Toast.makeText(getApplicationContext(),"Veuillez choisir un fournisseur",Toast.LENGTH_LONG).show();
                }
                else if(b==null) {
                    Toast.makeText(getApplicationContext(),"Veuillez prendre une photo",Toast.LENGTH_LONG).show();
                }
                else {
                    serialize = type+";"+temp+";"+fournisseur;
                    // A connection that is still being set up counts as online; when there is
                    // none, nothing is sent and the reading stays on screen.
                    if(isOnline()) new envoyerReception().execute();
                    else Toast.makeText(getApplicationContext(), "Veuillez vérifier votre connection internet",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closing with no transition animation; a reading that was not sent is dropped.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path is kept, because the camera writes into the file while this activity may
        // be destroyed.
        if (f != null) outState.putString("photo", f.getPath());
    }

    /*
        Choisir le fournisseur parmi ceux enregistrés
     */
    private void popupFournisseur() {
        final Dialog popup = new Dialog(Activity_Reception.this, R.style.PauseDialog);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(R.layout.popup_fournisseur);
        // The adapter wraps listeFournisseurs itself, so notifyDataSetChanged in
        // popupCreerFournisseur refreshes this list while the popup stays open.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_list_item_1, listeFournisseurs);
        ListView l = (ListView) popup.findViewById(R.id.listView);
        l.setAdapter(adapter);
        l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter shows, so the tapped row and the
                // stored name match.
                fournisseur = listeFournisseurs.get(position);
                ((TextView)findViewById(R.id.txtFournisseur)).setText(fournisseur);
                popup.dismiss();
            }
        });
        popup.findViewById(R.id.btnAjouter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupCreerFournisseur(adapter);
            }
        });
        popup.show();
    }

    /*
        Ajouter un nouveau fournisseur à la liste enregistrée
     */
    private void popupCreerFournisseur(final ArrayAdapter<String> adapter) {
        final Dialog popup = new Dialog(Activity_Reception.this, R.style.PauseDialog);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(R.layout.popup_creerfournisseur);
        ((TextView)popup.findViewById(R.id.txtTitre)).setText("Ajouter un fournisseur");
        popup.findViewById(R.id.btnAjouter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Commas and semicolons become spaces before the empty check, so the name can be
                // stored in the ";"-joined preference and in serialize without adding fields.
                String nom = ((EditText)popup.findViewById(R.id.editNom)).getText().toString().replace(",", " ").replace(";", " ");
                if(nom.length()==0) {
                    Toast.makeText(getApplicationContext(),"Veuillez entrer un nom",Toast.LENGTH_LONG).show();
                }
                else {
                    listeFournisseurs.add(nom);
                    adapter.notifyDataSetChanged();
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE).edit();
                    // The whole list is rewritten on each add, and commit writes it synchronously
                    // before the popup closes.
                    editor.putString("reception_fournisseurs", TextUtils.join(";", listeFournisseurs));
                    editor.commit();
                    popup.dismiss();
                }
            }
        });
        popup.show();
    }

    // Fonction : prendre une photo de la livraison, dans un fichier créé pour l'appareil photo
    private void prendrePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle the capture intent, the button does nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                // Creates a file with a unique name in the public Pictures directory, prefixed
                // with the current time; the camera writes the full-size picture there through
                // EXTRA_OUTPUT.
                f = File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg",
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Impossible d'enregistrer la photo", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for this request code loads the image; a cancelled capture keeps any
        // earlier photo.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            try {
                // Reads the file the camera wrote through the static helper of
                // Activity_Tracabilite, which the traceability screen also uses.
                b = Activity_Tracabilite.handleSamplingAndRotationBitmap(getApplicationContext(), Uri.fromFile(f));
            } catch (IOException e) {
                e.printStackTrace();
            }
            ((ImageView)findViewById(R.id.image)).setImageBitmap(b);
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private class envoyerReception extends AsyncTask<String, String, String> {
        /**
         * Stays 0 unless the answer's JSON holds success, so a missing answer leads to the failure
         * toast.
         */
        private int success = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            // compressage de l'image
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 50, encoded on the UI thread before the background step, so
            // doInBackground only has to read img.
            b.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            img = Base64.encodeBytes(stream.toByteArray());
        }

        @Override
        protected String doInBackground(String... args) {
            SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);

            // Le webservice ajoute le nom du fichier de la photo au serialize
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("serialize", serialize);
            // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form built from the
            // chosen date.
            params.put("datereleve", new Timestamp(date.getTime()).toString());
            // The stored user id, or empty when none is saved; the tests show that the web service
            // refuses a reading sent with an empty id.
            params.put("user", pref.getString("userid", ""));
            params.put("img", img);
            params.put("type", "reception");

            JSONParser jsonParser = new JSONParser();
            JSONObject json = jsonParser.makeHttpRequest("https://server.example/projects/HygieneControle/insert.php", "POST", params);
            // optInt gives 0 when the key is missing, and a null answer skips this line, so both
            // cases count as failure.
            if (json != null) success = json.optInt("success");

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            if(progressDialog.isShowing()) progressDialog.dismiss();
            // Le relevé reste à l'écran si le webservice ne l'a pas enregistré
            if(success == 1) {
                Toast.makeText(getApplicationContext(), "Votre relevé de réception à bien été envoyé au serveur.",Toast.LENGTH_LONG).show();
                finish();
            }
            else Toast.makeText(getApplicationContext(), "Problème, veuillez rééssayer ..", Toast.LENGTH_LONG).show();
        }
    }
}

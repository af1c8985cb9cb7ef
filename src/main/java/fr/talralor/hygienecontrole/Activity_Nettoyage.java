/*
 * Records a cleaning report. The user keeps a list of cleaning zones (GroupeElement), each holding
 * named Element items that can be ticked, chooses a date and time, and sends the ticked items to
 * the web service. Only the zone and item names persist between sessions, as a text string in the
 * "HygieneControle" preferences, with ';' between zones and ',' between a zone name and its items.
 * chargerSerialize rebuilds the list from that string in onCreate, and calculerSerialize rewrites
 * it in onDestroy. The send button builds a second string of ticked items only in the shared
 * serialize field, which envoyerNettoyage posts with the date and the saved user id.
 */
package fr.talralor.hygienecontrole;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import fr.talralor.hygienecontrole.classes.Element;
import fr.talralor.hygienecontrole.classes.ElementAdapter;
import fr.talralor.hygienecontrole.classes.GroupeElement;
import fr.talralor.hygienecontrole.classes.GroupeElementAdapter;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/*
  Activité de relevé de nettoyage
 */

public class Activity_Nettoyage extends FragmentActivity {
    /**
     * Backs the main ListView through adapter; any change to it needs adapter.notifyDataSetChanged
     * to show on screen.
     */
    private ArrayList<GroupeElement> listeElements = new ArrayList<>();
    private GroupeElementAdapter adapter;
    private ProgressDialog progressDialog;

    /**
     * Date of the report; it starts as now, can be changed with the picker, and is sent as a
     * Timestamp string.
     */
    private Date date = new Date();
    /**
     * Holds either the ticked-only string from calculerSerializeOK or the full list from
     * calculerSerialize; the task sends whichever was computed last.
     */
    private String serialize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nettoyage);

        // Initialisation de la popup de chargement
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Chargement..");
        progressDialog.setCanceledOnTouchOutside(false);
        // Not cancellable, so the screen stays blocked until the send task finishes.
        progressDialog.setCancelable(false);

        // On défini la date et l'heure
        date = new Date();
        ((TextView) findViewById(R.id.txtDateTime)).setText(
                new SimpleDateFormat("dd.MM.yyyy").format(date)+"   "+
                        new SimpleDateFormat("HH:mm:ss").format(date));

        // Blocs heure
        findViewById(R.id.blocDateTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SlideDateTimePicker needs the support FragmentManager, which is why this
                // activity extends FragmentActivity.
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(new SlideDateTimeListener() {
                            @Override
                            public void onDateTimeSet(Date d) {
                                // Keeps the chosen date for sending and redisplays it in the same
                                // two formats used in onCreate.
                                date = d;
                                ((TextView) findViewById(R.id.txtDateTime)).setText(
                                        new SimpleDateFormat("dd.MM.yyyy").format(date)+"   "+
                                                new SimpleDateFormat("HH:mm:ss").format(date));
                            }

                            // Cancelling keeps the previously chosen date.
                            @Override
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


        // On défini les actions de click
        findViewById(R.id.btnAjouter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupPlus();
            }
        });
        findViewById(R.id.btnEnvoyer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On envoie le relevé
                if(listeElements.size() > 0){
                    // Rebuilds serialize from ticked items only; with an empty list the click does
                    // nothing and shows no message.
                    calculerSerializeOK();
                    // On vérifie qu'une zone au moins a été nettoyée
                    if(!serialize.equals("")){
                        if(isOnline()){
                            new envoyerNettoyage().execute();
                        }else{
                            // Pas de connection internet
                            Toast.makeText(getApplicationContext(), "Veuillez vérifier votre connection internet", Toast.LENGTH_LONG).show();
                        }
                    }else{
                        // An empty serialize means no zone had a ticked item.
                        Toast.makeText(getApplicationContext(), "Aucune zone n'a été nettoyée ...", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // On charge la liste des zones de nettoyage
        adapter = new GroupeElementAdapter(getApplicationContext(), listeElements);
        ListView l = (ListView) findViewById(R.id.listView);
        l.setAdapter(adapter);
        // A row click opens that zone's items for ticking and adding.
        l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On ouvre la zone à modifier
                popupGroupeElement(position);
            }
        });

        // On charge la serialisation
        chargerSerialize();
    }

    @Override
    public void onBackPressed(){
        finish();
        overridePendingTransition(0, 0);
        return;
    }

    @Override
    public void onDestroy(){
        // Overwrites serialize with the full list of names and saves it, so zones and items added
        // this session are reloaded next time.
        super.onDestroy();

        // On enregistre la serialisation
        calculerSerialize();
    }


    /* Charger la serialisation des dernières valeurs entrées */
    private void chargerSerialize(){
        // Récupération de la mémoire SharedPreference
        SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
        // A blank default means nothing is loaded and the list starts empty.
        String s = pref.getString("nettoyage_serialize", "");
        if(!s.equals("")){
            // "A,x,y;B" gives zone A with items x and y, and zone B with no items, because the
            // first value of each part is the zone name and the rest are its items.
            String[] sArray = s.split(";");
            for(int i=0; i<sArray.length; i++){
                // split drops trailing empty strings, so a zone saved without items gives an array
                // of length 1 and the inner loop does not run.
                String[] sArrayBis = sArray[i].split(",");
                GroupeElement g = new GroupeElement(sArrayBis[0]);
                for(int j=1; j<sArrayBis.length; j++){
                    g.getElements().add(new Element(sArrayBis[j]));
                }
                listeElements.add(g);
            }
        }
    }

    /* Calculer la serialisation des éléments cochés lorsqu'on clique sur le bouton pour envoyer */
    private void calculerSerializeOK(){
        // For each zone with at least one ticked item, appends ";zone" then ",item" for each
        // ticked item; zones A (x ticked, y not) and B (none ticked) give ";A,x".
        serialize = "";
        if(listeElements.size() > 0){
            for(GroupeElement f : listeElements){
                if(f.nbElementChecked() > 0){
                    serialize += ";"+f.getNom();
                    for(Element e : f.getElements()){
                        if(e.isChecked()) serialize += ","+e.getNom();
                    }
                }
            }
            // Drops the leading ';', turning ";A,x" into "A,x"; zones with no ticked items were
            // skipped, so an empty result means nothing was ticked.
            if(!serialize.equals("")) serialize = serialize.substring(1);
        }
    }

    /* Calculer et enregistrer la serialisation lorsqu'on quitte l'activité */
    private void calculerSerialize(){
        serialize = "";
        if(listeElements.size() > 0){
            for(GroupeElement f : listeElements){
                // Same format as calculerSerializeOK but with every zone and item, whether ticked
                // or not; tick states are not saved.
                serialize += ";"+f.getNom();
                for(Element e : f.getElements()){
                    serialize += ","+e.getNom();
                }
            }
            if(!serialize.equals("")) serialize = serialize.substring(1);
        }

        SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // With an empty list this stores an empty string, which clears the saved zones.
        editor.putString("nettoyage_serialize", serialize);
        editor.commit();
    }


    /*
        Modifier un des éléments de la liste
     */
    private void popupGroupeElement(int position){
        // The clicked position indexes listeElements directly, as the adapter shows that list in
        // order.
        final GroupeElement g = listeElements.get(position);
        final Dialog popup = new Dialog(Activity_Nettoyage.this, R.style.PauseDialog);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(R.layout.popup_groupeelement);
        // The adapter wraps the zone's own element list, so additions and ticks change the zone in
        // place.
        final ElementAdapter e = new ElementAdapter(getApplicationContext(), g.getElements());
        ((ListView) popup.findViewById(R.id.listView)).setAdapter(e);
        ((ListView) popup.findViewById(R.id.listView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
                // Toggles the tapped item and refreshes both lists, so the zone's row in the main
                // list reflects the change too.
                g.getElements().get(p).toggleChecked();
                e.notifyDataSetChanged();
                adapter.notifyDataSetChanged();
            }
        });
        popup.findViewById(R.id.btnAjouter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ',' and ';' are replaced with spaces so the name cannot break the saved format;
                // "Sol, mur" becomes "Sol  mur".
                String nom = ((EditText) popup.findViewById(R.id.editNom)).getText().toString().replace(",", " ").replace(";", " ");
                // Checked after the replacement, so a name made only of spaces or separators still
                // passes.
                if(nom.length() == 0){
                    // Nom vide
                    Toast.makeText(getApplicationContext(), "Veuillez entrer un nom", Toast.LENGTH_LONG).show();
                }else {
                    g.getElements().add(new Element(nom));
                    // Only the popup's list is refreshed here; the input is cleared so more items
                    // can be added in a row.
                    e.notifyDataSetChanged();
                    ((EditText) popup.findViewById(R.id.editNom)).setText("");
                }
            }
        });
        popup.findViewById(R.id.btnValider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });


        // On affiche
        popup.show();
    }

    /*
        Ouvrir le dialogue pour ajouter une nouvelle zone de nettoyage
     */
    private void popupPlus(){
        final Dialog popup = new Dialog(Activity_Nettoyage.this, R.style.PauseDialog);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the popup_creerfournisseur layout and replaces its title text below.
        popup.setContentView(R.layout.popup_creerfournisseur);
        ((TextView) popup.findViewById(R.id.txtTitre)).setText("Ajouter une zone de nettoyage");
        popup.findViewById(R.id.btnAjouter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same separator replacement as for item names, keeping zone names parseable.
                String nom = ((EditText) popup.findViewById(R.id.editNom)).getText().toString().replace(",", " ").replace(";", " ");
                if(nom.length() == 0){
                    // Nom vide
                    Toast.makeText(getApplicationContext(), "Veuillez entrer un nom", Toast.LENGTH_LONG).show();
                }else {
                    // On ajoute la zone à la liste et on met à jour l'affichage
                    listeElements.add(new GroupeElement(nom));
                    // The new zone has no items until some are added through its popup.
                    adapter.notifyDataSetChanged();

                    // On ferme la fenêtre popup
                    popup.dismiss();
                }
            }
        });

        // On affiche
        popup.show();
    }



    /*
        Méthode : Vérifier que internet soit disponible
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // "Connecting" also counts as online, so the send can still fail and show the retry toast.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /*
        Tâche asynchrone : Envoyer la requête pour un relevé de nettoyage
     */
    private class envoyerNettoyage extends AsyncTask<String, String, String> {
        /**
         * Stays 0 when there is no response, which leads to the retry toast.
         */
        private int success = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Afficher une popup chargement
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // On récupère les identifiants du compte
            SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);

            HashMap<String, String> params = new HashMap<String, String>();
            // Sends the ticked-only string that the send button computed just before starting this
            // task.
            params.put("serialize", serialize);
            // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form.
            params.put("datereleve", new Timestamp(date.getTime()).toString());
            // The user id saved at login or registration, or an empty string if none was stored.
            params.put("user", pref.getString("userid", ""));
            params.put("type", "nettoyage");

            JSONParser jsonParser = new JSONParser();
            JSONObject json = jsonParser.makeHttpRequest("https://hygiene.example/projects/HygieneControle/insert.php", "POST", params);
            // optInt returns 0 instead of throwing when "success" is missing or not a number.
            if (json != null) success = json.optInt("success");

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog once done
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // Fermeture de cette activité, si le webservice a enregistré le relevé ; sinon il reste à l'écran
            if(success == 1){
                Toast.makeText(getApplicationContext(), "Votre relevé de nettoyage à bien été envoyé au serveur.", Toast.LENGTH_LONG).show();
                // Finishing runs onDestroy, which saves the full list of zones and items.
                finish();
            }else{
                // The activity stays open with its ticks intact, so the user can send again.
                Toast.makeText(getApplicationContext(), "Problème, veuillez rééssayer ..", Toast.LENGTH_LONG).show();
            }
        }
    }
}

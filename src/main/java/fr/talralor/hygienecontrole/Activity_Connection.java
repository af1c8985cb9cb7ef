/*
 * Lets a user sign in to the web service or register a new establishment account, then saves the
 * account in the "HygieneControle" shared preferences and opens Activity_Accueil. The login screen
 * and the registration dialog both write their input into the activity's email, mdp and nom
 * fields. The two AsyncTask subclasses read those fields on a background thread to build their
 * POST parameters. Each flow validates its input first, checks connectivity, shows the shared
 * non-cancellable progress dialog, and then acts on the JSON "success" code; only a success saves
 * preferences and finishes this activity.
 */
package fr.talralor.hygienecontrole;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
Permet de se connecter au service ou de créer un compte
 */

public class Activity_Connection extends Activity {
    /**
     * Shared by both tasks: shown in their onPreExecute and dismissed in their onPostExecute, so
     * it must be created in onCreate before any task can run.
     */
    private ProgressDialog progressDialog;
    /**
     * Rebuilt on every creerCompte call, so the click listener always reads the fields of the
     * dialog currently shown.
     */
    private Dialog popupInscription;

    /**
     * Written on the UI thread just before a task starts and read later in doInBackground, so a
     * task sends whatever these hold when it runs; nom and mdpconf are set only by the
     * registration dialog.
     */
    private String email, mdp, nom, mdpconf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        // Initialisation de la popup de chargement
        progressDialog = new ProgressDialog(this);
        // Not cancellable by touch or back, so the user cannot act on the screen until
        // onPostExecute dismisses it.
        progressDialog.setMessage("Chargement..");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // Récupération de la mémoire SharedPreference
        SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);

        // Préenregistrement de l'email
        EditText editEmail = (EditText) findViewById(R.id.editEmail);
        // Prefills the address saved after the last successful login or registration, or leaves
        // the field blank when none is stored.
        editEmail.setText(pref.getString("email", ""));

        // Configurations des actions de connection et de création de compte
        findViewById(R.id.btnConnecter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts validation and, if it passes, the login request.
                connecter();
            }
        });
        findViewById(R.id.txtCreerCompte).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text link and the button below open the same registration dialog.
                creerCompte();
            }
        });
        findViewById(R.id.btnCreerCompte).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                creerCompte();
            }
        });


    }

    @Override
    public void onBackPressed(){
        // Closes without an exit animation; overridePendingTransition(0, 0) right after finish
        // suppresses the default transition.
        finish();
        overridePendingTransition(0, 0);
        return;
    }


    /*
        Connection au service : envoi de la requête
     */
    private void connecter(){
        // Both values are read at click time, overwriting any values left by the registration
        // dialog.
        email = ((EditText) findViewById(R.id.editEmail)).getText().toString();
        mdp   = ((EditText) findViewById(R.id.editMdp)).getText().toString();
        // Checks stop at the first failure, so one click shows at most one toast; "abc" with
        // password "12345" reports only the email.
        if(!isValidEmail(email)){
            // Adresse email non valide
            Toast.makeText(getApplicationContext(), "Veuillez rentrer une adresse email valide", Toast.LENGTH_LONG).show();
        }else if(mdp.length() < 6){
            // Mot de passe trop court
            Toast.makeText(getApplicationContext(), "Veuillez rentrer un mot de passe plus long", Toast.LENGTH_LONG).show();
        }else{
            // "Connecting" also counts as online, so the request can still fail; that case ends in
            // the wrong-credentials toast because success stays 0.
            if(isOnline()){
                // Connection internet OK : on envoie la requete
                new envoyerConnection().execute();
            }else{
                // Pas de connection internet
                Toast.makeText(getApplicationContext(), "Veuillez vérifier votre connection internet", Toast.LENGTH_LONG).show();
            }
        }
    }


    /*
        Ouvrir le popup de création de compte
     */
    private void creerCompte(){
        // Configuration du dialog de création de compte
        popupInscription = new Dialog(Activity_Connection.this, R.style.PauseDialog);
        // Window features must be requested before setContentView, so this order is required.
        popupInscription.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupInscription.setContentView(R.layout.popup_creercompte);
        popupInscription.findViewById(R.id.btnCreer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These views live in the popup, hence popupInscription.findViewById; the values
                // overwrite the same fields used by connecter.
                email  = ((EditText) popupInscription.findViewById(R.id.editiEmail)).getText().toString();
                mdp    = ((EditText) popupInscription.findViewById(R.id.editiMdp)).getText().toString();
                mdpconf= ((EditText) popupInscription.findViewById(R.id.editiMdpConf)).getText().toString();
                nom    = ((EditText) popupInscription.findViewById(R.id.editiNom)).getText().toString();
                // Order of checks: email format, matching passwords, length of at least 6, then a
                // non-empty establishment name.
                if(!isValidEmail(email)){
                    // Adresse email non valide
                    Toast.makeText(getApplicationContext(), "Veuillez rentrer une adresse email valide", Toast.LENGTH_LONG).show();
                }else if(!mdp.equals(mdpconf)){
                    // Mots de passe non identiques
                    Toast.makeText(getApplicationContext(), "Veuillez rentrer des mots de passe identiques", Toast.LENGTH_LONG).show();
                }else if(mdp.length() < 6){
                    // Mot de passe trop court
                    Toast.makeText(getApplicationContext(), "Veuillez rentrer un mot de passe plus long", Toast.LENGTH_LONG).show();
                }else if(nom.length() == 0){
                    // Nom etablissement
                    Toast.makeText(getApplicationContext(), "Veuillez rentrer le nom de votre établissement", Toast.LENGTH_LONG).show();
                }else{
                    // Dismissed before the connectivity check, so if the device is offline the
                    // user must reopen the dialog and type everything again.
                    popupInscription.dismiss();
                    if(isOnline()){
                        // Connection internet OK : on envoie la requete
                        new envoyerInscription().execute();
                    }else{
                        // Pas de connection internet
                        Toast.makeText(getApplicationContext(), "Veuillez vérifier votre connection internet", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // On affiche le dialog
        popupInscription.show();
    }


    /*
        Méthode : Vérifie si l'adresse email passée en paramètre est valide
     */
    private boolean isValidEmail(String email){
        // matches() requires the whole string to fit the pattern, so leading or trailing spaces
        // make the address invalid.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /*
        Méthode de hashage en md5
     */
    private String md5(String in) {
        // Produces a 32-character lowercase hex digest of the string's default-charset bytes, or
        // null if the MD5 algorithm is unavailable.
        MessageDigest digest;
        String chaine = "";

        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            // Two hex characters per byte, so 32 for the 16-byte MD5 result.
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // Masking before the shift keeps negative bytes correct: byte -1 (0xFF) gives 0xF0
                // >> 4 = 15, then 'f', and the low nibble gives another 'f'.
                sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(a[i] & 0x0f, 16));
            }
            chaine = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            chaine = null;
        }

        return chaine;
    }

    /*
        Méthode : Vérifie si la connexion internet est disponible
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which is why it is
        // null-checked before use.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /*
        Tâche asynchrone : Envoyer la requête "INSCRIPTION"
     */
    private class envoyerInscription extends AsyncTask<String, String, String> {
        /**
         * Both stay 0 when the response is null or unreadable, which sends onPostExecute to its
         * generic error branch.
         */
        private int success = 0;
        private int userid = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Afficher une popup chargement
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Built from the activity fields as they are when the background thread runs.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("email", email);
            params.put("mdp", mdp);
            params.put("nom", nom);

            JSONParser jsonParser = new JSONParser();
            JSONObject json = jsonParser.makeHttpRequest("https://hygiene.example/projects/HygieneControle/inscription.php", "POST", params);

                /*
                    Résultat de json :
                    Success = 1 : inscription réussie
                            = 2 : mail existant
                            = autre : problème
                    userid = id de l'utilisateur
            */
            if(json != null){
                try {
                    // If "success" is missing, getInt throws and both values stay 0; if only
                    // "userid" is missing, success keeps the value just read and userid stays 0.
                    success = json.getInt("success");
                    userid= json.getInt("userid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The result is unused; onPostExecute reads the fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog once done
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // On traite le résultat
            if(success == 2){
                // Email déjà utilisé
                Toast.makeText(getApplicationContext(), "Adresse email déjà utilisée", Toast.LENGTH_LONG).show();

            }else if(success == 1){
                // Enregistrer les informations de connexion
                SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
                // Same preference keys that onCreate reads back; the password is stored as the
                // output of Global.empreinte, not as typed.
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("email", email);
                editor.putString("mdp", Global.empreinte(mdp, null));
                editor.putString("nom", nom);
                editor.putString("userid", String.valueOf(userid));
                // commit writes synchronously, so the values are on disk before Activity_Accueil
                // starts.
                editor.commit();

                // Lancement de la prochaine Activité
                Intent intent = new Intent(Activity_Connection.this, Activity_Accueil.class);
                // Starting the next screen and then finishing means the back button will not
                // return to this login screen.
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();

            }else{
                // Reached for any code other than 1 or 2, including a null response.
                Toast.makeText(getApplicationContext(), "Problème, veuillez rééssayer ..", Toast.LENGTH_LONG).show();
            }
        }
    }


    /*
        Tâche asynchrone : Envoyer la requête "CONNECTION"
     */
    private class envoyerConnection extends AsyncTask<String, String, String>{
        private int success = 0;
        private int userid = 0;
        /**
         * Establishment name returned by the server; it replaces any locally typed name when
         * saved.
         */
        private String nomm = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Afficher une popup chargement
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("email", email);
            // Login sends only email and password; nom is not sent.
            params.put("mdp", mdp);

            JSONParser jsonParser = new JSONParser();
            JSONObject json = jsonParser.makeHttpRequest("https://hygiene.example/projects/HygieneControle/connection.php", "POST", params);

                /*
                    Résultat de json :
                    Success = 1 : les identifiants sont corrects
                            = autre : mauvais identifiants ou autre probleme
                    userid = id de l'utilisateur
                    nom = nom de l'établissement
            */
            if(json != null){
                try {
                    // Read in this order, so a missing "nom" throws only after success and userid
                    // are set, and success can still be 1 with nomm left as "".
                    success = json.getInt("success");
                    userid= json.getInt("userid");
                    nomm    = json.getString("nom");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog once done
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // On traite le résultat
            if(success == 1){
                // Enregistrer les informations de connexion
                SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("email", email);
                editor.putString("mdp", Global.empreinte(mdp, null));
                // Saves the server's name, not the nom field, which login never sets.
                editor.putString("nom", nomm);
                editor.putString("userid", String.valueOf(userid));
                editor.commit();

                // Lancement de la prochaine Activité
                Intent intent = new Intent(Activity_Connection.this, Activity_Accueil.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();

            }else{
                // Shown for every code other than 1, including a network failure, not only for bad
                // credentials.
                Toast.makeText(getApplicationContext(), "Email ou mot de passe incorrect ...", Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * Settings screen offering logout, a password change and a name change, with a version label and a
 * link opened in the browser. Each change is checked on the UI thread and sent to the web service
 * by an AsyncTask. The result is written to the "HygieneControle" preferences only when the reply
 * carries success 1. Handlers hand values to the tasks through the fields nom, nouveauMdp and
 * empreinteMdp, so those must be set before execute. Logout blanks the stored credentials and
 * returns to the connection screen.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONObject;

public class Activity_Settings extends Activity {

    /**
     * nouveauMdp is the MD5 hex sent to the server. empreinteMdp is the Global.empreinte value
     * that is stored locally after success.
     */
    private String nouveauMdp, empreinteMdp;
    /**
     * Holds the name typed in the rename popup. updateNom reads it on its worker thread and again
     * in onPostExecute.
     */
    private String nom;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        progressDialog = new ProgressDialog(Activity_Settings.this);
        progressDialog.setMessage("Chargement..");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        ((TextView)findViewById(R.id.txtVersion)).setText("HC Version " + Global.version);
        findViewById(R.id.txtAuteur).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.hc-app.example"));
                startActivity(browserIntent);
            }
        });

        findViewById(R.id.btnDeconnection).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deconnexion();
            }
        });

        // The popup closes after OK whatever verifChangeMdp decides; its toasts report the result.
        findViewById(R.id.btnChangerMdp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog popup = new Dialog(Activity_Settings.this,R.style.PauseDialog);
                popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popup.setContentView(R.layout.popup_changermdp);

                popup.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String ancienmdp=((EditText)popup.findViewById(R.id.editAncienMdp)).getText().toString();
                        String nouveaumdp=((EditText)popup.findViewById(R.id.editNouveauMdp)).getText().toString();
                        String nouveaumdpconf=((EditText)popup.findViewById(R.id.editNouveauMdpConf)).getText().toString();
                        verifChangeMdp(ancienmdp,nouveaumdp,nouveaumdpconf);
                        popup.dismiss();
                    }
                });

                popup.show();
            }
        });

        findViewById(R.id.btnChangerNom).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog popup = new Dialog(Activity_Settings.this,R.style.PauseDialog);
                popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popup.setContentView(R.layout.popup_changernom);
                // Prefills the field with the stored name, or leaves it empty when none is stored.
                final SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
                ((EditText)popup.findViewById(R.id.editNom)).setText(pref.getString("nom", ""));

                // An empty name keeps the popup open with a toast. Any other name closes it,
                // whether or not a request was started.
                popup.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        nom = ((EditText) popup.findViewById(R.id.editNom)).getText().toString();
                        if(nom.length()==0) {
                            Toast.makeText(getApplicationContext(),"Veuillez entrer un nom",Toast.LENGTH_LONG).show();
                        }
                        else {
                            if (isOnline()) {
                                new updateNom().execute();
                            }
                            else Toast.makeText(getApplicationContext(), "Veuillez vérifier votre connection internet", Toast.LENGTH_LONG).show();
                            popup.dismiss();
                        }
                    }
                });

                popup.show();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Returns to Activity_Accueil explicitly, then finishes this screen so it is not left
        // beneath.
        Intent intent = new Intent(this, Activity_Accueil.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Checks run in order, and the first failure shows its toast and stops. The old password must
     * pass Global.verifier against the stored "mdp"; the new one must differ from the old, match
     * its confirmation and have at least 6 characters. For example, old "secret1" with new "abc12"
     * confirmed as "abc12" passes the first three checks and is rejected as too short.
     */
    private void verifChangeMdp(String oldMdp, String newMdp, String newMdpConf) {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
        if(!Global.verifier(oldMdp, pref.getString("mdp", ""))) Toast.makeText(getApplicationContext(), "Ancien mot de passe incorrect !",Toast.LENGTH_LONG).show();
        else if(oldMdp.equals(newMdp)) Toast.makeText(getApplicationContext(), "Les mots de passe sont identiques !",Toast.LENGTH_LONG).show();
        else if(!newMdpConf.equals(newMdp)) Toast.makeText(getApplicationContext(), "Confirmation du nouveaau mot de passe incorrecte !",Toast.LENGTH_LONG).show();
        else if(newMdp.length()<6) Toast.makeText(getApplicationContext(), "Le nouveau mot de passe est trop court !",Toast.LENGTH_LONG).show();
        else {
            // Both derived forms are computed before execute, because updateMdp and its
            // onPostExecute read them from the fields.
            if (isOnline()) {
                empreinteMdp = Global.empreinte(newMdp, null);
                nouveauMdp = md5(newMdp);
                new updateMdp().execute();
            }
            else Toast.makeText(getApplicationContext(), "Veuillez vérifier votre connection internet", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false when there is no active network, since getActiveNetworkInfo then returns null.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Reuses the yes/no layout of another popup, so its three texts are overwritten here.
     */
    private void deconnexion() {
        final Dialog popup = new Dialog(Activity_Settings.this,R.style.PauseDialog);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(R.layout.popup_supprimerequipement);
        ((TextView)popup.findViewById(R.id.txt)).setText("Se déconnecter ?");
        ((Button)popup.findViewById(R.id.btnNon)).setText("Non");
        ((Button)popup.findViewById(R.id.btnOui)).setText("Oui");
        popup.findViewById(R.id.btnNon).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.findViewById(R.id.btnOui).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popup.dismiss();
                SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // The three keys are blanked rather than removed. commit writes them synchronously
                // before the connection screen starts.
                editor.putString("mdp", "");
                editor.putString("nom", "");
                editor.putString("userid", "");
                editor.commit();

                // Calling finish after starting Activity_Connection removes the settings screen
                // from the back stack.
                Intent intent = new Intent(Activity_Settings.this, Activity_Connection.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });
        popup.show();
    }

    /**
     * Hex-encodes the MD5 digest of the string's bytes in the default charset. Each byte gives two
     * lowercase digits, so the 16-byte digest yields 32 characters, the capacity that len<<1
     * reserves. Returns null if MD5 is unavailable.
     */
    private String md5(String in) {
        StringBuilder hex = null;
        try {

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            hex = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // Masking with 0xf0 before the shift removes the sign bits added by int promotion.
                // For byte 0xA3, (0xA3&0xf0)>>4 = 10 gives digit 'a', then 0xA3&0x0f = 3 gives
                // digit '3'.
                hex.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
                hex.append(Character.forDigit(a[i] & 0x0f, 16));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hex == null ? null : hex.toString();
    }

    /**
     * Sends the user id and the MD5 form; the local preference changes only in onPostExecute.
     */
    private class updateMdp extends AsyncTask<String, Integer, Double> {
        private int success = 0;

        @Override
        protected Double doInBackground(String... args) {
            SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userid", pref.getString("userid", ""));
            params.put("nouveaumdp",nouveauMdp);

            JSONParser jsonParser = new JSONParser();
            JSONObject json = jsonParser.makeHttpRequest("https://hc-app.example/projects/HygieneControle/changermdp.php", "POST", params);
            // A null reply or a missing success key leaves 0, which is reported as failure.
            if (json != null) success = json.optInt("success");

            return null;
        }

        @Override
        protected void onPostExecute(Double d) {
            // L'appareil ne garde le nouveau mot de passe qu'une fois le webservice d'accord
            if (success == 1) {
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE).edit();
                // Stores the Global.empreinte form, not the MD5 sent to the server; verifChangeMdp
                // checks the old password against this value next time.
                editor.putString("mdp", empreinteMdp);
                editor.commit();
                Toast.makeText(getApplicationContext(), "Votre mot de passe à bien été changé !",Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(getApplicationContext(), "Problème, veuillez rééssayer ..", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the user id with the new name read from the nom field.
     */
    private class updateNom extends AsyncTask<String, Integer, Double> {
        private int success = 0;

        @Override
        protected Double doInBackground(String... args) {
            SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userid", pref.getString("userid", ""));
            params.put("nouveaunom",nom);

            JSONParser jsonParser = new JSONParser();
            JSONObject json = jsonParser.makeHttpRequest("https://hc-app.example/projects/HygieneControle/changernom.php", "POST", params);
            // As in updateMdp, only a reply carrying success 1 counts as done.
            if (json != null) success = json.optInt("success");

            return null;
        }

        @Override
        protected void onPostExecute(Double d) {
            // L'appareil ne garde le nouveau nom qu'une fois le webservice d'accord
            if (success == 1) {
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE).edit();
                // Stores the same nom that was sent, so the next rename popup is prefilled with
                // it.
                editor.putString("nom", nom);
                editor.commit();
                Toast.makeText(getApplicationContext(), "Votre nom d'établissement à bien été changé !",Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(getApplicationContext(), "Problème, veuillez rééssayer ..", Toast.LENGTH_LONG).show();
        }
    }
}

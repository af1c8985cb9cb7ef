package fr.talralor.hygienecontrole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/*
  Base des tests : l'application menée comme un utilisateur la mène, contre le webservice de
  stubs/webservice (les comptes qu'elle y crée ont chacun leur email).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Appli {

    @Before
    public void tachesImmediates() {
        // doInBackground tourne dans execute() ; onPostExecute attend la boucle principale (idle)
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("HygieneControle", 0);
    }

    static void activer() {
        pref().edit().putBoolean("key", true).commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Dialog popup() {
        return ShadowDialog.getLatestDialog();
    }

    static void saisir(View racine, int id, String texte) {
        ((EditText) racine.findViewById(id)).setText(texte);
    }

    static String texte(View racine, int id) {
        return ((TextView) racine.findViewById(id)).getText().toString();
    }

    static void clic(View racine, int id) {
        racine.findViewById(id).performClick();
        idle();
    }

    static View vue(Activity a) {
        return a.getWindow().getDecorView();
    }

    static View vue(Dialog d) {
        return d.getWindow().getDecorView();
    }

    /* Nom de l'activité que a a lancée ensuite, ou null */
    static String suivante(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static String nouvelEmail() {
        return "resto" + System.nanoTime() + "@exemple.fr";
    }

    /* Crée un compte par la popup d'Activity_Connection ; renvoie l'activité ouverte ensuite, ou null */
    static String creerCompte(String email, String mdp, String nom) {
        activer();
        Activity_Connection a = Robolectric.buildActivity(Activity_Connection.class).setup().get();
        clic(vue(a), R.id.btnCreerCompte);
        View p = vue(popup());
        saisir(p, R.id.editiEmail, email);
        saisir(p, R.id.editiMdp, mdp);
        saisir(p, R.id.editiMdpConf, mdp);
        saisir(p, R.id.editiNom, nom);
        clic(p, R.id.btnCreer);
        return suivante(a);
    }

    /* Un compte créé ; les préférences le gardent ensuite */
    static void inscrire(String email, String mdp, String nom) {
        assertEquals(Activity_Accueil.class.getName(), creerCompte(email, mdp, nom));
    }

    /* Se connecte par Activity_Connection ; renvoie l'activité ouverte ensuite, ou null */
    static String seConnecter(String email, String mdp) {
        Activity_Connection a = Robolectric.buildActivity(Activity_Connection.class).setup().get();
        saisir(vue(a), R.id.editEmail, email);
        saisir(vue(a), R.id.editMdp, mdp);
        clic(vue(a), R.id.btnConnecter);
        return suivante(a);
    }

    /* Envoie le relevé de a alors que le webservice le refuse (aucun compte) : a reste ouverte, le relevé aussi */
    static void envoiRefuse(Activity a) {
        String userid = pref().getString("userid", "");
        pref().edit().putString("userid", "").commit();
        clic(vue(a), R.id.btnEnvoyer);
        assertEquals("Problème, veuillez rééssayer ..", toast());
        assertFalse(a.isFinishing());
        pref().edit().putString("userid", userid).commit();
    }

    /* Ajoute un équipement du type donné par la popup d'Activity_Temperature */
    static void ajouter(Activity_Temperature a, int type, String nom) {
        clic(vue(a), R.id.btnPlus);
        View p = vue(popup());
        clic(p, type);
        saisir(p, R.id.editNom, nom);
        clic(p, R.id.btnAjouter);
    }

    /* Choisit date et heure dans le sélecteur qu'ouvre blocDateTime, et valide */
    static void choisirDate(FragmentActivity a, int annee, int mois, int jour, int heure, int minute) {
        clic(vue(a), R.id.blocDateTime);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        trouver(vue(d), DatePicker.class).updateDate(annee, mois, jour);
        TimePicker t = trouver(vue(d), TimePicker.class);
        t.setCurrentHour(heure);
        t.setCurrentMinute(minute);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /* Joue l'appareil photo : répond à l'intent en écrivant un JPEG dans le fichier que l'application a donné */
    static void photographier(Activity a) throws Exception {
        shadowOf(a).receiveResult(photo(a), Activity.RESULT_OK, null);
    }

    /* Prend la photo que demande btnPhoto ; renvoie l'intent de l'appareil photo, à qui répondre */
    static Intent photo(Activity a) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        clic(vue(a), R.id.btnPhoto);
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri fichier = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(8, 8, 32, 24);
        ImageIO.write(image, "jpg", new File(fichier.getPath()));
        return intent;
    }

    /* Le MediaStore de l'appareil, qu'Android consulte pour le fichier donné à l'appareil photo : il le garde tel quel */
    public static class Media extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T trouver(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = trouver(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /* Les relevés que le webservice garde pour l'utilisateur connecté, au jour "yyyy-MM-dd" */
    static JSONArray releves(String jour) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", pref().getString("userid", ""));
        params.put("dateh", jour + " 00:00:00.0");
        return new JSONParser().makeHttpRequest("https://hygiene-app.example/projects/HygieneControle/historique.php", "POST", params)
                .getJSONArray("releves");
    }
}

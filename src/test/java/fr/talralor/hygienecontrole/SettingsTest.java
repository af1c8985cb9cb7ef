/*
 * Checks the settings screen: the version label, the author link, the password change, the name
 * change and the logout. Each password rule is tried against a real account, which must still log
 * in only with the current password. The name change must survive clearing the local copy, since
 * logging in restores it. Logout must clear the stored account only after confirmation.
 */
package fr.talralor.hygienecontrole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends Appli {

    private Activity_Settings ouvrir() {
        return Robolectric.buildActivity(Activity_Settings.class).setup().get();
    }

    /**
     * Fills the old, new and confirmation fields of the popup, then submits.
     */
    private void changerMdp(Activity_Settings a, String ancien, String nouveau, String confirmation) {
        clic(vue(a), R.id.btnChangerMdp);
        View p = vue(popup());
        saisir(p, R.id.editAncienMdp, ancien);
        saisir(p, R.id.editNouveauMdp, nouveau);
        saisir(p, R.id.editNouveauMdpConf, confirmation);
        clic(p, R.id.btnOk);
    }

    @Test
    public void versionEtLienAuteur() {
        Activity_Settings a = ouvrir();
        assertEquals("HC Version 1.0.1b", texte(vue(a), R.id.txtVersion));
        clic(vue(a), R.id.txtAuteur);
        // The author text opens an ACTION_VIEW intent on the site address.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.hc-app.example", intent.getDataString());
    }

    @Test
    public void changerMdp_seConnecteAvecLeNouveau() {
        String email = nouvelEmail();
        inscrire(email, "secret1", "Chez Paul");
        Activity_Settings a = ouvrir();
        changerMdp(a, "secret1", "nouveau2", "nouveau2");
        assertEquals("Votre mot de passe à bien été changé !", toast());
        // The stored password must not contain the new one as plain text.
        assertFalse(pref().getString("mdp", "").contains("nouveau2"));

        // A null next activity means the old password no longer logs in.
        assertNull(seConnecter(email, "secret1"));
        assertEquals(Activity_Accueil.class.getName(), seConnecter(email, "nouveau2"));
    }

    @Test
    public void changerMdp_verifications() {
        inscrire(nouvelEmail(), "secret1", "Chez Paul");
        // Keeps the stored value so the end of the test can show that no refused change altered
        // it.
        String garde = pref().getString("mdp", "");
        Activity_Settings a = ouvrir();
        // The checks run in this order: wrong old password, new password equal to the old one,
        // mismatched confirmation, and a new password that is too short. The five-character
        // "court" is refused, while the eight-character "nouveau2" passes.
        changerMdp(a, "faux123", "nouveau2", "nouveau2");
        assertEquals("Ancien mot de passe incorrect !", toast());
        changerMdp(a, "secret1", "secret1", "secret1");
        assertEquals("Les mots de passe sont identiques !", toast());
        changerMdp(a, "secret1", "nouveau2", "nouveau3");
        assertEquals("Confirmation du nouveaau mot de passe incorrecte !", toast());
        changerMdp(a, "secret1", "court", "court");
        assertEquals("Le nouveau mot de passe est trop court !", toast());
        assertEquals(garde, pref().getString("mdp", ""));
    }

    @Test
    public void changerNom_gardeParLeWebservice() {
        String email = nouvelEmail();
        inscrire(email, "secret1", "Chez Paul");
        Activity_Settings a = ouvrir();
        clic(vue(a), R.id.btnChangerNom);
        View p = vue(popup());
        // The name field starts with the current name.
        assertEquals("Chez Paul", texte(p, R.id.editNom));
        saisir(p, R.id.editNom, "");
        clic(p, R.id.btnOk);
        assertEquals("Veuillez entrer un nom", toast());
        saisir(p, R.id.editNom, "Chez Pierre");
        clic(p, R.id.btnOk);
        assertEquals("Chez Pierre", pref().getString("nom", ""));

        // Clearing the local name and logging in again brings back "Chez Pierre", so the change
        // reached the web service and not only the preferences.
        pref().edit().putString("nom", "").commit();
        assertEquals(Activity_Accueil.class.getName(), seConnecter(email, "secret1"));
        assertEquals("Chez Pierre", pref().getString("nom", ""));
    }

    @Test
    public void deconnexion_effaceLeCompte() {
        inscrire(nouvelEmail(), "secret1", "Chez Paul");
        String garde = pref().getString("mdp", "");
        Activity_Settings a = ouvrir();
        clic(vue(a), R.id.btnDeconnection);
        // The confirmation popup appears before anything is erased.
        assertEquals("Se déconnecter ?", texte(vue(popup()), R.id.txt));
        // une fenêtre de l'activité, qui n'a pas besoin du droit de s'afficher par-dessus les autres applications
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, popup().getWindow().getAttributes().type);
        // Answering no leaves the stored password and starts no activity.
        clic(vue(popup()), R.id.btnNon);
        assertNull(suivante(a));
        assertEquals(garde, pref().getString("mdp", ""));

        clic(vue(a), R.id.btnDeconnection);
        // Answering yes empties the password and user id, then opens the login screen.
        clic(vue(popup()), R.id.btnOui);
        assertEquals("", pref().getString("mdp", ""));
        assertEquals("", pref().getString("userid", ""));
        assertEquals(Activity_Connection.class.getName(), suivante(a));
    }
}

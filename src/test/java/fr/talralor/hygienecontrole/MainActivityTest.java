/*
 * Drives the launch activity through its 800 ms splash delay and checks where the app goes next.
 * On a fresh install, a key popup appears; an empty key and an unknown key each get their own
 * toast and leave the app locked. Once activated, the launch opens the login screen, or the home
 * screen when an account is already stored.
 */
package fr.talralor.hygienecontrole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends Appli {

    /**
     * Idling the main looper for 800 ms runs past the splash delay, so the key popup or the next
     * activity is already in place when this returns.
     */
    private MainActivity demarrer() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return a;
    }

    @Test
    public void nouvelleInstallation_demandeLaCle() {
        demarrer();
        Dialog popup = popup();
        assertTrue(popup.isShowing());
        assertEquals("Entrez votre clé d'activation", texte(vue(popup), R.id.txtTitre));

        clic(vue(popup), R.id.btnAjouter);
        assertEquals("Veuillez entrer une clé d'activation", toast());
    }

    @Test
    public void cleRefusee_resteVerrouillee() {
        MainActivity a = demarrer();
        Dialog popup = popup();
        saisir(vue(popup), R.id.editNom, "ABCD-1234");
        clic(vue(popup), R.id.btnAjouter);

        assertEquals("Clé d'activation introuvable, bien tenté", toast());
        assertTrue(popup.isShowing());
        // A refused key must not set the activation flag.
        assertFalse(pref().getBoolean("key", false));
        assertNull(suivante(a));
    }

    @Test
    public void activee_ouvreConnexionPuisAccueilAvecUnCompte() {
        activer();
        assertEquals(Activity_Connection.class.getName(), suivante(demarrer()));

        // With email, password, name and user id stored, the launch skips the login screen.
        pref().edit().putString("email", "a@b.fr").putString("mdp", "secret").putString("nom", "Chez Paul")
                .putString("userid", "1").commit();
        assertEquals(Activity_Accueil.class.getName(), suivante(demarrer()));
    }
}

/*
 * Robolectric tests of creating an account and logging in through Activity_Connection, against the
 * web service driven by the base class. Each test uses a fresh email, so repeated runs do not
 * collide with accounts made before. They check the toast for each validation step, in order, that
 * the name saved in preferences reaches the home screen, and that the stored password never
 * contains the typed text.
 */
package fr.talralor.hygienecontrole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConnectionTest extends Appli {

    @Test
    public void creerCompte_ouvreAccueilAvecLeNom() {
        String email = nouvelEmail();
        inscrire(email, "secret1", "Chez Paul");
        assertEquals(email, pref().getString("email", ""));
        assertEquals("Chez Paul", pref().getString("nom", ""));
        assertFalse(pref().getString("mdp", "").contains("secret1"));

        Activity_Accueil accueil = Robolectric.buildActivity(Activity_Accueil.class).setup().get();
        assertEquals("Chez Paul", texte(vue(accueil), R.id.txtNom));

        // Reusing the same email must fail: no activity opens and the duplicate-address toast
        // shows.
        assertNull(creerCompte(email, "autre12", "Autre"));
        assertEquals("Adresse email déjà utilisée", toast());
    }

    @Test
    public void creerCompte_verifications() {
        Activity_Connection a = Robolectric.buildActivity(Activity_Connection.class).setup().get();
        clic(vue(a), R.id.txtCreerCompte);
        View p = vue(popup());
        // Each step below fixes the previous error and reveals the next one, which shows the order
        // of the checks: email format, matching passwords, password length, then establishment
        // name.
        saisir(p, R.id.editiEmail, "pas-une-adresse");
        clic(p, R.id.btnCreer);
        assertEquals("Veuillez rentrer une adresse email valide", toast());

        saisir(p, R.id.editiEmail, nouvelEmail());
        saisir(p, R.id.editiMdp, "secret1");
        saisir(p, R.id.editiMdpConf, "secret2");
        clic(p, R.id.btnCreer);
        assertEquals("Veuillez rentrer des mots de passe identiques", toast());

        saisir(p, R.id.editiMdp, "court");
        saisir(p, R.id.editiMdpConf, "court");
        clic(p, R.id.btnCreer);
        assertEquals("Veuillez rentrer un mot de passe plus long", toast());

        saisir(p, R.id.editiMdp, "secret1");
        saisir(p, R.id.editiMdpConf, "secret1");
        clic(p, R.id.btnCreer);
        assertEquals("Veuillez rentrer le nom de votre établissement", toast());
        // After four refusals the popup has still opened nothing.
        assertNull(suivante(a));
    }

    @Test
    public void connexion_ouvreAccueilAvecLeNom() {
        String email = nouvelEmail();
        inscrire(email, "secret1", "Le Bistrot");
        // Clearing the preferences removes the stored account, so the name read after login has to
        // come from the web service.
        pref().edit().clear().commit();

        // A wrong password opens nothing and shows the shared error toast.
        assertNull(seConnecter(email, "mauvais"));
        assertEquals("Email ou mot de passe incorrect ...", toast());
        assertEquals(Activity_Accueil.class.getName(), seConnecter(email, "secret1"));
        assertEquals("Le Bistrot", pref().getString("nom", ""));
        assertFalse(pref().getString("mdp", "").contains("secret1"));
    }

    @Test
    public void connexion_verifications() {
        Activity_Connection a = Robolectric.buildActivity(Activity_Connection.class).setup().get();
        saisir(vue(a), R.id.editEmail, "pas-une-adresse");
        saisir(vue(a), R.id.editMdp, "secret1");
        clic(vue(a), R.id.btnConnecter);
        assertEquals("Veuillez rentrer une adresse email valide", toast());

        // Once the email is valid, the check moves on to the password length; "court" is refused.
        saisir(vue(a), R.id.editEmail, nouvelEmail());
        saisir(vue(a), R.id.editMdp, "court");
        clic(vue(a), R.id.btnConnecter);
        assertEquals("Veuillez rentrer un mot de passe plus long", toast());
        assertNull(suivante(a));
    }
}

/*
 * Robolectric tests of the home screen. Without the activation flag in preferences, it finishes at
 * once with a toast. Once activated, each of its six buttons starts its own screen.
 */
package fr.talralor.hygienecontrole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccueilTest extends Appli {

    @Test
    public void sansActivation_seFerme() {
        Activity_Accueil a = Robolectric.buildActivity(Activity_Accueil.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("Veuillez activer l'application avant de l'utiliser...", toast());
    }

    @Test
    public void boutons_ouvrentLesRelevesEtLesParametres() {
        activer();
        Activity_Accueil a = Robolectric.buildActivity(Activity_Accueil.class).setup().get();
        int[] boutons = {R.id.btnTemp, R.id.btnTrac, R.id.btnRecep, R.id.btnNett, R.id.btnRefroid, R.id.btnSettings};
        Class<?>[] ecrans = {Activity_Temperature.class, Activity_Tracabilite.class, Activity_Reception.class,
                Activity_Nettoyage.class, Activity_Refroidissement.class, Activity_Settings.class};
        // The two arrays pair by index. getNextStartedActivity removes the intent it returns, so
        // each assertion sees only the screen started by its own click.
        for (int i = 0; i < boutons.length; i++) {
            clic(vue(a), boutons[i]);
            assertEquals(ecrans[i].getName(), suivante(a));
        }
    }
}

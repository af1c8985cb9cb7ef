/*
 * Checks the day history reached from the home screen. One record is sent from each of the five
 * entry screens, all with the same day and time. The history calendar is then driven to that day
 * and to the next one. For the filled day, the per-type counters and each type's list must match
 * what was entered, including the red span on the out-of-range temperature and the attached
 * photos. The next day must show zero everywhere, and opening an empty type must leave the history
 * dialog in front.
 */
package fr.talralor.hygienecontrole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import fr.talralor.hygienecontrole.classes.Releve;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class HistoriqueTest extends Appli {

    /* Le relevé de chaque écran, daté du 14 juillet 2026 à 10:20 */
    private void envoyerLesCinqReleves() throws Exception {
        // The fridge preset starts at 2 °C, so three taps on plus give 5 °C. That is out of range
        // and opens the corrective-measure popup, which is filled in right after the loop.
        Activity_Temperature t = Robolectric.buildActivity(Activity_Temperature.class).setup().get();
        ajouter(t, R.id.type2, "Chambre froide");
        ListView l = (ListView) t.findViewById(R.id.listView);
        // Rows are repopulated before each tap so that getChildAt(0) returns the row view that is
        // currently bound.
        for (int i = 0; i < 3; i++) {
            shadowOf(l).populateItems();
            clic(l.getChildAt(0), R.id.btnPlus);
        }
        shadowOf(l).populateItems();
        saisir(vue(popup()), R.id.editMesure, "porte réglée");
        clic(vue(popup()), R.id.btnValider);
        envoyer(t);

        Activity_Tracabilite tr = Robolectric.buildActivity(Activity_Tracabilite.class).setup().get();
        saisir(vue(tr), R.id.editNom, "Poulet");
        photographier(tr);
        envoyer(tr);

        Activity_Reception r = Robolectric.buildActivity(Activity_Reception.class).setup().get();
        // The supplier is created through a popup nested in the supplier list. It is then picked
        // by clicking the first list item, because sending needs a chosen supplier.
        clic(vue(r), R.id.choisirFournisseur);
        View fournisseurs = vue(popup());
        clic(fournisseurs, R.id.btnAjouter);
        saisir(vue(popup()), R.id.editNom, "Metro");
        clic(vue(popup()), R.id.btnAjouter);
        shadowOf((ListView) fournisseurs.findViewById(R.id.listView)).populateItems();
        shadowOf((ListView) fournisseurs.findViewById(R.id.listView)).performItemClick(0);
        photographier(r);
        envoyer(r);

        // Adds the zone, opens it, adds one task and taps it to tick it. Only ticked tasks are
        // sent, so without that tap the cleaning screen would refuse to send.
        Activity_Nettoyage n = Robolectric.buildActivity(Activity_Nettoyage.class).setup().get();
        clic(vue(n), R.id.btnAjouter);
        saisir(vue(popup()), R.id.editNom, "Cuisine");
        clic(vue(popup()), R.id.btnAjouter);
        shadowOf((ListView) n.findViewById(R.id.listView)).performItemClick(0);
        saisir(vue(popup()), R.id.editNom, "Sol");
        clic(vue(popup()), R.id.btnAjouter);
        shadowOf((ListView) vue(popup()).findViewById(R.id.listView)).performItemClick(0);
        envoyer(n);

        // The cooling record only needs a name; the start and end times keep their screen
        // defaults.
        Activity_Refroidissement rf = Robolectric.buildActivity(Activity_Refroidissement.class).setup().get();
        saisir(vue(rf), R.id.editNom, "Sauce");
        envoyer(rf);
    }

    /**
     * Every screen gets the same timestamp so that a single day of history holds exactly one
     * record per type. The month argument is zero-based, so 6 is the month the "juillet" label
     * shows. isFinishing confirms the screen accepted the send.
     */
    private void envoyer(FragmentActivity a) {
        choisirDate(a, 2026, 6, 14, 10, 20);
        clic(vue(a), R.id.btnEnvoyer);
        assertTrue(a.isFinishing());
    }

    /* Choisit le jour dans le calendrier de l'historique, comme un toucher sur ce jour, puis "Suivant" */
    private Dialog historique(Activity_Accueil a, int jour) {
        clic(vue(a), R.id.btnHistorique);
        AlertDialog calendrier = (AlertDialog) popup();
        CalendarView cv = trouver(vue(calendrier), CalendarView.class);
        // The calendar must not offer days after the current moment.
        assertTrue(cv.getMaxDate() <= System.currentTimeMillis());
        // The listener is read out of the CalendarView delegate by reflection. Calling it directly
        // reproduces a user's tap on the day, which changing the shown date would not do.
        CalendarView.OnDateChangeListener choix = ReflectionHelpers.getField(ReflectionHelpers.getField(cv, "mDelegate"), "mOnDateChangeListener");
        choix.onSelectedDayChange(cv, 2026, 6, jour);
        calendrier.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the main looper run the work queued by "Suivant" before the dialog it opens is
        // read.
        idle();
        return popup();
    }

    /**
     * Opens the list dialog for one record type and populates its rows, so that getChildAt returns
     * real row views.
     */
    private ListView liste(Dialog historique, int bouton) {
        clic(vue(historique), bouton);
        ListView l = (ListView) vue(popup()).findViewById(R.id.listView);
        shadowOf(l).populateItems();
        return l;
    }

    /**
     * Serialized text of the first row, which is the only record each list holds here.
     */
    private String ligne(ListView l) {
        return texte(l.getChildAt(0), R.id.txtSerialize);
    }

    @Test
    public void historiqueDuJour_montreCeQueLesEcransOntEnvoye() throws Exception {
        inscrire(nouvelEmail(), "secret1", "Chez Paul");
        envoyerLesCinqReleves();
        Activity_Accueil a = Robolectric.buildActivity(Activity_Accueil.class).setup().get();

        Dialog h = historique(a, 14);
        // Each counter reads "1" because exactly one record of each type was sent.
        for (int id : new int[] {R.id.txtTemp, R.id.txtTrac, R.id.txtRecep, R.id.txtNett, R.id.txtRefroid}) {
            assertEquals("1", texte(vue(h), id));
        }
        ListView temp = liste(h, R.id.btnTemp);
        assertEquals("Le 14 juillet à 10:20", texte(temp.getChildAt(0), R.id.txtDate));
        // The 5 comes from the 2 °C preset plus three taps, and the corrective measure is appended
        // on a second line.
        assertEquals("Frigo ( Chambre froide ) : 5\nMesure corrective : porte réglée", ligne(temp));
        Spanned s = (Spanned) ((TextView) temp.getChildAt(0).findViewById(R.id.txtSerialize)).getText();
        // Opaque red marks the out-of-range reading inside the spanned text.
        assertEquals(0xFFFF0000, s.getSpans(0, s.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        ListView trac = liste(h, R.id.btnTrac);
        assertEquals("Poulet", ligne(trac));
        assertNotNull(((Releve) trac.getAdapter().getItem(0)).getImage());
        ListView recep = liste(h, R.id.btnRecep);
        // The reception controls were left untouched, so this line shows the screen's initial
        // choice and temperature next to the chosen supplier.
        assertEquals("Réception conforme\nTempérature : 3 °C\nFournisseur : Metro", ligne(recep));
        assertNotNull(((Releve) recep.getAdapter().getItem(0)).getImage());
        assertEquals("Cuisine\n- Sol", ligne(liste(h, R.id.btnNett)));
        // Only the prefix is checked, because the rest holds times the test never set.
        assertTrue(ligne(liste(h, R.id.btnRefroid)).startsWith("Refroidissement : Sauce\n\nDébut à"));

        // The following day has no record, so every counter is "0".
        Dialog vide = historique(a, 15);
        for (int id : new int[] {R.id.txtTemp, R.id.txtTrac, R.id.txtRecep, R.id.txtNett, R.id.txtRefroid}) {
            assertEquals("0", texte(vue(vide), id));
        }
        clic(vue(vide), R.id.btnTemp);
        // Tapping an empty type opens no list: the latest dialog is still the history itself.
        assertSame(vide, popup());
    }
}

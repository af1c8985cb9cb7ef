/*
 * Checks the equipment temperature screen. Each type of equipment has its own starting
 * temperature. A reading outside its range turns red, shows a warning icon and asks for a
 * corrective measure. The sent record carries the name, type, temperature and measure, separated
 * by commas. The equipment list with its last readings is restored after the screen is destroyed,
 * and equipment can be deleted after confirmation.
 */
package fr.talralor.hygienecontrole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class TemperatureTest extends Appli {

    /**
     * Repopulates the list on each call, so the returned view shows the current reading.
     */
    private View ligne(Activity_Temperature a, int position) {
        ListView l = (ListView) a.findViewById(R.id.listView);
        shadowOf(l).populateItems();
        return l.getChildAt(position);
    }

    @Test
    public void horsPlage_mesureCorrectiveEnvoyeeEtListeGardee() throws Exception {
        inscrire(nouvelEmail(), "secret1", "Chez Paul");
        ActivityController<Activity_Temperature> c = Robolectric.buildActivity(Activity_Temperature.class).setup();
        Activity_Temperature a = c.get();
        // The comma in the name becomes a space, so it cannot be taken for a record separator. The
        // second type starts at 2 °C.
        ajouter(a, R.id.type2, "Frigo, cuisine");
        assertEquals("Frigo  cuisine", texte(ligne(a, 0), R.id.txtNom));
        assertEquals("2 °C", texte(ligne(a, 0), R.id.txtTemp));

        // Two plus steps give 4 °C, which is still green.
        clic(ligne(a, 0), R.id.btnPlus);
        clic(ligne(a, 0), R.id.btnPlus);
        assertEquals(Color.parseColor("#00ff00"), ((TextView) ligne(a, 0).findViewById(R.id.txtTemp)).getCurrentTextColor());
        // A third step gives 5 °C, which is out of range. That turns the reading red, shows the
        // warning and opens the corrective-measure popup.
        clic(ligne(a, 0), R.id.btnPlus);
        View row = ligne(a, 0);
        assertEquals("5 °C", texte(row, R.id.txtTemp));
        assertEquals(Color.parseColor("#ff0000"), ((TextView) row.findViewById(R.id.txtTemp)).getCurrentTextColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgWarning).getVisibility());
        // The ';' in the measure also becomes a space.
        saisir(vue(popup()), R.id.editMesure, "porte; fermée");
        clic(vue(popup()), R.id.btnValider);

        envoiRefuse(a);
        choisirDate(a, 2026, 2, 3, 7, 45);
        clic(vue(a), R.id.btnEnvoyer);
        assertEquals("Votre relevé de température à bien été envoyé au serveur.", toast());
        assertTrue(a.isFinishing());
        JSONArray releves = releves("2026-03-03");
        assertEquals(1, releves.length());
        assertEquals("temperature", releves.getJSONObject(0).getString("type"));
        assertEquals("2026-03-03 07:45:00", releves.getJSONObject(0).getString("datereleve"));
        // The fields are name, type index, temperature and measure.
        assertEquals("Frigo  cuisine,2,5,porte  fermée", releves.getJSONObject(0).getString("serialize"));

        // After destroy, a new screen shows 5 °C, so the last reading is kept along with the list.
        c.destroy();
        Activity_Temperature suivante = Robolectric.buildActivity(Activity_Temperature.class).setup().get();
        assertEquals("5 °C", texte(ligne(suivante, 0), R.id.txtTemp));
    }

    @Test
    public void ajoutEtSuppression() {
        activer();
        Activity_Temperature a = Robolectric.buildActivity(Activity_Temperature.class).setup().get();
        clic(vue(a), R.id.btnPlus);
        // An empty name is refused. Choosing type 4 and then type 1 keeps only the last choice.
        clic(vue(popup()), R.id.btnAjouter);
        assertEquals("Veuillez entrer le nom de l'équipement", toast());
        clic(vue(popup()), R.id.type4);
        clic(vue(popup()), R.id.type1);
        saisir(vue(popup()), R.id.editNom, "Congélateur 1");
        clic(vue(popup()), R.id.btnAjouter);
        // One minus step gives -22 °C, so the first type starts at -21 °C.
        clic(ligne(a, 0), R.id.btnMoins);
        assertEquals("-22 °C", texte(ligne(a, 0), R.id.txtTemp));
        // The third type starts at 10 °C and the fourth at 1 °C.
        ajouter(a, R.id.type3, "Bac légumes");
        assertEquals("10 °C", texte(ligne(a, 1), R.id.txtTemp));
        ajouter(a, R.id.type4, "Bac poisson");
        assertEquals("1 °C", texte(ligne(a, 2), R.id.txtTemp));

        // Tapping a name asks to delete that equipment. Answering no keeps all three rows, and
        // answering yes removes the middle row, so "Bac poisson" moves up.
        clic(ligne(a, 1), R.id.txtNom);
        assertEquals("Supprimer cet équipement ?", texte(vue(popup()), R.id.txt));
        clic(vue(popup()), R.id.btnNon);
        assertEquals(3, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
        clic(ligne(a, 1), R.id.txtNom);
        clic(vue(popup()), R.id.btnOui);
        assertEquals(2, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals("Bac poisson", texte(ligne(a, 1), R.id.txtNom));

        // From 1 °C, two plus steps give 3 °C, which is out of range. The corrective popup that
        // opens is validated straight away.
        clic(ligne(a, 1), R.id.btnPlus);
        clic(ligne(a, 1), R.id.btnPlus);
        clic(vue(popup()), R.id.btnValider);
        int popups = ShadowDialog.getShownDialogs().size();
        // en défilant, la ligne hors plage reprend la vue d'une ligne dans la plage : pas de nouvelle popup
        ListView l = (ListView) a.findViewById(R.id.listView);
        // Row 0's view, which is in range, is passed back as the recycled view for row 1.
        l.getAdapter().getView(1, ligne(a, 0), l);
        assertEquals(popups, ShadowDialog.getShownDialogs().size());
    }
}

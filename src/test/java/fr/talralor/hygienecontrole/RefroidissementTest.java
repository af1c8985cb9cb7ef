/*
 * Checks the cooling screen. It has two temperatures and two times, and a colour shows whether
 * each temperature is within its limit. The first test fills every field of the second type, and
 * the sent record lists the name, type, then each time with its temperature. The second test walks
 * each temperature across its limit for both types.
 */
package fr.talralor.hygienecontrole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RefroidissementTest extends Appli {

    /**
     * The colours are parsed the same way as the screen is expected to set them, so the
     * getCurrentTextColor values compare exactly.
     */
    private static final int VERT = Color.parseColor("#00ff00");
    private static final int ROUGE = Color.parseColor("#ff0000");

    private int couleur(Activity_Refroidissement a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    /**
     * Opens the time dialog of the given field, sets the time and confirms it as a user would.
     */
    private void heure(Activity_Refroidissement a, int id, int h, int m) {
        clic(vue(a), id);
        TimePickerDialog d = (TimePickerDialog) popup();
        d.updateTime(h, m);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void remiseEnTemperature_envoyee() throws Exception {
        inscrire(nouvelEmail(), "secret1", "Chez Paul");
        Activity_Refroidissement a = Robolectric.buildActivity(Activity_Refroidissement.class).setup().get();
        clic(vue(a), R.id.btnEnvoyer);
        assertEquals("Veuillez entrer un nom", toast());

        // The second type presets 3 °C and 63 °C. One plus on each gives the 4 and 64 found in the
        // record.
        clic(vue(a), R.id.type2);
        assertEquals("3 °C", texte(vue(a), R.id.txtTemp1));
        assertEquals("63 °C", texte(vue(a), R.id.txtTemp2));
        clic(vue(a), R.id.btnPlus1);
        clic(vue(a), R.id.btnPlus2);
        heure(a, R.id.txtH1, 11, 5);
        heure(a, R.id.txtH2, 12, 40);
        assertEquals("11:05", texte(vue(a), R.id.txtH1));
        saisir(vue(a), R.id.editNom, "Blanquette");
        envoiRefuse(a);
        choisirDate(a, 2026, 5, 1, 12, 45);
        clic(vue(a), R.id.btnEnvoyer);
        assertEquals("Votre relevé à bien été envoyé au serveur.", toast());
        assertTrue(a.isFinishing());

        JSONArray releves = releves("2026-06-01");
        assertEquals(1, releves.length());
        assertEquals("refroidissement", releves.getJSONObject(0).getString("type"));
        // Fields are separated by ';', in the order name, type, first time, first temperature,
        // second time, second temperature.
        assertEquals("Blanquette;2;11:05;4;12:40;64", releves.getJSONObject(0).getString("serialize"));
    }

    @Test
    public void couleursDesTemperatures() {
        activer();
        Activity_Refroidissement a = Robolectric.buildActivity(Activity_Refroidissement.class).setup().get();
        // With the default type, 63 °C is green and one minus step, to 62, turns it red. The
        // second temperature turns red after one plus.
        assertEquals("63 °C", texte(vue(a), R.id.txtTemp1));
        assertEquals(VERT, couleur(a, R.id.txtTemp1));
        clic(vue(a), R.id.btnMoins1);
        assertEquals(ROUGE, couleur(a, R.id.txtTemp1));
        assertEquals(VERT, couleur(a, R.id.txtTemp2));
        clic(vue(a), R.id.btnPlus2);
        assertEquals(ROUGE, couleur(a, R.id.txtTemp2));

        // With the second type, the first temperature turns red when it rises above its 3 °C
        // preset. The second turns red when it drops below its 63 °C preset.
        clic(vue(a), R.id.type2);
        assertEquals(VERT, couleur(a, R.id.txtTemp1));
        assertEquals(VERT, couleur(a, R.id.txtTemp2));
        clic(vue(a), R.id.btnPlus1);
        assertEquals(ROUGE, couleur(a, R.id.txtTemp1));
        clic(vue(a), R.id.btnMoins2);
        assertEquals(ROUGE, couleur(a, R.id.txtTemp2));
    }
}

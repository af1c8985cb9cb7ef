/*
 * Checks the reception screen. Sending is refused until a supplier is chosen and a photo is taken.
 * The supplier is created in a popup nested in the supplier list, and the supplier list is kept
 * for the next screen. The sent record holds the product type, the temperature, the supplier and
 * the photo file name, separated by ';'.
 */
package fr.talralor.hygienecontrole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ReceptionTest extends Appli {

    @Test
    public void fournisseurPhotoEtEnvoi() throws Exception {
        inscrire(nouvelEmail(), "secret1", "Chez Paul");
        Activity_Reception a = Robolectric.buildActivity(Activity_Reception.class).setup().get();
        clic(vue(a), R.id.btnEnvoyer);
        assertEquals("Veuillez choisir un fournisseur", toast());

        clic(vue(a), R.id.choisirFournisseur);
        View fournisseurs = vue(popup());
        clic(fournisseurs, R.id.btnAjouter);
        assertEquals("Ajouter un fournisseur", texte(vue(popup()), R.id.txtTitre));
        // An empty supplier name is refused before any supplier is added.
        clic(vue(popup()), R.id.btnAjouter);
        assertEquals("Veuillez entrer un nom", toast());
        saisir(vue(popup()), R.id.editNom, "Marée; du jour");
        clic(vue(popup()), R.id.btnAjouter);
        ListView liste = (ListView) fournisseurs.findViewById(R.id.listView);
        shadowOf(liste).populateItems();
        shadowOf(liste).performItemClick(0);
        // The ';' typed in the name becomes a space, so it cannot split the serialized record.
        assertEquals("Marée  du jour", texte(vue(a), R.id.txtFournisseur));

        clic(vue(a), R.id.btnEnvoyer);
        assertEquals("Veuillez prendre une photo", toast());
        photographier(a);
        // The second product type starts at 3 °C. Two plus and one minus give 4 °C.
        clic(vue(a), R.id.type2);
        clic(vue(a), R.id.btnPlus);
        clic(vue(a), R.id.btnPlus);
        clic(vue(a), R.id.btnMoins);
        assertEquals("4 °C", texte(vue(a), R.id.txtTemp));
        envoiRefuse(a);
        choisirDate(a, 2026, 3, 9, 6, 30);
        clic(vue(a), R.id.btnEnvoyer);
        assertEquals("Votre relevé de réception à bien été envoyé au serveur.", toast());
        assertTrue(a.isFinishing());

        JSONArray releves = releves("2026-04-09");
        assertEquals(1, releves.length());
        assertEquals("reception", releves.getJSONObject(0).getString("type"));
        // The format is type index, then temperature, then supplier name, then a photo file named
        // after "releve_" with a number.
        assertTrue(releves.getJSONObject(0).getString("serialize").matches("2;4;Marée  du jour;releve_\\d+\\.jpg"));

        // A new reception screen lists the one supplier added earlier, so suppliers are persisted.
        Activity_Reception suivante = Robolectric.buildActivity(Activity_Reception.class).setup().get();
        clic(vue(suivante), R.id.choisirFournisseur);
        assertEquals(1, ((ListView) vue(popup()).findViewById(R.id.listView)).getAdapter().getCount());
    }
}

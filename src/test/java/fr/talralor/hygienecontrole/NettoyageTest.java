/*
 * Checks the cleaning screen. Zones hold tasks, and only ticked tasks go into the sent record. The
 * zone list is stored in preferences when the screen is destroyed and reloaded by the next
 * instance. A second test covers the empty-name checks and deleting tasks and zones.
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
import org.robolectric.android.controller.ActivityController;

public class NettoyageTest extends Appli {

    /**
     * Checks the popup title first, so the name goes into the zone popup and not the task popup,
     * which uses the same field id.
     */
    private void ajouterZone(Activity_Nettoyage a, String nom) {
        clic(vue(a), R.id.btnAjouter);
        assertEquals("Ajouter une zone de nettoyage", texte(vue(popup()), R.id.txtTitre));
        saisir(vue(popup()), R.id.editNom, nom);
        clic(vue(popup()), R.id.btnAjouter);
    }

    /**
     * Populates the list so that getChildAt returns row views before items are clicked.
     */
    private ListView liste(View racine) {
        ListView l = (ListView) racine.findViewById(R.id.listView);
        shadowOf(l).populateItems();
        return l;
    }

    @Test
    public void seulesLesTachesCocheesSontEnvoyees() throws Exception {
        inscrire(nouvelEmail(), "secret1", "Chez Paul");
        ActivityController<Activity_Nettoyage> c = Robolectric.buildActivity(Activity_Nettoyage.class).setup();
        Activity_Nettoyage a = c.get();
        // Two tasks are added to the first zone, but none is ticked, so the first send is refused
        // with the "no zone cleaned" toast.
        ajouterZone(a, "Cuisine");
        ajouterZone(a, "Salle");
        shadowOf(liste(vue(a))).performItemClick(0);
        View zone = vue(popup());
        for (String tache : new String[] {"Sol", "Murs, plafond"}) {
            saisir(zone, R.id.editNom, tache);
            clic(zone, R.id.btnAjouter);
        }
        clic(zone, R.id.btnValider);
        clic(vue(a), R.id.btnEnvoyer);
        assertEquals("Aucune zone n'a été nettoyée ...", toast());

        // Ticks the second task of the first zone. Only that zone then shows its ticked mark.
        shadowOf(liste(vue(a))).performItemClick(0);
        shadowOf(liste(vue(popup()))).performItemClick(1);
        clic(vue(popup()), R.id.btnValider);
        assertEquals(View.VISIBLE, liste(vue(a)).getChildAt(0).findViewById(R.id.img).getVisibility());
        assertEquals(View.GONE, liste(vue(a)).getChildAt(1).findViewById(R.id.img).getVisibility());
        envoiRefuse(a);
        choisirDate(a, 2026, 4, 20, 22, 15);
        clic(vue(a), R.id.btnEnvoyer);
        assertEquals("Votre relevé de nettoyage à bien été envoyé au serveur.", toast());
        assertTrue(a.isFinishing());
        JSONArray releves = releves("2026-05-20");
        assertEquals(1, releves.length());
        assertEquals("nettoyage", releves.getJSONObject(0).getString("type"));
        // Only the ticked zone goes out, with its name followed by its ticked tasks, separated by
        // commas. The comma inside the task name has become a space, so it cannot be taken for a
        // separator.
        assertEquals("Cuisine,Murs  plafond", releves.getJSONObject(0).getString("serialize"));

        c.destroy();
        // Destroying the screen stores every zone, separated by ';', with all its tasks, ticked or
        // not.
        assertEquals("Cuisine,Sol,Murs  plafond;Salle", pref().getString("nettoyage_serialize", ""));
        Activity_Nettoyage suivante = Robolectric.buildActivity(Activity_Nettoyage.class).setup().get();
        // A new screen reloads both zones from the stored value.
        assertEquals(2, liste(vue(suivante)).getAdapter().getCount());
    }

    @Test
    public void verificationsEtSuppression() {
        activer();
        Activity_Nettoyage a = Robolectric.buildActivity(Activity_Nettoyage.class).setup().get();
        // An empty zone name is refused. The popup is then dismissed by hand, because the refusal
        // leaves it open.
        clic(vue(a), R.id.btnAjouter);
        clic(vue(popup()), R.id.btnAjouter);
        assertEquals("Veuillez entrer un nom", toast());
        popup().dismiss();
        ajouterZone(a, "Cuisine");
        ajouterZone(a, "Salle");
        shadowOf(liste(vue(a))).performItemClick(1);
        // Inside a zone, an empty task name is refused the same way.
        clic(vue(popup()), R.id.btnAjouter);
        assertEquals("Veuillez entrer un nom", toast());
        saisir(vue(popup()), R.id.editNom, "Tables");
        clic(vue(popup()), R.id.btnAjouter);
        // Deleting the only task leaves the zone's task list empty.
        clic(liste(vue(popup())).getChildAt(0), R.id.btnDelete);
        assertEquals(0, liste(vue(popup())).getAdapter().getCount());
        clic(vue(popup()), R.id.btnValider);

        // Deleting the first zone leaves "Salle" as the single row.
        clic(liste(vue(a)).getChildAt(0), R.id.btnDelete);
        assertEquals(1, liste(vue(a)).getAdapter().getCount());
        assertEquals("Salle", texte(liste(vue(a)).getChildAt(0), R.id.txtNom));
    }
}

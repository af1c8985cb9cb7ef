package fr.talralor.hygienecontrole.classes;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class ClassesTest {

    @Test
    public void releve_lesDatesDuWebservice() throws Exception {
        Releve r = new Releve(3, 1, "nettoyage", "2026-07-15 08:00:00", "2026-07-14 22:05:09", "Cuisine,Sol");
        assertEquals("14.07.2026 22:05:09", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(r.getDatereleve()));
        try {
            new Releve(3, 1, "nettoyage", "2026-07-15 08:00:00", "14/07/2026", "Cuisine,Sol");
            throw new AssertionError("ParseException attendue");
        } catch (ParseException attendue) {
        }
    }

    @Test
    public void zone_nombreDeTachesCochees() {
        GroupeElement zone = new GroupeElement("Cuisine");
        for (String tache : new String[] {"Sol", "Murs", "Hotte"}) {
            zone.getElements().add(new Element(tache));
        }
        assertEquals(0, zone.nbElementChecked());
        zone.getElements().get(0).toggleChecked();
        zone.getElements().get(2).toggleChecked();
        assertEquals(2, zone.nbElementChecked());
        zone.getElements().get(0).toggleChecked();
        assertEquals(1, zone.nbElementChecked());
    }
}

/*
 * Checks the traceability screen. Sending is refused without a name, then without a photo. The
 * photo result is delivered to an activity recreated while the camera was in front, and it must
 * still reach the image view. The sent record holds the name and the photo file name separated by
 * ';'. That file can be downloaded from the photo server and starts like a JPEG file.
 */
package fr.talralor.hygienecontrole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TracabiliteTest extends Appli {

    @Test
    public void envoi_avecLaPhoto() throws Exception {
        inscrire(nouvelEmail(), "secret1", "Chez Paul");
        ActivityController<Activity_Tracabilite> c = Robolectric.buildActivity(Activity_Tracabilite.class).setup();
        Activity_Tracabilite a = c.get();
        clic(vue(a), R.id.btnEnvoyer);
        assertEquals("Veuillez entrer un nom", toast());
        saisir(vue(a), R.id.editNom, "Steak haché");
        clic(vue(a), R.id.btnEnvoyer);
        assertEquals("Veuillez prendre une photo", toast());

        // le système détruit l'activité pendant que l'appareil photo est devant, et la recrée pour sa réponse
        Intent appareil = photo(a);
        // The result is given to the recreated instance, not to the one that started the camera.
        a = c.recreate().get();
        shadowOf(a).receiveResult(appareil, Activity.RESULT_OK, null);
        // A bitmap in the image view shows the photo survived the recreation.
        assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.image)).getDrawable()).getBitmap());
        envoiRefuse(a);
        choisirDate(a, 2026, 1, 14, 8, 5);
        // The screen shows the day, month and year separated by dots, then three spaces and the
        // time with seconds. The month argument is zero-based, so 1 is shown as 02.
        assertEquals("14.02.2026   08:05:00", texte(vue(a), R.id.txtDateTime));
        clic(vue(a), R.id.btnEnvoyer);
        assertEquals("Votre relevé de traçabilité à bien été envoyé au serveur.", toast());
        assertTrue(a.isFinishing());

        JSONArray releves = releves("2026-02-14");
        assertEquals(1, releves.length());
        JSONObject r = releves.getJSONObject(0);
        assertEquals("tracabilite", r.getString("type"));
        assertEquals("2026-02-14 08:05:00", r.getString("datereleve"));
        // Field 0 is the product name and field 1 is the photo file name used in the download
        // below.
        String[] serialize = r.getString("serialize").split(";");
        assertEquals("Steak haché", serialize[0]);
        try (InputStream photo = new URL("http://photos.example/projects/HygieneControle/photos/" + serialize[1]).openStream()) {
            // 0xFF followed by 0xD8 is the JPEG start-of-image marker, so the uploaded file is a
            // real JPEG.
            assertEquals(0xFF, photo.read());
            assertEquals(0xD8, photo.read());
        }
    }
}

package fr.talralor.hygienecontrole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/*
  Démarrage de l'application sous Robolectric, comme Android la lance : l'activité MainActivity du
  lanceur, puis son écran d'accueil de 800 ms. Affiche l'écran atteint. Ce n'est pas un test :
  mvn test le laisse de côté ; README.md donne la commande qui le lance.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test
    public void demarrer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));

        Dialog popup = ShadowDialog.getLatestDialog();
        Intent suivante = shadowOf(activity).getNextStartedActivity();
        if (popup != null && popup.isShowing()) {
            System.out.println("Écran atteint : " + ((TextView) popup.findViewById(R.id.txtTitre)).getText()
                    + " [" + ((EditText) popup.findViewById(R.id.editNom)).getHint() + "]");
        } else if (suivante != null) {
            System.out.println("Écran atteint : " + suivante.getComponent().getShortClassName());
        }
    }
}

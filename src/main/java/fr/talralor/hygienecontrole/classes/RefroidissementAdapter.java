/*
 * Lists Releve records as rows with a date in French and an HTML summary built from six
 * ';'-separated fields of the record's serialized string. The type code picks the Refroidissement
 * or Remise en température label.
 */
package fr.talralor.hygienecontrole.classes;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.talralor.hygienecontrole.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RefroidissementAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<Releve> listesReleve;

    public RefroidissementAdapter(Context context, List<Releve> entries) {
        this.context = context;
        this.listesReleve = entries;
    }

    @Override
    public int getCount() {
        return listesReleve.size();
    }

    @Override
    public Object getItem(int i) {
        return listesReleve.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final Releve entry = listesReleve.get(position);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reuses the temperature row layout for its date and text fields.
            view = inflater.inflate(R.layout.itemr_temperature, null);
        }

        ((TextView) view.findViewById(R.id.txtDate)).setText("Le "+new SimpleDateFormat("dd MMMM", Locale.FRANCE).format(entry.getDatereleve())+" à "+new SimpleDateFormat("HH:mm").format(entry.getDatereleve()));
        String serialize = "";

        // pour chaque element du releve
        String[] sArray = entry.getSerialize().split(";");

        // The fields are, in order: name, type code, start time, start temperature, end time and
        // end temperature. For example, "Soupe;1;10:00;63;11:30;8" shows a bold Refroidissement :
        // Soupe, then Début à 10:00 : 63 °C and Fin à 11:30 : 8 °C. Fewer than six fields, or a
        // non-numeric code, throws.
        serialize += "<b>"+sType(Integer.valueOf(sArray[1]))+"</b> : "+sArray[0];
        serialize += "<br/><br/>Début à <b>"+sArray[2]+"</b> : <b>"+sArray[3]+"</b> "+ '\u00B0' + "C";
        serialize += "<br/>Fin à <b>"+sArray[4]+"</b> : <b>"+sArray[5]+"</b> "+ '\u00B0' + "C";

        ((TextView) view.findViewById(R.id.txtSerialize)).setText(Html.fromHtml(serialize));

        return view;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Maps codes 1 and 2 to their labels; any other code yields an empty string.
     */
    private String sType(int t) {
        String s = "";
        switch (t) {
            case 1: s = "Refroidissement"; break;
            case 2: s = "Remise en température"; break;
        }

        return s;
    }

}

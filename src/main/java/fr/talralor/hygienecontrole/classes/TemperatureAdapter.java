/*
 * Lists temperature-reading Releve records. Each recorded item is rendered with its type label,
 * name and a temperature coloured by conformity, plus its corrective measure when the reading is
 * out of range. The serialized string holds items separated by ';'; each item is a comma list of
 * name, type code, temperature and an optional measure. isValidTemp applies the same bounds per
 * type as Equipement.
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

public class TemperatureAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<Releve> listesReleve;

    public TemperatureAdapter(Context context, List<Releve> entries) {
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
            view = inflater.inflate(R.layout.itemr_temperature, null);
        }

        ((TextView) view.findViewById(R.id.txtDate)).setText("Le "+new SimpleDateFormat("dd MMMM", Locale.FRANCE).format(entry.getDatereleve())+" à "+new SimpleDateFormat("HH:mm").format(entry.getDatereleve()));
        String serialize = "";

        // pour chaque element du releve
        String[] sArray = entry.getSerialize().split(";");

        for (int i = 0; i < sArray.length; i++) {
            String[] sElem = sArray[i].split(",");
            // Example: "Frigo A,2,6,Porte fermée" gives Frigo ( Frigo A ) : 6 in red, since type 2
            // allows 0..4, followed by Mesure corrective : Porte fermée. Fewer than three fields,
            // or non-numeric numbers, throws.
            serialize += sType(Integer.valueOf(sElem[1]))+" ( <b>"+sElem[0]+"</b> ) : ";

            if (isValidTemp(Integer.valueOf(sElem[1]), Integer.valueOf(sElem[2])))
                serialize += "<font color='#00ff00'>"+sElem[2]+"</font>";
            else {
                serialize += "<font color='#ff0000'>"+sElem[2]+"</font>";
                // Only a fourth field counts as a measure; without one, Aucune is shown, and a
                // conforming reading shows no measure line at all.
                if (sElem.length == 4)
                    serialize += "<br/>    <font color='#ff0000'>Mesure corrective :</font> " +sElem[3];
                else
                    serialize += "<br/>    <font color='#ff0000'>Mesure corrective :</font> Aucune";
            }
            // No gap is added after the last item.
            if (i != sArray.length-1) serialize += "<br/><br/>";
        }

        ((TextView) view.findViewById(R.id.txtSerialize)).setText(Html.fromHtml(serialize));

        return view;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Bounds are inclusive for each type code, and codes outside 1..4 never conform.
     */
    public boolean isValidTemp(int type, int temp) {
        boolean conform = false;

        if (type == 1)
            conform = (temp >= -25 && temp <= -18);
        else if (type == 2)
            conform = (temp >= 0 && temp <= 4);
        else if (type == 3)
            conform = (temp >= 6 && temp <= 15);
        else if (type == 4)
            conform = (temp >= 0 && temp <= 2);

        return conform;
    }

    /**
     * Unknown codes give an empty label, which leaves only the bracketed name.
     */
    private String sType(int t) {
        String s = "";

        switch (t) {
            case 1: s = "Congélateur"; break;
            case 2: s = "Frigo"; break;
            case 3: s = "Crustacé ou légume"; break;
            case 4: s = "Poisson"; break;
        }

        return s;
    }

}

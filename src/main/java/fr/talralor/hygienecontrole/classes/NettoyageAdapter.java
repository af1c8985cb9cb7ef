/*
 * Lists Releve records as rows that show a date and time in French plus an HTML summary parsed
 * from the record's serialized string. That string holds elements separated by ';'. Each element
 * is a comma list whose first item is the element name and whose remaining items are its tasks.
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

public class NettoyageAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<Releve> listesReleve;

    public NettoyageAdapter(Context context, List<Releve> entries) {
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
            // Shares the itemr_temperature row layout, which supplies the txtDate and txtSerialize
            // fields.
            view = inflater.inflate(R.layout.itemr_temperature, null);
        }

        ((TextView) view.findViewById(R.id.txtDate)).setText("Le "+new SimpleDateFormat("dd MMMM", Locale.FRANCE).format(entry.getDatereleve())+" à "+new SimpleDateFormat("HH:mm").format(entry.getDatereleve()));
        String serialize = "";

        // pour chaque element du releve
        String[] sArray = entry.getSerialize().split(";");

        // Example: "Sol,Laver;Mur,Essuyer" renders a bold Sol with a " - Laver" line, a blank gap,
        // then a bold Mur with a " - Essuyer" line. An empty string gives a single empty bold
        // item.
        for (int i = 0; i < sArray.length; i++) {
            String[] sElem = sArray[i].split(",");
            serialize += "<b>"+sElem[0]+"</b>";

            // pour chaque tache
            for (int j = 1; j < sElem.length; j++) {
                serialize += "<br/> - "+sElem[j];
            }
            // The gap is skipped after the last element, so no trailing blank lines appear.
            if (i != sArray.length-1) serialize += "<br/><br/>";
        }

        ((TextView) view.findViewById(R.id.txtSerialize)).setText(Html.fromHtml(serialize));

        return view;
    }

    @Override
    public void onClick(View view) {
    }

}

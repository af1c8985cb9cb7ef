/*
 * Shows an editable list of Equipement rows, each with its name and temperature. Plus and minus
 * buttons change the temperature by one degree, a tap on the name asks before deleting, and a
 * warning icon marks out-of-range values. Every handler changes the shared Equipement or list and
 * then calls notifyDataSetChanged, so getView runs again and recomputes colour, icon and popup
 * state from the new data. A row's icon visibility and its tag carry state between redraws, and
 * getView uses them to open the corrective-measure popup once, when a value first goes out of
 * range.
 */
package fr.talralor.hygienecontrole.classes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.talralor.hygienecontrole.R;

import java.util.List;

public class EquipementAdapter  extends BaseAdapter implements View.OnClickListener {

    private Context context;
    /**
     * The caller's list, held by reference; a deletion confirmed in the popup removes from it
     * directly.
     */
    private List<Equipement> listesEquipements;

    public EquipementAdapter(Context context, List<Equipement> entries) {
        this.context = context;
        this.listesEquipements = entries;
    }

    @Override
    public int getCount() {
        return listesEquipements.size();
    }

    @Override
    public Object getItem(int i) {
        return listesEquipements.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final Equipement entry = listesEquipements.get(position);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_temperature, null);
        }

        ((TextView) view.findViewById(R.id.txtNom)).setText(entry.getNom());
        ((TextView) view.findViewById(R.id.txtTemp)).setText(""+entry.getTemp()+" " + '\u00B0' + "C");
        // Every handler is attached anew on each call, so a recycled view acts on the entry it
        // currently displays.
        view.findViewById(R.id.txtNom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog popup = new Dialog(context, R.style.PauseDialog);
                popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popup.setContentView(R.layout.popup_supprimerequipement);

                ((TextView)popup.findViewById(R.id.txt)).setText("Supprimer cet équipement ?");
                ((Button)popup.findViewById(R.id.btnNon)).setText("Annuler");
                ((Button)popup.findViewById(R.id.btnOui)).setText("Supprimer");

                popup.findViewById(R.id.btnNon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                    }
                });
                popup.findViewById(R.id.btnOui).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes by object rather than by index, so the entry captured when the
                        // row was drawn is the one deleted.
                        listesEquipements.remove(entry);
                        notifyDataSetChanged();
                        popup.dismiss();
                    }
                });
                popup.show();
            }
        });
        view.findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The redraw is what re-checks conformity. For example, a type 2 entry at 4
                // becomes 5 after plus, and the next getView turns it red and opens the warning
                // popup.
                entry.addTemp();
                notifyDataSetChanged();
            }
        });
        view.findViewById(R.id.btnMoins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                entry.remTemp();
                notifyDataSetChanged();
            }
        });
        view.findViewById(R.id.imgWarning).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWarning(entry);
            }
        });

        // A conforming value hides the icon and erases any corrective note written while it was
        // out of range.
        if (entry.isValidTemp()) {
            ((TextView)view.findViewById(R.id.txtTemp)).setTextColor(Color.parseColor("#00ff00"));
            view.findViewById(R.id.imgWarning).setVisibility(View.GONE);
            entry.setMesureCorrective("");
        } else {
            ((TextView) view.findViewById(R.id.txtTemp)).setTextColor(Color.parseColor("#ff0000"));
            // The popup opens only when this view's icon was hidden while it showed this same row (a
            // new view aside), which is the redraw where the row first goes out of range. Later
            // redraws find it visible, and a view recycled from another row doesn't reopen it.
            if (view.findViewById(R.id.imgWarning).getVisibility() == View.GONE && (view.getTag() == null || view.getTag() == entry))
                popupWarning(entry);
            view.findViewById(R.id.imgWarning).setVisibility(View.VISIBLE);
        }
        // Records which equipment this view last showed, which the check above reads on the next
        // redraw.
        view.setTag(entry);

        return view;
    }

    /**
     * Opens a dialog prefilled with the entry's current note. The note is saved only when the
     * validate button is pressed; closing the dialog any other way leaves it unchanged.
     */
    private void popupWarning(final Equipement entry) {
        final Dialog popup = new Dialog(context, R.style.PauseDialog);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(R.layout.popup_mesurecorrective);

        ((EditText)popup.findViewById(R.id.editMesure)).setText(entry.getMesureCorrective());

        popup.findViewById(R.id.btnValider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mesure = ((EditText)popup.findViewById(R.id.editMesure)).getText().toString();
                // Commas and semicolons become spaces, so the stored note contains neither of the
                // separators used by the ';'- and ','-split strings the list adapters parse.
                mesure =  mesure.replace(",", " ");
                mesure =  mesure.replace(";", " ");
                entry.setMesureCorrective(mesure);
                popup.dismiss();
            }
        });
        popup.show();
    }

    @Override
    public void onClick(View view) {

    }
}

/*
 * Adapts a caller-supplied list of GroupeElement objects to item_element rows. Each row shows the
 * group's name, a delete button, and an image only when the group has at least one checked
 * element. A delete removes from the caller's own list, and notifyDataSetChanged redraws it.
 */
package fr.talralor.hygienecontrole.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.talralor.hygienecontrole.R;

import java.util.List;

public class GroupeElementAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    /**
     * Held by reference and not copied.
     */
    private List<GroupeElement> listeGroupeElement;

    public GroupeElementAdapter(Context context, List<GroupeElement> entries) {
        this.context = context;
        this.listeGroupeElement = entries;
    }

    @Override
    public int getCount() {
        return listeGroupeElement.size();
    }

    @Override
    public Object getItem(int i) {
        return listeGroupeElement.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final GroupeElement entry = listeGroupeElement.get(position);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_element, null);
        }
        // Set on each call, so a reused row view removes the position it currently shows.
        view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listeGroupeElement.remove(position);
                notifyDataSetChanged();
            }
        });
        ((TextView) view.findViewById(R.id.txtNom)).setText(entry.getNom());

        // Any count above zero shows the marker and zero hides it; for example, two of five
        // elements checked shows it.
        if (entry.nbElementChecked() > 0)
            view.findViewById(R.id.img).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.img).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onClick(View view) {
    }

}

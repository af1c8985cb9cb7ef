/*
 * Adapts a caller-supplied list of Element objects to a list view. Each entry gets one
 * item_element row with its name, a delete button, and an image shown only when the entry is
 * checked. The adapter keeps the caller's list reference, so a delete from a row changes that same
 * list, and notifyDataSetChanged redraws the view from it.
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

public class ElementAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    /**
     * Held by reference and not copied, so removals made here are seen by whoever built the
     * adapter.
     */
    private List<Element> listeElement;

    public ElementAdapter(Context context, List<Element> entries) {
        this.context = context;
        this.listeElement = entries;
    }

    @Override
    public int getCount() {
        return listeElement.size();
    }

    @Override
    public Object getItem(int i) {
        return listeElement.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final Element entry = listeElement.get(position);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_element, null);
        }

        ((TextView) view.findViewById(R.id.txtNom)).setText(entry.getNom());
        // The listener is replaced on every call, so a recycled row view removes the index it
        // shows now, not the one it was first built for.
        view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listeElement.remove(position);
                notifyDataSetChanged();
            }
        });
        // Visibility is set in both branches, because a recycled view may still carry the previous
        // entry's state.
        if (entry.isChecked())
            view.findViewById(R.id.img).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.img).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onClick(View view) {
    }

}

/*
 * Lists reception Releve records with their date, a status label, temperature, supplier and a
 * photo; a tap on the photo opens it in a dialog. The constructor starts one background download
 * for each record that has no image yet. Each finished download stores the bitmap on its Releve
 * and calls notifyDataSetChanged, so getView redraws the rows with the image once it arrives. Rows
 * drawn before then show no image.
 */
package fr.talralor.hygienecontrole.classes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talralor.hygienecontrole.R;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ReceptionAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<Releve> listesReleve;

    public ReceptionAdapter(Context context, List<Releve> entries) {
        this.context = context;
        this.listesReleve = entries;

        // Runs once, over the list as it stands at construction, so records added later get no
        // download from this adapter.
        chargerImages();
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
            view = inflater.inflate(R.layout.itemr_reception, null);
        }

        ((TextView) view.findViewById(R.id.txtDate)).setText("Le "+new SimpleDateFormat("dd MMMM", Locale.FRANCE).format(entry.getDatereleve())+" à "+new SimpleDateFormat("HH:mm").format(entry.getDatereleve()));
        String serialize = "";

        // pour chaque element du releve
        String[] sArray = entry.getSerialize().split(";");


        // The serialized string is ';'-separated: field 0 is a status code, 1 the temperature, 2
        // the supplier and 3 the photo file name. Fewer than three fields, or a non-numeric code,
        // makes this throw.
        serialize += "<b>"+sType(Integer.valueOf(sArray[0]))+"</b>";
        serialize += "<br/><b>Température :</b> "+sArray[1]+" "+ '\u00B0' + "C";
        serialize += "<br/><b>Fournisseur :</b> "+sArray[2];

        ((TextView) view.findViewById(R.id.txtSerialize)).setText(Html.fromHtml(serialize));

        ((ImageView) view.findViewById(R.id.image)).setImageBitmap(entry.getImage());

        view.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog popup = new Dialog(context, R.style.PauseDialog);

                popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popup.setContentView(R.layout.popup_image);

                // image
                ((ImageView) popup.findViewById(R.id.img)).setImageBitmap(entry.getImage());

                popup.show();
            }
        });

        return view;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Codes other than 1 and 2 give an empty label, which renders as empty bold text.
     */
    private String sType(int t) {
        String s = "";
        switch (t) {
            case 1: s = "Réception conforme"; break;
            case 2: s = "Réception non conforme"; break;
        }

        return s;
    }

    private void chargerImages() {
        for (Releve r : listesReleve) {
            if (r.getImage() == null) {
                new DownloadImage(r).execute();
            }
        }
    }

    /**
     * Fetches the photo on a background thread and hands the bitmap back on the UI thread, where
     * changing adapter data and notifying is allowed.
     */
    private class DownloadImage extends AsyncTask<String,Void,Bitmap> {
        Releve r;
        public DownloadImage(Releve r) { this.r = r; }

        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap bImage = null;

            // The file name is the fourth ';' field of the serialized string.
            String url = "https://photos.example/projects/HygieneControle/photos/"+r.getSerialize().split(";")[3];
            System.out.println("url : "+url);

            try{
                InputStream in = new URL(url).openStream();
                bImage = BitmapFactory.decodeStream(in);
                in.close();
            }catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bImage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result changes nothing, and this adapter does not retry a failed download.
            if (result != null) {
                r.setImage(result);
                notifyDataSetChanged();
            }


        }
    }

}

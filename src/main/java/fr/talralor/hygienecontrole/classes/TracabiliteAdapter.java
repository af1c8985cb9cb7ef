/*
 * Binds a list of Releve readings to list rows that show a date, a label and a photo, and tapping
 * a photo opens it in a dialog. The constructor starts a background download for each entry that
 * has no image yet. Each finished download stores the bitmap on its entry and refreshes the list,
 * so the rows redraw with it. The serialized string is split on semicolons: the first field is the
 * row label and the second is the photo file name.
 */
package fr.talralor.hygienecontrole.classes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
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
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class TracabiliteAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<Releve> listesReleve;

    public TracabiliteAdapter(Context context, List<Releve> listesReleve){
        this.context = context;
        this.listesReleve = listesReleve;
        this.chargerImages();
    }

    @Override
    public int getCount() {
        return this.listesReleve.size();
    }

    @Override
    public Object getItem(int position) {
        return this.listesReleve.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // The entry is final so the click listener below can capture it and show the image the
        // entry holds at tap time.
        final Releve entry = this.listesReleve.get(position);

        // A recycled row is reused as is; a new row is inflated only when none is supplied.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.itemr_tracabilite, null);
        }

        TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);
        // A reading at 14:05 on 3 March shows as "Le 03 mars à 14:05", with the month name in
        // French.
        txtDate.setText("Le "+ new SimpleDateFormat("dd MMMM", Locale.FRANCE).format(entry.getDatereleve())
                +" à "+new SimpleDateFormat("HH:mm").format(entry.getDatereleve()));

        TextView txtProduit = (TextView) convertView.findViewById(R.id.txtSerialize);
        // For a serialized value such as "Yaourt;img42.jpg", the row shows "Yaourt".
        txtProduit.setText(entry.getSerialize().split(";")[0]);

        ImageView imgImage = (ImageView) convertView.findViewById(R.id.image);
        // This may be null until the entry's download completes; the refresh after it binds the
        // row again.
        imgImage.setImageBitmap(entry.getImage());
        imgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog popupImage = new Dialog(context, R.style.PauseDialog);
                popupImage.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popupImage.setContentView(R.layout.popup_image);
                ((ImageView)popupImage.findViewById(R.id.img)).setImageBitmap(entry.getImage());
                popupImage.show();
            }
        });

        return convertView;
    }

    /**
     * Called once from the constructor, so images are requested only for the entries present at
     * that time.
     */
    private void chargerImages(){
        for (Releve r : this.listesReleve){
            if(r.getImage() == null){
                new DownloadImage(r).execute();
            }
        }
    }

    @Override
    public void onClick(View view) {

    }



    /**
     * The String parameters are not read; the address comes from the captured Releve.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        Releve r = null;

        public DownloadImage(Releve r) {
            this.r = r;
        }

        @Override
        protected Bitmap doInBackground(String... URL) {
            String imageURL = "https://photos.example/projects/HygieneControle/photos/"+r.getSerialize().split(";")[1];
            System.out.println("url : "+imageURL);

            Bitmap bImage = null;
            // Any failure is logged and leaves the result null.
            try {
                InputStream in = new java.net.URL(imageURL).openStream();
                bImage = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bImage;
        }

        protected void onPostExecute(Bitmap result) {
            // This runs on the UI thread; a null result leaves the entry without an image and is
            // not retried.
            if(result != null){
                this.r.setImage(result);
                TracabiliteAdapter.this.notifyDataSetChanged();
            }
        }
    }
}

package fr.talralor.hygienecontrole;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import net.iharder.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

// Activité permettant de prendre une photo d'un élément de traçabilité (nom et photo saisis par l'utilisateurs)
public class Activity_Tracabilite extends FragmentActivity {
	
	// Variables
	private Date date = new Date();
	private ProgressDialog progressDialog;
	private Bitmap b;
	String mCurrentPhotoPath;
	static final int REQUEST_TAKE_PHOTO = 1;
	private File f;
	private String img, nom;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracabilite);
        // Le fichier de la photo en cours, si l'activité a été recréée pendant que l'appareil photo était devant
        if (savedInstanceState != null && savedInstanceState.getString("photo") != null) f = new File(savedInstanceState.getString("photo"));
        
        // On configure le chargement
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Chargement..");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        
        // On met la date du jour
        date = new Date(); 
        ((TextView)findViewById(R.id.txtDateTime)).setText(new SimpleDateFormat("dd.MM.yyyy").format(date) + "   " + new SimpleDateFormat("HH:mm:ss").format(date));
       
        // Si on clique sur la date
        findViewById(R.id.blocDateTime).setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		
        		// On configure pour afficher la boite de saisie de la date
      			new SlideDateTimePicker.Builder(getSupportFragmentManager())
      			// ajoute un listener à la boite 
      			.setListener(new SlideDateTimeListener(){
				@Override
				// si on valide
				public void onDateTimeSet(Date date) {
					Activity_Tracabilite.this.date = date;
						((TextView)findViewById(R.id.txtDateTime)).setText(new SimpleDateFormat("dd.MM.yyyy").format(Activity_Tracabilite.this.date) + "   " + new SimpleDateFormat("HH:mm:ss").format(Activity_Tracabilite.this.date));
				}
		// si on annule
		@Override
		public void onDateTimeCancel() { }})
      			// on met la bonne date en référence
      			.setInitialDate(Activity_Tracabilite.this.date)
      			.setIs24HourTime(true).setIndicatorColor(Color.parseColor("#54b53c")).build().show();
          		}
          	});
      	
        // Si on clique sur le bouton pour prendre une photo
      	findViewById(R.id.btnPhoto).setOnClickListener(new OnClickListener() {
      		@Override
      		public void onClick(View v) {
      			// on ouvre la fonction pour prendre une photo
      			dispatchTakePictureIntent();
      		}
          });
      	
      	// Si on clique sur le bouton pour envoyer, on vérifie qu'il y a bien un nom saisi et une photo
      	findViewById(R.id.btnEnvoyer).setOnClickListener(new OnClickListener(){
      	@Override
      	public void onClick(View v) {
      		nom = ((EditText)findViewById(R.id.editNom)).getText().toString();
      		if(nom.length() == 0){
      			Toast.makeText(getApplicationContext(), "Veuillez entrer un nom", Toast.LENGTH_LONG).show();
      		}else if(b == null){
      			Toast.makeText(getApplicationContext(), "Veuillez prendre une photo", Toast.LENGTH_LONG).show();
      		}else{
      			if(isOnline()){
                	new envoyerTracabilite().execute();
            	}else{
            			Toast.makeText(getApplicationContext(), "Veuillez vérifier votre connection internet", Toast.LENGTH_LONG).show();
            	}
      		}
          }
	});
     }
    
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (f != null) outState.putString("photo", f.getPath());
    }
    
    // Fonction : prendre une photo
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(getApplicationContext(), "Impossible d'enregistrer la photo", Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
            	takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
        	// On récupère l'image, la compresse et l'affiche
        	b = BitmapFactory.decodeFile(f.getPath());
        	try {
				b = handleSamplingAndRotationBitmap(getApplicationContext(),Uri.fromFile(f));
			} catch (IOException e) {
				e.printStackTrace();
			}
        	((ImageView)findViewById(R.id.image)).setImageBitmap(b);
        }
    }
    
    // Fonction : compresser et préparer une image
    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri selectedImage)
            throws IOException {
        int MAX_HEIGHT = 1024;
        int MAX_WIDTH = 1024;
 
        // Look for the dimensions of the image
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();
 
        // Calculate the sample
        options.inSampleSize = calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT);
        options.inJustDecodeBounds = false;
 
        // Create the new image
        imageStream = context.getContentResolver().openInputStream(selectedImage);
        Bitmap img = BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();
 
        // Rotate the image if it is required to
        return rotateImageIfRequired(img, selectedImage);
    }
 
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    	
    	// calcul le niveau de compression
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
 
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            
            if(heightRatio < widthRatio){
            	inSampleSize = heightRatio;
            }else{
            	inSampleSize = widthRatio;
            }
            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    private static Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {
 
        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
 
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }
 
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    // Fonction qui créé un fichier image, nécessaire pour l'appareil photo
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        f = image;
        return image;
    }
    
    // Fonction : vérifie la connexion à internet
    public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    // AsyncTask : Envoit une traçabilité
    private class envoyerTracabilite extends AsyncTask<String, String, String> {
        private int success = 0;
  	  
        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            // compressage de l'image
            ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
            b.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            img = Base64.encodeBytes(stream.toByteArray());
        }
 
        @Override
        protected String doInBackground(String... args) {
        	SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
        	// Ajout en base de données
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("nom", nom);
            params.put("datereleve", new Timestamp(date.getTime()).toString());
            params.put("user", pref.getString("userid", ""));
            params.put("img", img);
            params.put("type", "tracabilite");
            
            JSONParser jsonParser = new JSONParser();
            JSONObject json = jsonParser.makeHttpRequest("https://server.example/projects/HygieneControle/insert.php", "POST", params);
            if (json != null) success = json.optInt("success");
            return null;
        }
 
        /**
         * After completing background task Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // On ferme le chargement
        	if (progressDialog.isShowing()) {   	
        	    progressDialog.dismiss();
        	}
        	// Le relevé reste à l'écran si le webservice ne l'a pas enregistré
        	if(success == 1){
        	    Toast.makeText(getApplicationContext(), "Votre relevé de traçabilité à bien été envoyé au serveur.", Toast.LENGTH_LONG).show();
        	    finish();
        	}else{
        	    Toast.makeText(getApplicationContext(), "Problème, veuillez rééssayer ..", Toast.LENGTH_LONG).show();
        	}
        }
 
    }
}

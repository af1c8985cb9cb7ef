package fr.talralor.hygienecontrole;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import fr.talralor.hygienecontrole.classes.Equipement;
import fr.talralor.hygienecontrole.classes.EquipementAdapter;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

// Activity où l'utilisateur peut ajouter un relevé de température, équipement par équipement
public class Activity_Temperature extends FragmentActivity {
	
	// Variables
	private Date date = new Date();
	private ArrayList<Equipement> listeEquipements = new ArrayList<Equipement>();
    private EquipementAdapter adapter;
    private int type;
    private ProgressDialog progressDialog;
    private String serialize;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temperature);
        
        // On configure le chargement
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Chargement..");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        
        // On configure la listview des équipements
        adapter = new EquipementAdapter(Activity_Temperature.this, listeEquipements);
        ((ListView)findViewById(R.id.listView)).setAdapter(adapter);
        
        // On charge l'enregistrement en cours, si existe
        chargerSerialize();
        
        // On configure le système de date (on met la date du jour par défaut)
        date = new Date();
        ((TextView)findViewById(R.id.txtDateTime)).setText(new SimpleDateFormat("dd.MM.yyyy").format(date) + "   " + new SimpleDateFormat("HH:mm:ss").format(date));
        // Si on clique sur le bloc date
        findViewById(R.id.blocDateTime).setOnClickListener(new OnClickListener(){
      		@Override
      		public void onClick(View v) {
      			// On configure la boite de sélection 
      			new SlideDateTimePicker.Builder(getSupportFragmentManager())
      			.setListener(new SlideDateTimeListener(){
      				// On met à jour la date si on valide
					@Override
					public void onDateTimeSet(Date date) {
						Activity_Temperature.this.date = date;
						((TextView)findViewById(R.id.txtDateTime)).setText(new SimpleDateFormat("dd.MM.yyyy").format(Activity_Temperature.this.date) + "   " + new SimpleDateFormat("HH:mm:ss").format(Activity_Temperature.this.date));
					}
					@Override
					public void onDateTimeCancel() { }})
      			.setInitialDate(Activity_Temperature.this.date).setIs24HourTime(true).setIndicatorColor(Color.parseColor("#54b53c")).build().show();
      		}
          });
        
      	// Si on clique sur le bouton plus
      	findViewById(R.id.btnPlus).setOnClickListener(new OnClickListener() {
     		@Override
     		public void onClick(View v) {
     			// On ouvre la popup pour ajouter un équipement
     			popupPlus();
     		}
     		});
      	
      	// Si on clique sur le bouton envoyer
      	findViewById(R.id.btnEnvoyer).setOnClickListener(new OnClickListener(){
      		@Override
      		public void onClick(View v) {
      			// On vérifie qu'il y au moins un équipement
      			if(listeEquipements.size() > 0){
     				// On calcul l'enregistrement (serialize) avec le résultat du jour
                	calculerSerializeOK();
            		// On envoie
            		if(isOnline()){
                    		new envoyerTemperature().execute();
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
    public void onDestroy() {
        super.onDestroy();
    	// On sauvegarde l'enregistrement du jour
    	calculerSerialize();
    }
	
    // Fonction : On charge l'enregistrement en cours, si existe
    // Format serialize : equipement;equipement;equipement...
    // Format equipement : Nom,Type,Temp
	private void chargerSerialize(){
		SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
		String serializeString = pref.getString("temperature_serialize", "");
		if(!serializeString.equals("")){
			String[] equipements = serializeString.split(";");
			for(int i=0; i< equipements.length; i++){
				String[] lequipement = equipements[i].split(",");
				listeEquipements.add(new Equipement(lequipement[0], Integer.valueOf(lequipement[1]), Integer.valueOf(lequipement[2])));
				adapter.notifyDataSetChanged();
			}
		}
	}
    
    // Fonction : On sauvegarde l'enregistrement du jour
    // Format serialize : equipement;equipement;equipement...
    // Format equipement : Nom,Type,Temp
    private void calculerSerialize(){
    	serialize = "";
    	if(listeEquipements.size() > 0){
    		for(Equipement e: listeEquipements){
    			serialize += ";" + e.getNom() + "," + e.getType() + "," + e.getTemp();
    		}
    		serialize = serialize.substring(1);
    	}
    	SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("temperature_serialize", serialize);
        editor.commit();
    }
    
    // Fonction : On calcule l'enregistrement du jour avec les résultats du jour
    // Format serialize : equipement;equipement;equipement...
    // Format equipement : Nom,Type,Temp,Mesure
    private void calculerSerializeOK(){
    	serialize = "";
    	if(listeEquipements.size() > 0){
    		for(Equipement e: listeEquipements){
    			serialize += ";" + e.getNom() + "," + e.getType() + "," + e.getTemp() + "," + e.getMesureCorrective();
    		}
    		serialize = serialize.substring(1);
    	}
    }
    
    // Fonction : On ouvre la popup permettant d'ajouter un équipement
    private void popupPlus() {
         // On configure la boite de dialogue
         final Dialog popup = new Dialog(Activity_Temperature.this, R.style.PauseDialog);
  
         popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
         popup.setContentView(R.layout.popup_creerequipement);
         // Le type par défaut est 1
         type = 1;	
  
         // On sélectionne le type et on utilise un système de radiobutton graphique
         popup.findViewById(R.id.type1).setOnClickListener(new OnClickListener() {
     		@Override
     		public void onClick(View v) {
     			popup.findViewById(R.id.type1).setBackgroundResource(R.drawable.cadre);
     			popup.findViewById(R.id.type2).setBackgroundResource(R.drawable.cadregrey);
     			popup.findViewById(R.id.type3).setBackgroundResource(R.drawable.cadregrey);
     			popup.findViewById(R.id.type4).setBackgroundResource(R.drawable.cadregrey);
     			type = 1;
     		}
         });
         popup.findViewById(R.id.type2).setOnClickListener(new OnClickListener() {
      		@Override
      		public void onClick(View v) {
      			popup.findViewById(R.id.type1).setBackgroundResource(R.drawable.cadregrey);
      			popup.findViewById(R.id.type2).setBackgroundResource(R.drawable.cadre);
      			popup.findViewById(R.id.type3).setBackgroundResource(R.drawable.cadregrey);
      			popup.findViewById(R.id.type4).setBackgroundResource(R.drawable.cadregrey);
      			type = 2;
      		}
          });
         popup.findViewById(R.id.type3).setOnClickListener(new OnClickListener() {
      		@Override
      		public void onClick(View v) {
      			popup.findViewById(R.id.type1).setBackgroundResource(R.drawable.cadregrey);
      			popup.findViewById(R.id.type2).setBackgroundResource(R.drawable.cadregrey);
      			popup.findViewById(R.id.type3).setBackgroundResource(R.drawable.cadre);
      			popup.findViewById(R.id.type4).setBackgroundResource(R.drawable.cadregrey);
      			type = 3;
      		}
          });
         popup.findViewById(R.id.type4).setOnClickListener(new OnClickListener() {
      		@Override
      		public void onClick(View v) {
      			popup.findViewById(R.id.type1).setBackgroundResource(R.drawable.cadregrey);
      			popup.findViewById(R.id.type2).setBackgroundResource(R.drawable.cadregrey);
      			popup.findViewById(R.id.type3).setBackgroundResource(R.drawable.cadregrey);
      			popup.findViewById(R.id.type4).setBackgroundResource(R.drawable.cadre);
      			type = 4;
      		}
          });
         
         // On gère le bouton ajouter
         popup.findViewById(R.id.btnAjouter).setOnClickListener(new OnClickListener() {
       		@Override
       		public void onClick(View v) {
       			// On récupère le nom entré par l'utilisateur, et on retire les virgules et points-virgules, car utilisés pour le serialize
       			String nom = ((EditText)popup.findViewById(R.id.editNom)).getText().toString().replace(",", " ").replace(";", " ");
       			if(nom.length() == 0){
       				Toast.makeText(getApplicationContext(), "Veuillez entrer le nom de l'équipement", Toast.LENGTH_LONG).show();
       			}else{
       				// On ajoute un nouvel équipement grâce aux paramètres saisis
     	   			listeEquipements.add(new Equipement(nom, type));
    	    		adapter.notifyDataSetChanged();
    	    		popup.dismiss();
       			}
		 			}
         });
         popup.show();
}
    
    public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    private class envoyerTemperature extends AsyncTask<String, String, String> {
        private int success = 0;
  	  
        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println(serialize);
            progressDialog.show();
        }
 
        @Override
        protected String doInBackground(String... args) {
        	SharedPreferences pref = getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
        	// On envoi la temperature au serveur
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("serialize", serialize);
            params.put("datereleve", new Timestamp(date.getTime()).toString());
            params.put("user", pref.getString("userid", ""));
            params.put("type", "temperature");
            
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
        	// On affiche un message ; le relevé reste à l'écran si le webservice ne l'a pas enregistré
        	if(success == 1){
        	    Toast.makeText(getApplicationContext(), "Votre relevé de température à bien été envoyé au serveur.", Toast.LENGTH_LONG).show();
        	    finish();
        	}else{
        	    Toast.makeText(getApplicationContext(), "Problème, veuillez rééssayer ..", Toast.LENGTH_LONG).show();
        	}
        }
 
    }
}

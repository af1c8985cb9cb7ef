/*
 * Entry screen that waits briefly and then chooses where to send the user from saved preferences.
 * If the activation flag and all four account fields are set, it opens the home screen; if only
 * the flag is set, it opens the login screen. Otherwise it shows a popup asking for an activation
 * key, which a background task checks with a server. A result of 1 stores the flag and opens the
 * login screen. The popup, the entered key and the progress dialog are fields shared by the click
 * handler and the task.
 */
package fr.talralor.hygienecontrole;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private Dialog popup;
	String key;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_main);
		
		// Built once and made non-cancelable so it cannot be dismissed while a key check is
		// running.
		progressDialog = new ProgressDialog(MainActivity.this);
		progressDialog.setMessage("Chargement..");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		
		// The handler belongs to the main thread, so the runnable runs there after 800 ms and may
		// start activities and show dialogs.
		Handler handler = new Handler();
		Runnable r = new Runnable() { 
		    public void run() {
		    	try {
		    		SharedPreferences pref = MainActivity.this.getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE); 
		    		// The "key" flag is only ever set to true by a successful activation check.
		    		if(pref.getBoolean("key", false) == true) {
		    			// A missing entry defaults to an empty string, so any one absent field
		    			// sends the user to the login screen instead.
		    			if(!(pref.getString("email", "").equals("")) && !(pref.getString("mdp", "").equals("")) && !(pref.getString("nom", "").equals("")) && !(pref.getString("userid", "").equals(""))) {
		    				Intent intent = new Intent(MainActivity.this, Activity_Accueil.class);
		        			startActivity(intent);
		        			// Disables the transition animation; finishing afterwards takes this
		        			// screen off the back stack.
		        			overridePendingTransition(0, 0);
		    				MainActivity.this.finish();
		    			} else {
		    				Intent intent = new Intent(MainActivity.this, Activity_Connection.class);
		        			startActivity(intent);
		        			overridePendingTransition(0, 0);
		    				MainActivity.this.finish();
		    			}
		    		} else {
		    	        popup = new Dialog(MainActivity.this, R.style.PauseDialog);
		    	        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    	        // The layout is reused for key entry, with its title and hint replaced
		    	        // below.
		    	        popup.setContentView(R.layout.popup_creerfournisseur);
		    	        popup.setCanceledOnTouchOutside(false);
		    	        // Together with the empty onBackPressed, this leaves no way out of the
		    	        // popup except a valid key.
		    	        popup.setCancelable(false);
		    	        
		    	        TextView txtTitre = (TextView)popup.findViewById(R.id.txtTitre);
		    	        txtTitre.setText("Entrez votre clé d'activation");
		    	        EditText editNom = (EditText)popup.findViewById(R.id.editNom);
		    	        editNom.setHint("Clé d'activation");
		    	        
		    	        popup.findViewById(R.id.btnAjouter).setOnClickListener(new View.OnClickListener() {
		    			
		    	        	@Override
		    				public void onClick(View v) {
		    					// Kept in a field so the task can read it; an empty key is
		    					// rejected before any network request.
		    					key = ((EditText)popup.findViewById(R.id.editNom)).getText().toString();
		    					if(key.length() == 0) {
		    						Toast.makeText(getApplicationContext(), "Veuillez entrer une clé d'activation", Toast.LENGTH_LONG).show();
		    					} else {
		    						if(isOnline() == true) {
		    							new verifierCleActivation().execute();
		    						} else {
		    							Toast.makeText(getApplicationContext(), "Veuillez vérifier votre connection internet", Toast.LENGTH_LONG).show();
		    						}
		    					}
		    				}
		    			});
		    	        
		    	        popup.show();
		    		}
		    	} catch(Exception e) {}
		    } 
		};
		handler.postDelayed(r, 800);
	}
	
	@Override
	public void onBackPressed() {}
	
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connecting network counts as online, so the request may still fail later.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	private class verifierCleActivation extends AsyncTask<String, String, String> {
		 
	      /**
	       * Stays 0 unless the reply has an integer "success". A value of 0 shows the not-found
	       * message, 1 activates, and any other value does nothing.
	       */
	      private int success = 0;
	 
	      protected void onPreExecute() {
	          super.onPreExecute();
	          System.out.println(key);
	          progressDialog.show();
	      }
	 
	      /**
	       * Runs off the main thread and posts the key as the "code" parameter.
	       */
	      protected String doInBackground(String... args) {
	          HashMap<String, String> params = new HashMap<String, String>();
	          params.put("code", key);
	          JSONParser jsonParser = new JSONParser();
	          String url_code = "http://hygiene-app.example/projects/HygieneControle/code.php";
	          JSONObject json = jsonParser.makeHttpRequest(url_code, "POST", params);
	 
	          try {
	              success = json.getInt("success");
	          } catch (JSONException e) {
	              e.printStackTrace();
	          }
	          return null;
	      }
	      protected void onPostExecute(String file_url) {
	    	  if (progressDialog.isShowing()) {
	        	progressDialog.dismiss();
	          }
	          System.out.println(""+success);
	          if(success == 0) {
	        	  Toast.makeText(getApplicationContext(), "Clé d'activation introuvable, bien tenté", Toast.LENGTH_LONG).show();
	          } else if (success == 1) {
	        	  SharedPreferences pref = MainActivity.this.getApplicationContext().getSharedPreferences("HygieneControle", MODE_PRIVATE);
	        	  SharedPreferences.Editor editor = pref.edit();
	        	  editor.putBoolean("key", true);
	        	  // commit writes synchronously, so the flag is saved before the screen changes.
	        	  editor.commit();
	        	  
	        	  popup.dismiss();
	        	  Intent intent = new Intent(MainActivity.this, Activity_Connection.class);
	        	  startActivity(intent);
	        	  overridePendingTransition(0, 0);
	        	  finish();
	          }
	      }
	  }
}

package fr.talralor.hygienecontrole;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
  Envoie une requête au webservice et renvoie sa réponse JSON
 */
public class JSONParser {

    // Renvoie null si le webservice ne répond pas, ou pas en JSON
    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {
        try {
            // Les paramètres sont encodés comme un formulaire
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (query.length() > 0) query.append("&");
                query.append(URLEncoder.encode(p.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }

            HttpURLConnection connection;
            if (method.equals("POST")) {
                // POST : les paramètres dans le corps de la requête
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = connection.getOutputStream();
                os.write(query.toString().getBytes("UTF-8"));
                os.close();
            } else {
                // GET : les paramètres dans l'url
                connection = (HttpURLConnection) new URL(url + "?" + query).openConnection();
            }

            // Lecture de la réponse
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder json = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line).append("\n");
            }
            reader.close();
            return new JSONObject(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

package fr.talralor.hygienecontrole.classes;

import android.graphics.Bitmap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
  Un relevé de l'historique, tel que le webservice le renvoie
 */
public class Releve {

    private int id;
    private int user;
    private String type;
    private Date date;
    private Date datereleve;
    private String serialize;
    private Bitmap image;

    // Les dates arrivent du webservice au format "yyyy-MM-dd HH:mm:ss"
    public Releve(int id, int user, String type, String date, String datereleve, String serialize) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.id = id;
        this.user = user;
        this.type = type;
        this.date = format.parse(date);
        this.datereleve = format.parse(datereleve);
        this.serialize = serialize;
    }

    public String getType() { return this.type; }
    public Date getDatereleve() { return this.datereleve; }
    public String getSerialize() { return this.serialize; }

    // Photo téléchargée par les adapters de traçabilité et de réception
    public Bitmap getImage() { return this.image; }
    public void setImage(Bitmap image) { this.image = image; }

}

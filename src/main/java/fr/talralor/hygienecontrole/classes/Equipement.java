/*
 * Holds one piece of equipment with a name, an integer type code, a whole-degree temperature and a
 * corrective-measure note. It also decides whether that temperature falls in the range allowed for
 * its type.
 */
package fr.talralor.hygienecontrole.classes;

public class Equipement {

    private String nom;
    private int type;
    private int temp;
    private String mesureCorrective = "";

    public Equipement(String nom, int type) {
        this.nom = nom;
        this.type = type;

        // Each known type starts at a temperature inside its own conforming range; for example,
        // type 2 gets 2, which lies within 0..4. Any other type leaves temp at 0.
        if (type == 1)
            this.temp = -21;
        else if (type == 2)
            this.temp = 2;
        else if (type == 3)
            this.temp = 10;
        else if (type == 4)
            this.temp = 1;
    }

    public Equipement(String nom, int type, int temp) {
        this.nom = nom;
        this.type = type;
        this.temp = temp;
    }

    /**
     * The bounds for each type are inclusive, and a type outside 1..4 yields false. For example,
     * type 3 conforms at 15 but not at 16.
     */
    public boolean isValidTemp() {
        boolean conform = false;

        if (this.type == 1)
            conform = (this.temp >= -25 && this.temp <= -18);
        else if (this.type == 2)
            conform = (this.temp >= 0 && this.temp <= 4);
        else if (this.type == 3)
            conform = (this.temp >= 6 && this.temp <= 15);
        else if (this.type == 4)
            conform = (this.temp >= 0 && this.temp <= 2);

        return conform;
    }

    public void addTemp() { this.temp++; }
    public void remTemp() { this.temp--; }

    public String getNom() { return this.nom; }
    public String getMesureCorrective() { return this.mesureCorrective; }
    public void setMesureCorrective(String str) { this.mesureCorrective = str; }
    public void setNom(String nom) { this.nom = nom; }

    public int getType() { return this.type; }
    public void setType(int type) { this.type = type; }

    public int getTemp() { return this.temp; }
    public void setTemp(int temp) { this.temp = temp; }

}

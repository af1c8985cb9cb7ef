package fr.talralor.hygienecontrole.classes;

import java.util.ArrayList;

/*
  Une zone de nettoyage et ses tâches
 */
public class GroupeElement {

    private String nom;
    private ArrayList<Element> elements = new ArrayList<>();

    public GroupeElement(String nom) {
        this.nom = nom;
    }

    public String getNom() { return this.nom; }
    public ArrayList<Element> getElements() { return this.elements; }

    // Nombre de tâches cochées dans la zone
    public int nbElementChecked() {
        int nb = 0;
        for (Element e : this.elements) {
            if (e.isChecked()) nb++;
        }
        return nb;
    }

}

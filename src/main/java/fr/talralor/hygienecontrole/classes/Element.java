/*
 * Holds a cleaning task's name and a checked flag that starts false and changes only through
 * toggleChecked.
 */
package fr.talralor.hygienecontrole.classes;

/*
  Une tâche de nettoyage, cochée ou non
 */
public class Element {

    private String nom;
    private boolean checked = false;

    public Element(String nom) {
        this.nom = nom;
    }

    public String getNom() { return this.nom; }
    public boolean isChecked() { return this.checked; }
    public void toggleChecked() { this.checked = !this.checked; }

}

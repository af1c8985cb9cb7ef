package fr.talralor.hygienecontrole;

public abstract class Global {

	// Version de l'application
	public static final String version = "1.0.1b";
	
}

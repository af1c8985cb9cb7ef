package fr.talralor.hygienecontrole;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public abstract class Global {

	// Version de l'application
	public static final String version = "1.0.1b";
	
	// Empreinte du mot de passe que l'appareil garde à sa place : "sel:PBKDF2", sel tiré au hasard s'il est null
	public static String empreinte(String mdp, String sel) {
		try {
			if (sel == null) {
				byte[] hasard = new byte[16];
				new SecureRandom().nextBytes(hasard);
				sel = Base64.encodeToString(hasard, Base64.NO_WRAP);
			}
			PBEKeySpec spec = new PBEKeySpec(mdp.toCharArray(), sel.getBytes("UTF-8"), 10000, 256);
			return sel + ":" + Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// Vrai si mdp est celui de l'empreinte gardée ; une version précédente gardait le mot de passe lui-même
	public static boolean verifier(String mdp, String garde) {
		int i = garde.indexOf(':');
		return i < 0 ? mdp.equals(garde) : empreinte(mdp, garde.substring(0, i)).equals(garde);
	}
}

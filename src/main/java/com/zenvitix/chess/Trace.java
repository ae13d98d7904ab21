/*
 * Keeps an in-memory list of messages, each tagged with a date and a colour label, and shows the
 * list newest first in a dialog. The constructor resets both static fields, so an instance must
 * exist before addTrace, which needs socle for the timestamp; clear replaces only the list.
 */
package com.zenvitix.chess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Vector;

public class Trace {
	static Socle socle;
	static Vector<Ligne> coups;

	public Trace() {
		socle = new Socle();
		coups = new Vector<Ligne>();
	}
	
	public static void clear() {
		coups = new Vector<Ligne>();
	}
	
	/**
	 * Throws if no Trace has been constructed yet, because socle and coups are still null then.
	 */
	public static void addTrace(int couleur, String message) {
		Ligne ligne = new Ligne();
		ligne.setDate(socle.today(1));
		ligne.setCouleur(couleur);
		ligne.setMessage(message);
		coups.addElement(ligne);
	}
	
	public void afficheTraces(Context contexte) {
		AlertDialog.Builder builder = new AlertDialog.Builder(contexte);
		builder.setTitle("Traces");
		String message = "";
		
		// Walks from the last entry to the first so that the most recent trace appears at the top.
		for (int i = (coups.size()-1) ; i >= 0 ; i--) {
			message = message + coups.get(i).getDate() + " : " + coups.get(i).getLibCouleur() + " - " + coups.get(i).getMessage() + "\n";
		}
		builder.setMessage(message);

		builder.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.show();
	}
		
	private static class Ligne {
		private String date;
		private int couleur;
		private String libCouleur;
		private String message;
		
		public void setDate(String date) {
			this.date = date;
		}
		
		
		public void setCouleur(int couleur) {
			// Values other than 0, Pion.NOIR and Pion.BLANC leave libCouleur unset, so such a line
			// shows "null" as its label.
			switch(couleur) {
			case 0 : 
				libCouleur = "Vide";
				break;
			case Pion.NOIR : 
				libCouleur = "Noir";
				break;
			case Pion.BLANC : 
				libCouleur = "Blanc";
				break;
			}
			this.couleur = couleur;
		}
		
		public void setMessage(String message) {
			this.message = message;
		}
		
		public String getDate() {
			return this.date;
		}
		public String getMessage() {
			return this.message;
		}
		
		public String getLibCouleur() {
			return this.libCouleur;
		}
	}
}

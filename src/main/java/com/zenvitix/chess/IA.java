/*
 * Static helpers that convert between board indices and algebraic square names and that derive a
 * move from two FEN positions. The constructor stores the activity and a Config in static fields.
 * analyseFEN needs that activity to show its toast, so an IA must be built first.
 */
package com.zenvitix.chess;

import android.util.Log;
import android.widget.Toast;

public class IA  {

	private static MainActivity main;
	private static Config conf;
	public static final String niveau0 = "5";
	public static final String niveau1 = "10";
	public static final String niveau2 = "15";
	public static final String niveau3 = "20";
	
	public IA(MainActivity mainActivity) {
		main = mainActivity;
		conf = new Config(main);
		conf.ReadProperties(main.getApplicationContext());
	}

	/**
	 * Row 0 is rank 8: "8" gives 0 and "1" gives 7; getLettreFromLigne is the inverse.
	 */
	public static int getLigneFromLettre(String ligStr) {
		return 8 - Integer.parseInt(ligStr); 
	}
	
	public static String getLettreFromLigne(int ligne) {
		return new Integer(8 - ligne).toString();
	}

	/**
	 * Unrecognized input returns 0, the same as "A".
	 */
	public static int getColonneFromLettre(String colStr) {
		int result = 0;
		switch(colStr) {
			case "A":
			case "a":
				result = 0;
				break;
			case "B":
			case "b":
				result = 1;
				break;
			case "C":
			case "c":
				result = 2;
				break;
			case "D":
			case "d":
				result = 3;
				break;
			case "E":
			case "e":
				result = 4;
				break;
			case "F":
			case "f":
				result = 5;
				break;
			case "G":
			case "g":
				result = 6;
				break;
			case "H":
			case "h":
				result = 7;
				break;
			default:;
		}
		return result;
		
	}
	
	/**
	 * Compare deux positions FEN et en déduit le coup joué, au format "A2:A4".
	 */
	public static String analyseFEN(String fen1, String fen2) {
		
		int fromX = 0;
		int toX = 0;
		int fromY = 0;
		int toY = 0;
		String retour;
		
		String[] rangees1;
		String[] rangees2;
		
		Log.i("fen1", fen1);
		Log.i("fen2", fen2);
		
		rangees1 = expandFEN(fen1);
	    rangees2 = expandFEN(fen2);

		// Both positions are expanded to one string per rank, with one character per square. A
		// square that changed to '1' is the origin, and a square that changed to anything else is
		// the destination. For e2 to e4, row 6 column 4 empties and row 4 column 4 fills, giving
		// "E2:E4". When more squares change, the last match in scan order wins.
		for(int i = 0; i < rangees1.length; i++) {
			for(int j = 0; j < rangees1[i].length(); j++) {
				if(rangees1[i].charAt(j) != rangees2[i].charAt(j)) {
					if(rangees2[i].charAt(j) == '1') {
						fromY = i;
						fromX = j;
					}
				}
				if(rangees1[i].charAt(j) != rangees2[i].charAt(j)) {
					if(rangees2[i].charAt(j) != '1') {
						toY = i;
						toX = j;
					}
				}
			}
		}
		// All four at zero means no differing square was found; a toast reports it, but "A8:A8" is
		// still returned.
		if(fromX == 0 & toX == 0 & fromY == 0 & toY == 0) {
			Toast.makeText(main.getApplicationContext(), "Mouvement IA non identifiable", Toast.LENGTH_LONG).show();
		}
		retour = getLettreFromColonne(fromX) + getLettreFromLigne(fromY) + ":" + getLettreFromColonne(toX) + getLettreFromLigne(toY);
		return retour;
	}
	
	

	private static String[] expandFEN(String fen) {
		// Développe chaque rangée du FEN : un chiffre n devient n cases vides notées '1'
		String rangees[] = fen.split(" ")[0].split("/");

		for (int i = 0; i < rangees.length; i++) {
			String s = "";
			for (int j = 0; j < rangees[i].length(); j++) {
				char ch = rangees[i].charAt(j);
				if (Character.isDigit(ch)) {
					int k = 0;
					int nb = Integer.parseInt("" + ch);

					while (k < nb) {
						k++;
						s = s + "1";
					}
				} else {
					s = s + ch;
				}

			}
			rangees[i] = s;
		}
		return rangees;
	}

	public static String getLibelleNiveauIA(String nv) {
		String libelle;
		
		// Any value other than the four constants gets the "personnalisé" label.
		switch(nv) {
			case niveau0:
				libelle="facile";
				break;
			case niveau1:
				libelle="moyen";
				break;
			case niveau2:
				libelle="difficile";
				break;
			case niveau3:
				libelle="expert";
				break;
			default : 
				libelle="personnalisé";
				break;
		}
		
		return libelle;
	}

	public static String getLettreFromColonne(int x) {
		String lettre;
		
		switch(x) {
			case 0:
				lettre="A";
				break;
			case 1:
				lettre="B";
				break;
			case 2:
				lettre="C";
				break;
			case 3:
				lettre="D";
				break;
			case 4:
				lettre="E";
				break;
			case 5:
				lettre="F";
				break;
			case 6:
				lettre="G";
				break;
			case 7:
				lettre="H";
				break;
			// Indices outside 0 to 7 give an empty string.
			default :
				lettre="";
				break;
		}
		
		return lettre;
	}
}

/*
 * Reads one finished game from JSON and views it from the given login: the player's color, the
 * opponent, and the winner's name. fromJson maps an array of such objects and attaches each id
 * from the "$oid" string of "_id".
 */
package com.zenvitix.chess;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Duel {
	
	private String joueur1, joueur2, date, adversaire, gagnant, id;
	private int couleurJoueur1, couleurJoueur2, winner, couleurJoueur;

	public Duel(JSONObject object, String loginField) {
       try {
          this.joueur1 = object.getString("joueur1");
          this.couleurJoueur1 = object.getInt("couleurJoueur1");
          this.joueur2 = object.getString("joueur2");
          this.couleurJoueur2 = object.getInt("couleurJoueur2");
          this.date = object.getString("dateMaj");
          // Any login other than joueur1, including one that matches neither player, is treated as
          // joueur2.
          if(loginField.equals(joueur1)) {
        	  this.couleurJoueur = couleurJoueur1;
        	  this.adversaire = joueur2;
          } else {
        	  this.couleurJoueur = couleurJoueur2;
        	  this.adversaire = joueur1;
          }
          this.winner = object.getInt("winner");

          // winner is compared with the player's color: with loginField equal to joueur2,
          // couleurJoueur2 1 and winner 1, gagnant is the login; any other winner value names the
          // opponent.
          if(winner == couleurJoueur) {
    		  this.gagnant = loginField;
    	  } else {
    		  this.gagnant = adversaire;
    	  }
       } catch (JSONException e) {
          // A missing key stops parsing at that field, leaving the later fields null or 0.
          e.printStackTrace();
       }
    }

	public String getGagnant() {
		return gagnant;
	}
	
	public String getAdversaire() {
		return adversaire;
	}
	
	public String getDate() {
		return date;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public static ArrayList<Duel> fromJson (JSONArray jsonObjects, String loginField) {
		ArrayList<Duel> duels = new ArrayList<Duel>();
		for(int i = 0; i < jsonObjects.length(); ++i) {
			try {
				Duel newDuel = new Duel(jsonObjects.getJSONObject(i), loginField);
				newDuel.setId(jsonObjects.getJSONObject(i).getJSONObject("_id").getString("$oid"));
				duels.add(newDuel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return duels;
	}
}

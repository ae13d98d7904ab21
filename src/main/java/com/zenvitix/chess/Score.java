/*
 * Keeps a player's score in the app preferences under the key given at construction. Every read
 * goes back to the preferences, and every change is written and committed at once. Scoring
 * parameters live in a static map that setParams fills from a JSON array and the static getters
 * read, each with a built-in default.
 */
package com.zenvitix.chess;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Score {

	private String variable;
	private int score;

	private Config conf;
	
	/**
	 * Each new Score replaces this with an empty map. The static getters need a Score built first,
	 * and they see server values only from setParams calls made after the latest construction.
	 */
	private static HashMap< String, String> mapParams ; 
			
	public Score(Config configuration,String nomvar){
		variable = nomvar;
		conf = configuration;
		score = Integer.parseInt(configuration.getParamPreferences(nomvar));
		mapParams = new HashMap<String,String>();
	}

	/**
	 * Parses the stored preference on every call; a non-numeric value makes Integer.parseInt
	 * throw.
	 */
	public int get(){
		return Integer.parseInt(conf.getParamPreferences(variable));
	}
	
	/**
	 * Same pattern in every getter below: the server value when present, else the hard-coded
	 * default, here 5.
	 */
	public static int getMiseUnitaire(){
		String s = mapParams.get("score_miseUnitaire");
		if (s==null){
			s="5";
		}
		return Integer.parseInt(s);
	}
	
	public static int getPenaliteAnnulerDeplacement(){
		String s = mapParams.get("score_annulerDeplacement");
		if (s==null){
			s="20";
		}
		return Integer.parseInt(s);
	}

	public static int getPenaliteDepassementDuree(){
		String s = mapParams.get("score_penaliteDepassementDuree");
		if (s==null){
			s="5";
		}
		return Integer.parseInt(s);
	}

	public static int getBonusBestMove(){
		String s = mapParams.get("score_bonusBestMove");
		if (s==null){
			s="5";
		}
		
		return Integer.parseInt(s);
	}

	public static int getGainUnitaireMatParNiveauIA(){
		String s = mapParams.get("score_gainUnitaireMatParNiveauIA");
		if (s==null){
			s="20";
		}
		return Integer.parseInt(s);
	}
	
	public static int getGainMatOnline(){
		String s = mapParams.get("score_gainMatOnline");
		if (s==null){
			s="200";
		}
		return Integer.parseInt(s);
	}

	public static int getGainUnitairePatParNiveauIA(){
		String s = mapParams.get("score_gainUnitairePatParNiveauIA");
		if (s==null){
			s="10";
		}
		return Integer.parseInt(s);
	}

	public static int getBonusPubChallenges(){
		String s = mapParams.get("score_bonusPubChallenges");
		if (s==null){
			s="10";
		}
		
		return Integer.parseInt(s);
	}

	public static int getBonusPubCadeau(){
		String s = mapParams.get("score_bonusPubCadeau");
		if (s==null){
			s="20";
		}
		
		return Integer.parseInt(s);
	}

	public static int getPenaliteAskBestMove(){
		String s = mapParams.get("score_penaliteAskBestMove");
		if (s==null){
			s="100";
		}
		
		return Integer.parseInt(s);
	}

	public static int getPenaliteAskIndiceChallenge(){
		String s = mapParams.get("score_penaliteAskIndiceChallenge");
		if (s==null){
			s="10";
		}
		
		return Integer.parseInt(s);
	}
	
	public static int getMiseOnline(){
		String s = mapParams.get("score_miseOnline");
		if (s==null){
			s="20";
		}
		
		return Integer.parseInt(s);
	}

	/**
	 * Each element must be an object with string fields "param" and "value". A JSONException stops
	 * the loop and is logged, and entries already stored stay.
	 */
	public void setParams(JSONArray json) {
        try {
        	
        	if (json.length()>0)
            {
            	for (int i=0;i<json.length();i++){
            		JSONObject json_data = json.getJSONObject(i);
            		String p = json_data.getString("param");
            		String v= json_data.getString("value");
            		mapParams.put(p, v);
            	}
            }
        	
		} catch (JSONException e) {
			Log.e("setParams",e.getMessage());
		}
		
	}
	
	
	public void add(int nb){
		
		updateScore(get()+nb);
		
	}
	
	/**
	 * Clamps at zero: a score of 15 minus 20 is saved as 0.
	 */
	public void soustract(int nb){
		int new_score = get()-nb;
		if (new_score<0){
			new_score = 0;
		}
		updateScore(new_score);
		
	}
	
	/**
	 * Opens the editor, writes and commits in that order, so the value is persisted before
	 * returning.
	 */
	public void updateScore(int nb){
		conf.openEditor();
		conf.savePreferences(variable, ""+nb);
		conf.commit();
		score = nb;
	}
	
	public void reset(){
		updateScore(0);
	}

}

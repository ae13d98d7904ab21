/*
 * Holds one game record parsed from JSON: date, clocks, winner, status, position, captured pieces,
 * marked cells, player and game id. Only dateMaj is required, and the other fields fall back to
 * defaults when absent. fromJson builds a list of these from an array and takes each record's id
 * from a nested "_id" object.
 */
package com.zenvitix.chess;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreDetailNiveauUser {

	/**
	 * Not set by the constructor; fromJson fills it through setId.
	 */
	private String id;
	private String dateMaj;
	private String timerBlanc;
	private String timerNoir;
	private String winner;
	private String status;
	private String fen;
	private String listeCasesReperes;
	private String listePrisesBlancs;
	private String listePrisesNoirs;
	private String joueur;
	private String idPartie;
	
	/**
	 * dateMaj is read first and outside any inner try, so if it is missing, the outer catch ends
	 * the constructor with every field still null.
	 */
	public ScoreDetailNiveauUser(JSONObject object){

		try {
			dateMaj = object.getString("dateMaj");
			try{
				timerNoir = object.getString("timerNoir");
			}
			catch(JSONException ex){
				timerNoir = "00:00";
			}
			try{
				timerBlanc = object.getString("timerBlanc");
			}
			catch(JSONException ex){
				timerBlanc = "00:00";
			}
			try{
				winner = object.getString("winner");
			}
			catch(JSONException ex){
				winner = "0";
			}
			try{
				status = object.getString("status");
			}
			catch(JSONException ex){
				status = "";
			}
			try{
				fen = object.getString("fen");
			}
			catch(JSONException ex){
				fen = "";
			}
			try{
				listePrisesBlancs = object.getString("listePrisesBlancs");
			}
			catch(JSONException ex){
				listePrisesBlancs = "";
			}
			try{
				listePrisesNoirs = object.getString("listePrisesNoirs");
			}
			catch(JSONException ex){
				listePrisesNoirs = "";
			}
			try{
				listeCasesReperes = object.getString("listeCasesReperes");
			}
			catch(JSONException ex){
				listeCasesReperes = "";
			}
			try{
				// The player name is read from the "joueur1" key.
				joueur = object.getString("joueur1");
			}
			catch(JSONException ex){
				joueur = "";
			}

			try{
				timerBlanc = object.getString("timerBlanc");
			}
			catch(JSONException ex){
				timerBlanc = "";
			}

			try{
				timerNoir = object.getString("timerNoir");
			}
			catch(JSONException ex){
				timerNoir = "";
			}

			try{
				idPartie = object.getString("idPartie");
			}
			catch(JSONException ex){
				idPartie = "";
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getWinner(){
		return winner;
	}
	
	public String getStatus(){
		return status;
	}

	public String getId(){
		return id;
	}

	public String getDateMaj(){
		return dateMaj;
	}

	public String getTimerBlanc(){
		return timerBlanc;
	}

	public String getTimerNoir(){
		return timerNoir;
	}

	public String getFen(){
		return fen;
	}

	public String getListeCasesReperes(){
		return listeCasesReperes;
	}

	public String getListePrisesBlancs(){
		return listePrisesBlancs;
	}

	public String getListePrisesNoirs(){
		return listePrisesNoirs;
	}

	public String getJoueur(){
		return joueur;
	}

	public String getIdPartie(){
		return idPartie;
	}
	
	public void setId(String id){
		this.id = id;
	}

	/**
	 * An element that is not an object, or whose "_id" object lacks "$oid", raises JSONException.
	 * That element is logged and left out, so the list can be shorter than the array; an empty
	 * array gives an empty list.
	 */
	public static ArrayList<ScoreDetailNiveauUser> fromJson(JSONArray jsonObjects) {
        ArrayList<ScoreDetailNiveauUser> users = new ArrayList<ScoreDetailNiveauUser>();
        for (int i=0;i<jsonObjects.length();i++){
            try {
            	ScoreDetailNiveauUser user = new ScoreDetailNiveauUser(jsonObjects.getJSONObject(i));
                user.setId(jsonObjects.getJSONObject(i).getJSONObject("_id").getString("$oid"));
            	users.add(user);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return users;
    }

}

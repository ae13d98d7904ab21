/*
 * Turns a JSON array of per-user result records into ScoreDetailUser objects, each holding a
 * login, a nivIA string and counts of successful, failed and aborted games. fromJson builds each
 * object from one array element and then sets its id from the element's nested "_id" object. An
 * element that throws a JSONException at either step is logged and left out of the result.
 */
package com.zenvitix.chess;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreDetailUser {
	private  String login;
	private  String id;
	private  String nivIA;
	private  int nbSuccess;
	private  int nbFailed;
	private  int nbAborted;
	
	/**
	 * If "login" is missing, the outer catch only prints the trace, so login and nivIA stay null
	 * and the counts stay 0.
	 */
	public ScoreDetailUser(JSONObject jsonObj) {
		try {
			this.login = jsonObj.getString("login");
			// Each optional key falls back on its own, so a record holding only a login still
			// gives nivIA "0" and all counts 0.
			try{this.nivIA = jsonObj.getString("nivIA");}catch (JSONException e) {this.nivIA = "0";}
			try{this.nbSuccess = jsonObj.getInt("nbSuccess");}catch (JSONException e) {this.nbSuccess = 0;}
			try{this.nbAborted = jsonObj.getInt("nbAborted");}catch (JSONException e) {	this.nbAborted = 0;}
			try{this.nbFailed = jsonObj.getInt("nbFailed");}catch (JSONException e) {	this.nbFailed = 0;}			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	public int getNbSuccess() {
		return nbSuccess;
	}
	public int getNbFailed() {
		return nbFailed;
	}
	public int getNbAborted() {
		return nbAborted;
	}
	public String getLogin() {return login;}
	public String getNivIA() {return nivIA;}
	public String getId() {return id;}
	
	public void setId(String id) {this.id = id;}
	public static ArrayList<ScoreDetailUser> fromJson(JSONArray jsonObjects) {
	    ArrayList<ScoreDetailUser> users = new ArrayList<ScoreDetailUser>();
	    for (int i = 0; i < jsonObjects.length(); i++) {
	      try {
	    	ScoreDetailUser clUser = new ScoreDetailUser(jsonObjects.getJSONObject(i));
	    	// The id comes from "_id"."$oid"; when that is absent the user is not added, so the
	    	// list can be shorter than the input array.
	    	clUser.setId(jsonObjects.getJSONObject(i).getJSONObject("_id").getString("$oid"));
	        users.add(clUser);
	      } catch (JSONException e) {
	        e.printStackTrace();
	      }
	    }
	    return users;
	}

}

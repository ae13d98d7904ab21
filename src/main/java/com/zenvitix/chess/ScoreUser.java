/*
 * Turns a JSON array of score records into ScoreUser objects and marks the record whose login
 * equals the given login through flagUser. fromJson builds each object, then sets its id from the
 * element's "_id"."$oid" field, and leaves out any element that throws a JSONException. getLevel
 * turns the stored level into a displayed value.
 */
package com.zenvitix.chess;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreUser {
	private  String login;
	private  boolean flagUser = false;
	private  String id;
	private  String score;
	private  String level;
	
	public ScoreUser(JSONObject jsonObj,String login) {
		try {
			this.login = jsonObj.getString("login");
			// The login argument must be non-null: a NullPointerException here is not a
			// JSONException, so it is not caught.
			if (login.equals(this.login))	this.flagUser = true;
			else 							this.flagUser = false;
			try{this.score = jsonObj.getString("score");}catch (JSONException e) {this.score = "0";}
			try{this.level = jsonObj.getString("level");}catch (JSONException e) {this.level = "0";}
		} catch (JSONException e) {	e.printStackTrace();}		
	}	
	
	/**
	 * The stored level must parse as an integer; the displayed value is one less, so "3" gives
	 * "2", while "0" or a negative value gives "-".
	 */
	public String getLevel() {
		String level = "-";
		int leveln = Integer.parseInt(this.level);
		if(leveln > 0)	level = String.valueOf(leveln - 1);
			
		return level;
	}
	public String getLogin() {return login;}
	public String getScore() {return score;}
	public String getId() {return id;}
	public boolean getFlagUser() {return flagUser;}
	
	public void setId(String id) {this.id = id;}
	public static ArrayList<ScoreUser> fromJson(JSONArray jsonObjects,String login) {
	    ArrayList<ScoreUser> users = new ArrayList<ScoreUser>();
	    for (int i = 0; i < jsonObjects.length(); i++) {
	      try {
	    	ScoreUser clUser = new ScoreUser(jsonObjects.getJSONObject(i),login);
	    	clUser.setId(jsonObjects.getJSONObject(i).getJSONObject("_id").getString("$oid"));
	        users.add(clUser);
	      } catch (JSONException e) {
	        e.printStackTrace();
	      }
	    }
	    return users;
	}

}

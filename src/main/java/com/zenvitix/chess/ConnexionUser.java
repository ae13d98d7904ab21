/*
 * Builds a user entry from one JSON object of a user list, filling defaults for missing optional
 * fields and flagging the entry whose login matches the given one. fromJson turns a whole array
 * into such entries, taking each id from the "$oid" string of the nested "_id" object.
 */
package com.zenvitix.chess;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnexionUser {
	
	private String login, status, token, level, id;
	private boolean flagUser=false;

	public ConnexionUser(JSONObject object, String userField) {
       // Only login is required; if it is missing the exception is printed, every String field
       // stays null and flagUser stays false.
       try {
          this.login = object.getString("login");
          if(userField.equals(login)) {
        	  this.flagUser = true;
          }
          try {
        	  this.status = object.getString("status");
          } catch (JSONException e) {
        	  this.status = "Absent";
          }
          try {
        	  this.token = object.getString("token");
          } catch (JSONException e) {
        	  this.token = "(vide)";
          }
          try {
        	  this.level = object.getString("level");
          } catch (JSONException e){
        	  this.level = "0";
          }
       } catch (JSONException e) {
          e.printStackTrace();
       }
    }
	
	public String getStatus() {
		return status;
	}
	
	public String getLevel() {
		// level must hold an integer string; positive values drop by one, e.g. "4" gives "3",
		// while 0 and negatives are returned unchanged.
		int lv = Integer.parseInt(level);
		lv = lv > 0 ? (lv - 1) : lv;
		return String.valueOf(lv);
	}
	
	public String getLogin() {
		return login;
	}
	
	public String getId() {
		return id;
	}
	
	public String getToken() {
		return token;
	};
	
	public boolean getFlagUser() {
		return flagUser;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public static ArrayList<ConnexionUser> fromJson (JSONArray jsonObjects, String loginField) {
		ArrayList<ConnexionUser> users = new ArrayList<ConnexionUser>();
		for(int i = 0; i < jsonObjects.length(); ++i) {
			try {
				ConnexionUser newUser = new ConnexionUser(jsonObjects.getJSONObject(i), loginField);
				// An entry without a readable _id.$oid is skipped, but one whose constructor hit
				// an error is still added.
				newUser.setId(jsonObjects.getJSONObject(i).getJSONObject("_id").getString("$oid"));
				users.add(newUser);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return users;
	}
}

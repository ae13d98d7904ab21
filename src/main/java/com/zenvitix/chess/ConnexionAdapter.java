/*
 * Fills each row of a user list from a ConnexionUser, reusing a recycled row view when the list
 * passes one. Each row shows login, status and level. Its background color marks the current user
 * first, and otherwise shows whether the player is free, busy or absent.
 */
package com.zenvitix.chess;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ConnexionAdapter extends ArrayAdapter<ConnexionUser> {
    public ConnexionAdapter(Context context, ArrayList<ConnexionUser> users) {
       super(context, 0, users);
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data user at this position
    	ConnexionUser user = getItem(position);    
       // Check if an existing view is being reused, otherwise inflate the view
       if (convertView == null) {
          // Inflated only when no recycled view is given; attachToRoot is false because the list
          // adds the row itself.
          convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_items_user, parent, false);
       }
       TextView login = (TextView) convertView.findViewById(R.id.user);
       TextView status = (TextView) convertView.findViewById(R.id.status);
       TextView level = (TextView) convertView.findViewById(R.id.level);
       
       // Populate the data into the template view using the data object
       if(user.getFlagUser()) {
    	   login.setText(user.getLogin() + " (vous)");
       } else {
    	   login.setText(user.getLogin());
       }
       status.setText(user.getStatus());
       // getLevel shows the stored level minus one for positive values, e.g. "3" is shown as 2.
       level.setText(user.getLevel());
       
       // The current-user gray takes precedence over any status color; a status outside the three
       // known strings sets no background here.
       if(user.getFlagUser()) {
    	   login.setBackgroundColor(Color.LTGRAY);
    	   status.setBackgroundColor(Color.LTGRAY);
    	   level.setBackgroundColor(Color.LTGRAY);
       } else if ("Libre".equals(user.getStatus())) {
    	   login.setBackgroundColor(Color.parseColor("#8CD284"));
    	   status.setBackgroundColor(Color.parseColor("#8CD284"));
    	   level.setBackgroundColor(Color.parseColor("#8CD284"));
       } else if ("Occupé".equals(user.getStatus())) {
    	   login.setBackgroundColor(Color.parseColor("#FF948D"));
    	   status.setBackgroundColor(Color.parseColor("#FF948D"));
    	   level.setBackgroundColor(Color.parseColor("#FF948D"));
       } else if ("Absent".equals(user.getStatus())) {
    	   login.setBackgroundColor(Color.WHITE);
    	   status.setBackgroundColor(Color.WHITE);
    	   level.setBackgroundColor(Color.WHITE);
       }
       
       // Return the completed view to render on screen
       return convertView;
   }
}

package com.zenvitix.chess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Resource id 0 is enough because getView inflates its own row layout.
 */
public class DuelAdapter extends ArrayAdapter<Duel> {
    public DuelAdapter(Context context, ArrayList<Duel> duels) {
       super(context, 0, duels);
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
    	Duel duel = getItem(position);    
       // Check if an existing view is being reused, otherwise inflate the view
       if (convertView == null) {
          // Recycled rows are fully overwritten, since all three fields are set on every call.
          convertView = LayoutInflater.from(getContext()).inflate(R.layout.liste_item_duel, parent, false);
       }
       TextView date = (TextView) convertView.findViewById(R.id.date);
       TextView adversaire = (TextView) convertView.findViewById(R.id.adversaire);
       TextView winner = (TextView) convertView.findViewById(R.id.winner);
       
       // Populate the data into the template view using the data object
       date.setText(duel.getDate().substring(0, 10));
       adversaire.setText(duel.getAdversaire());
       winner.setText(duel.getGagnant());
       
       // Return the completed view to render on screen
       return convertView;
   }
}

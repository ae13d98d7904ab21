/*
 * Builds the leaderboard rows: each ScoreUser shows login, score and level, and the current
 * player's row is shaded light grey.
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

public class ScoreAdapter extends ArrayAdapter<ScoreUser>{

	public ScoreAdapter(Context context, ArrayList<ScoreUser> users) {
		super(context, 0, users);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ScoreUser user = getItem(position);
		
		// Toujours une nouvelle vue : le fond gris ne doit pas etre recycle
		View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_score, parent, false);

		TextView tvUser = (TextView) view.findViewById(R.id.user);
		TextView tvScore = (TextView) view.findViewById(R.id.score);
		TextView tvLevel = (TextView) view.findViewById(R.id.level);

		tvUser.setText(user.getLogin());
		tvScore.setText(user.getScore());
		tvLevel.setText(user.getLevel());

		// Only the flagged row gets the grey background; since views are never reused, every other
		// row keeps the layout's own background.
		if (user.getFlagUser()){
			tvUser.setBackgroundColor(Color.LTGRAY);
			tvScore.setBackgroundColor(Color.LTGRAY);
			tvLevel.setBackgroundColor(Color.LTGRAY);
		}
		
		return view;
	}

}

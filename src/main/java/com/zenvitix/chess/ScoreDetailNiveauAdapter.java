/*
 * Lists the games of one level, each row with the date and both clocks, colouring the date by
 * outcome.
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

public class ScoreDetailNiveauAdapter extends ArrayAdapter<ScoreDetailNiveauUser>{

	public ScoreDetailNiveauAdapter(Context context, ArrayList<ScoreDetailNiveauUser> users) {
		super(context, 0, users);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ScoreDetailNiveauUser user = getItem(position);
		View view = convertView;
		
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_detail_niveau_score, parent, false);
		}

		TextView tvDate = (TextView) view.findViewById(R.id.datemaj);
		TextView tvWBTime = (TextView) view.findViewById(R.id.timerBlanc);
		TextView tvBNTime = (TextView) view.findViewById(R.id.timerNoir);

		tvDate.setText(user.getDateMaj());
		tvWBTime.setText(user.getTimerBlanc());
		tvBNTime.setText(user.getTimerNoir());

		// Every branch sets a colour, so a recycled row never keeps the previous game's colour. A
		// finished game with winner "2" is green, one with winner "1" is red, and anything else,
		// including unfinished games, is grey.
		if ("2".equals(user.getWinner()) && "finished".equals(user.getStatus())){
			tvDate.setTextColor(Color.rgb(0,128,106));
		}
		else if ("1".equals(user.getWinner()) && "finished".equals(user.getStatus())){
			tvDate.setTextColor(Color.RED);
		}
		else{
			tvDate.setTextColor(Color.rgb(131, 131, 131));
		}
		
		return view;
	}


}

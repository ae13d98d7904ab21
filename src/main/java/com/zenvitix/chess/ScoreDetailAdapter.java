/*
 * Shows one row per ScoreDetailUser with the AI level and the counts of successful, failed and
 * aborted games, reusing recycled row views when given.
 */
package com.zenvitix.chess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ScoreDetailAdapter extends ArrayAdapter<ScoreDetailUser>{

	public ScoreDetailAdapter(Context context, ArrayList<ScoreDetailUser> users) {
		super(context, 0, users);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ScoreDetailUser user = getItem(position);
		View view = convertView;
		
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_detail_score, parent, false);
		}

		TextView tvNivIA = (TextView) view.findViewById(R.id.nivia);
		TextView tvSuccess = (TextView) view.findViewById(R.id.success);
		TextView tvFailed = (TextView) view.findViewById(R.id.failed);
		TextView tvAborted = (TextView) view.findViewById(R.id.aborted);

		tvNivIA.setText(user.getNivIA());
		// Each count is concatenated into a string, so the TextView displays the number itself.
		tvSuccess.setText(""+user.getNbSuccess());
		tvFailed.setText(""+user.getNbFailed());
		tvAborted.setText(""+user.getNbAborted());

		return view;
	}

}

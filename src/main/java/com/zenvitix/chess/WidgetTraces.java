/*
 * Home-screen widget that shows today's activity counts read from MongoDB. onUpdate first checks
 * network access, then rebuilds each widget instance with updateAppWidget. That method runs
 * several queries on the Chess_login and Chess_parties collections, formats the totals as HTML in
 * the widget layout and attaches a click that broadcasts ACTION_REFRESH. onReceive catches that
 * broadcast and reruns onUpdate for every instance of this provider, so tapping any widget
 * refreshes them all.
 */
package com.zenvitix.chess;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.RemoteViews;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.QueryBuilder;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetTraces extends AppWidgetProvider {

	/**
	 * Result of the last connectivity check; with no connection the widgets keep their previous
	 * content.
	 */
	private boolean flagConnexion;

	/**
	 * Custom action sent by a widget click back to this provider and handled in onReceive.
	 */
	public static final String ACTION_REFRESH = "com.zenvitix.chess.REFRESH";  // ACTION d'un intent particulier pour le traitement du bouton

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
  		flagConnexion = Socle.isConnected(context);  // Test connexion internet

        // There may be multiple widgets active, so update all of them
		if(flagConnexion)
        	for (int appWidgetId : appWidgetIds)
        		updateAppWidget(context, appWidgetManager, appWidgetId);
	}

	@SuppressWarnings("deprecation")
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		// Extraction du nombre de connexions du jour

		Socle soc = new Socle();
		if(android.os.Build.VERSION.SDK_INT > 9)
			soc.strictMode();
 		String datemin, datemax;
		// Today's bounds come from today(2); greaterThan is strict and lessThanEquals inclusive,
		// so a value equal to datemin is excluded and one equal to datemax is counted.
		datemin = soc.today(2) + " 00:00:00";
 		datemax = soc.today(2) + " 23:59:59";
		soc.initDBChess(context);
		DB db = soc.getDbMongo();
		DBCollection table = db.getCollection("Chess_login");
		// Finds today's logins by date_maj. After the newest-first sort, only the first record's
		// login is kept, but the loop still walks the whole cursor.
		DBCursor cursor = table.find(new QueryBuilder().and("date_maj").greaterThan(datemin).and("date_maj").lessThanEquals(datemax).get());
		String login = "";
		boolean bingo = false;
		if(cursor != null){
			cursor = cursor.sort(new BasicDBObject("date_maj", -1));
 	        while(cursor.hasNext()){
 	        	try{
 					JSONObject result =new JSONObject(cursor.next().toString());	
 					if(!bingo)
 					{
 						login = result.getString("login");  // last maj on date
 						bingo = true;
 					}
 	        	}
 	        	catch (JSONException j){j.printStackTrace();}
 	        }
		}		
		int total=0;
		if(cursor != null)
			try {
				// count() asks the server for the number of matching documents, so it still works
				// on the cursor iterated above; any failure shows 0.
				total = cursor.count();
			} catch (Exception e) {
				total = 0;
			}
		
		// With no login today, the text reads for example "Users : 0 ()".
		String widgetText = "<font color='rgb(123, 104, 238)'>ChessExpress</font><br>" + "Users : <b><font color='black'>" + total + " ("+login+ ")</font></b><br>";
		
		// Counts logins whose status is "Libre", with no date filter.
		cursor = table.find(new QueryBuilder().and("status").is("Libre").get());
		total=0;
		if(cursor != null)
			try {
				total = cursor.count();
			} catch (Exception e) {
				total = 0;
			}
		widgetText += "Online : <b><font color='black'>" + total + "</font></b><br>";
		
		// New accounts use the same day window, but on date_creation instead of date_maj.
		cursor = table.find(new QueryBuilder().and("date_creation").greaterThan(datemin).and("date_creation").lessThanEquals(datemax).get());
		total=0;
 	    if(cursor != null)
 	       	try {
 	       		total = cursor.count();
 	       	} catch (Exception e) {
 				total = 0;
 			}
		widgetText += "New login : <b><font color='black'>" + total + "</font></b><br>";
		
		// Sums connexions_delta over today's records; a record without that field, or one
		// unreadable as JSON, is skipped. For example, deltas 2, 0 and 5 give 7.
		cursor = table.find(new QueryBuilder().and("date_maj").greaterThan(datemin).and("date_maj").lessThanEquals(datemax).get());
 		int totalConnexions=0;
 	    if(cursor != null)
 	       	try{
 	        	while(cursor.hasNext()){
 	        		try{
 						JSONObject result =new JSONObject(cursor.next().toString());
 	            		totalConnexions += result.getInt("connexions_delta");
 	        		}
 	        		catch (JSONException j){j.printStackTrace();}
 	        	}
 	       	}
 	        catch (Exception e) {}
		
        widgetText += "Connexions : <b><font color='black'>" + totalConnexions + "</font></b><br>";
 	        
		table = db.getCollection("Chess_parties");

		// Counts finished games of mode Jeu.MODE_JEU_AUTO updated today for the IA line.
		cursor = table.find(new QueryBuilder().and("dateMaj").greaterThan(datemin).and("dateMaj").lessThanEquals(datemax).and("status").is("finished").and("mode").is(Jeu.MODE_JEU_AUTO).get());
		total=0;
 	    if(cursor != null) 
 	       	try {
 	       		total = cursor.count();
 	       	} catch (Exception e) {
 				total = 0;
 			}
 	    
        widgetText += "IA : <b><font color='black'>" + total + "</font></b>";
        
        // fromHtml turns the markup into styled text before it goes into the RemoteViews.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_traces_layout);
        views.setTextViewText(R.id.messageTraces, Html.fromHtml(widgetText));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
        
        // Register an onClickListener on the button
        Intent intent = new Intent(context, WidgetTraces.class);
        // onReceive acts only if extras are non-null; the id itself is not read there.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setAction(ACTION_REFRESH);
            	
 		// Request code 0 with FLAG_UPDATE_CURRENT gives every widget instance the same
 		// PendingIntent, holding the latest id in its extras. That is enough because a click
 		// refreshes all instances.
 		PendingIntent pendingIntent;
		// From API 31 a PendingIntent has to state its mutability, so FLAG_MUTABLE is added there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)  // API 31+
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
		else
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
 		
        // The widget is pushed a second time so that it includes the click handler.
        views.setOnClickPendingIntent(R.id.widgetTraces, pendingIntent);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
 	}

	 // clic sur bouton

	 @Override
	 public void onReceive(Context context, Intent intent)
	 {
	    // The base class still dispatches the standard widget broadcasts, such as the system
	    // update that calls onUpdate.
	    super.onReceive(context, intent);

	    // check if the correct action has been received
	    if(ACTION_REFRESH.equals(intent.getAction()))
	    {
	        Bundle extras = intent.getExtras();
	        if(extras != null)
	        {
	            AppWidgetManager manager = AppWidgetManager.getInstance(context);
	            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WidgetTraces.class.getName());
	            int[] appWidgetIds = manager.getAppWidgetIds(thisAppWidget);
	            // Refreshes every instance of this provider, not only the one that was clicked.
	            onUpdate(context, manager, appWidgetIds);
	        }
	    }
	 }
}

/*
 * Static helpers shared across the app. initDBChess opens a MongoDB connection and stores the
 * client and database in static fields, so getDbMongo returns null until initDBChess has
 * succeeded. The class also formats the current date and time, checks network state and tests for
 * all-digit strings. It replaces accented or special characters one for one and relaxes the
 * StrictMode thread policy through reflection.
 */
package com.zenvitix.chess;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Calendar;

public class Socle {
	private static MongoClient mongo;
	private static DB dbMongo;

	public static DB getDbMongo() {return dbMongo;}
	
	/**
	 * Builds the current local time from zero-padded parts: type 1 gives "yyyy-MM-dd HH:mm:ss",
	 * type 2 the date and type 3 the time, so 9 h 5 min 7 s gives "09:05:07"; any other type
	 * returns "".
	 */
	public String today(int type) {		
		Calendar cal = Calendar.getInstance();
		int annee 	= cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to get the calendar month.
		int mois 	= cal.get(Calendar.MONTH) + 1;
		int jour 	= cal.get(Calendar.DAY_OF_MONTH);
		int heure 	= cal.get(Calendar.HOUR_OF_DAY);
		int min 	= cal.get(Calendar.MINUTE);
		int sec 	= cal.get(Calendar.SECOND);  
		String ins = "";
		String m = "";
		String j = "";
		String h = "";
		String mi = "";
		String s = "";
		if(mois < 10) 	m = "0";
		if(jour < 10) 	j = "0";
		if(heure < 10) 	h = "0";
		if(min < 10) 	mi = "0";
		if(sec < 10) 	s = "0";
		switch (type) {
		case 1:
			ins = annee + "-" + m + mois + "-" + j + jour + " " + h + heure + ":" + mi + min + ":" + s + sec;
			break;
		case 2:
			ins = annee + "-" + m + mois + "-" + j + jour;
			break;
		case 3:
			ins = h + heure + ":" + mi + min + ":" + s + sec;
			break;
		}
		return ins;
	}
	
	public static boolean isConnected(Context context) {

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null) {
			Log.i("réseau", netInfo.getTypeName());
			// Returns true only in the CONNECTED state; a network that is still connecting, or no
			// active network, returns false.
			if (netInfo.getState().compareTo(NetworkInfo.State.CONNECTED)==0) {
				return true;
			}
		}
		return false;
	}


	//Test CHAINE contient que des chiffres
	public static boolean isNumeric(String str) {
		// An empty string returns true because the loop never runs.
		char[] t = str.toCharArray();
		for(char c : t) {
			if(!Character.isDigit(c)) return false;
		}
		return true;
	}
	//Ouvre la connexion
	public static void initDBChess(Context context) {
		// connect to mongo
		try{

			// The URI is read from the "apk.mongodb.uri2" property and rewritten before the client
			// connects. Only MongoException is caught, so other failures reach the caller and
			// leave dbMongo unchanged.
			Config       cfg  = new Config(context);
			cfg.ReadProperties(context.getApplicationContext());
			String       uri  = cfg.getParam("apk.mongodb.uri2");
			uri = uri.replace("str1","<MONGODB_PASSWORD>");
			mongo = new MongoClient(new MongoClientURI(uri));
			dbMongo = mongo.getDB("jdoe_chess");


		} catch (MongoException e) {
			e.printStackTrace();
		}
	}

	public static String replaceAccent(String chaine) {
		String chaineSansAccent = "";

		char[] accents = {'À','Á','Â','Ã','Ä','Å','à','á','â','ã','ä','å','È','É','Ê','Ë','è','é','ê','ë','ù','ï'};
		char[] sansAccent = {'A','A','A','A','A','A','a','a','a','a','a','a','E','E','E','E','e','e','e','e','u','i'};

		StringBuffer resultBuf = null;
		// The buffer is created only at the first match, so a string with no listed character
		// comes back unchanged. The length never changes; for example "été" becomes "ete".
		for (int i = chaine.length()-1; i >= 0; i--) {
			char ch = chaine.charAt(i);
			int index = String.valueOf(accents).indexOf(ch);
			if (index >= 0) {
				if (resultBuf == null)
					resultBuf = new StringBuffer(chaine);
				resultBuf.setCharAt(i, sansAccent[index]);
			}
		}
		if (resultBuf != null)
			chaineSansAccent = resultBuf.toString();
		else
			chaineSansAccent = chaine;

		return chaineSansAccent;
	}
	
	public static String replaceCarSpecial(String chaine) {
		String chaineSansCarSpecial = "";
		char[] carSpecial = {'@','!','?','_','-','/','\''};
		// Each character maps by position to the one in the other array: '@', '_', '-' and '\''
		// become '0', '!' and '/' become '1', and '?' becomes '2', so "a-b!" gives "a0b1".
		char[] sansCarSpecial = {'0','1','2','0','0','1','0'};
		
		StringBuffer resultBuf = null;
		for (int i = chaine.length()-1; i >= 0; i--) {
			char ch = chaine.charAt(i);
			int index = String.valueOf(carSpecial).indexOf(ch);
			if (index >= 0) {
				if (resultBuf == null)
					resultBuf = new StringBuffer(chaine);
				resultBuf.setCharAt(i, sansCarSpecial[index]);
			}
		}
		if (resultBuf != null)
			chaineSansCarSpecial = resultBuf.toString();
		else
			chaineSansCarSpecial = chaine;

		return chaineSansCarSpecial;
	}
	/**
	 * Reflection builds a StrictMode ThreadPolicy with permitAll and installs it for the calling
	 * thread, so disk and network work on that thread is not flagged. Any failure is only logged.
	 */
	public void strictMode() {
		try {
			Class<?> classStrictMode = Class.forName("android.os.StrictMode", true, Thread
					.currentThread().getContextClassLoader());
			Class<?> classThreadPolicy = Class.forName("android.os.StrictMode$ThreadPolicy",
					true, Thread.currentThread().getContextClassLoader());

			Class<?> classBuilder = Class.forName("android.os.StrictMode$ThreadPolicy$Builder",
					true, Thread.currentThread().getContextClassLoader());
			Method setThreadPolicy = classStrictMode.getMethod("setThreadPolicy",
					classThreadPolicy);

			Method permitAll = classBuilder.getMethod("permitAll");

			Method build = classBuilder.getMethod("build");

			Constructor<?> ctor = classBuilder.getConstructor();

			Object policyBuilder = ctor.newInstance();

			Object newBuilder = permitAll.invoke(policyBuilder);

			setThreadPolicy.invoke(classStrictMode, build.invoke(newBuilder));

		} catch (Exception e) {
			Log.w("Socle", e);
		}
	}
}

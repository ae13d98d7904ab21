/*
 * Wraps the private "options" SharedPreferences for string settings and a Properties set loaded
 * from the raw configuration resource. Writes need openEditor, then savePreferences calls, then
 * commit, because all three use the same editor field.
 */
package com.zenvitix.chess;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {
	
	private SharedPreferences settings;
	private Properties prop;
	private SharedPreferences.Editor editor;
	
	public Config (Context context) {
		settings = context.getSharedPreferences("options", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key, an empty string and the text "null" all come back as "0".
	 */
	public String getParamPreferences(String param) {
		String value = "0";
		if(settings != null) {
			value = settings.getString(param, "0");
			if("".equals(value) || "null".equals(value)) {
				value = "0";
			}
		}
		return value;
	}
	
	/**
	 * A stored "0" and a missing key both yield paramIfNull.
	 */
	public String getParamPreferences(String param, String paramIfNull) {
		String value = settings.getString(param, "0");
		if("0".equals(value)) {
			value = paramIfNull;
		}
		return value;
	}
	
	/**
	 * prop is set only by a successful ReadProperties, so that call must come first.
	 */
	public String getParam(String param) {
		return prop.getProperty(param);
	}
	
	public void openEditor () {
		editor = settings.edit();
	}
	
	public void savePreferences (String param, String value) {
		editor.putString(param, value);
		Log.i("savePreferences conf",param + "=" + value);
	}
	
	public void commit () {
		// SharedPreferences.Editor.commit writes synchronously; its boolean result is not used
		// here.
		editor.commit();
	}
	
	public void ReadProperties(Context ctx)
	{
		Resources ressources = ctx.getResources();
		
		// try-with-resources closes the stream; on failure the error is logged and prop keeps its
		// previous value.
		try (InputStream rawResource = ressources.openRawResource(R.raw.configuration)) {
			Properties properties = new Properties();
			properties.load(rawResource);
			prop = properties;
			Log.i("INFO", "Fichier de properties chargé");
		} catch (Resources.NotFoundException e) {
			Log.e("ERROR",  "Fichier de properties non trouvé : " + e);
		} catch (IOException e) {
			Log.e("ERROR",  "Erreur à l'ouverture du fichier de properties");
		}
	}
	
}

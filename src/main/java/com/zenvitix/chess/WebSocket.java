/*
 * Creates the socket.io client socket for a base URL. If the base URL is malformed it falls back
 * to the backup URL from config property apk.socket.io.backup, and url keeps whichever one was
 * used.
 */
package com.zenvitix.chess;

import android.content.Context;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

public class WebSocket {

	private Socket mSocket;
	private String url;
	private Config conf;
	
	public WebSocket(Context context, String urlBase) {	
		String urlBackup;
		{
		    try {
		    	mSocket = IO.socket(urlBase);
		    	url=urlBase;
		    } catch (URISyntaxException e) {
		    	conf = new Config(context);
		    	conf.ReadProperties(context);
		    	urlBackup = conf.getParam("apk.socket.io.backup");  // URL backup
		    	try {
		    		mSocket = IO.socket(urlBackup);
		    		url=urlBackup;
		    	} catch (URISyntaxException ax) {
		    		// If both URLs are malformed, the constructor fails with an unchecked
		    		// exception.
		    		throw new RuntimeException(ax);
		    	}
		    }
		}
	}
	
	public Socket getSocket() {
		return mSocket;
		
	}
	
	public String getUrl() {
		return url;
	}
}

/*
 * Wraps network access: getInputStreamFromUrlHttps fetches a page over HTTPS as text, and
 * downloadFile streams a remote file into the app's private storage. The page fetch does not
 * throw; failures are logged and an empty string comes back, which callers treat as missing data.
 * downloadFile passes IOException up to its caller.
 */
package com.zenvitix.chess;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;

public class Url {
	private Context context = null;
    /**
     * Declared here but not applied to the connection below.
     */
    private static final int HTTP_TIMEOUT = 6000; 

	public Url(Context context) {
		this.context = context;
	}

    public String getInputStreamFromUrlHttps(String httpUrl) {
    	String page = "";
    	
    	// Gestion des espaces car incompatible avec URL
    	httpUrl = httpUrl.replace(" ", "%20");

        Log.i("Invocation url", httpUrl);
        try {
        	URL url = new URL(httpUrl);
        	// A non-HTTPS URL fails this cast, and the general catch below turns that into an
        	// empty page.
        	HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        	page = convertStreamToString(connection.getInputStream());

        }catch (final ConnectTimeoutException e) {
        	Log.e("Timeout exception : ", e.toString());
        	// The toast is skipped when the instance was built with a null context.
        	if (context != null) {
        		Toast.makeText(context, "Network connexion timeout", Toast.LENGTH_SHORT).show();
        	}
        }
        catch (final Exception e) {
        	Log.e("Network exception", e.toString());
        }
    	return page;
    	
    }

    /**
     * Transforme le flux retourné par le Inputstream en chaîne de caractère
     */

    private String convertStreamToString(InputStream is) throws IOException {
        String result = "";
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                // ISO-8859-1 maps each byte to one character, so decoding cannot fail on any byte
                // sequence.
                Reader reader = new BufferedReader(new InputStreamReader(is, "ISO_8859_1"));
                int n;
                // Reads in chunks of 1024 characters until read returns -1 at end of stream.
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }

            } finally {
                // The stream is closed even if reading throws, and the exception still reaches the
                // caller.
                is.close();
            }
            result = writer.toString();
        }
        return result;
    }

    /**
     * openFileOutput with MODE_PRIVATE replaces any existing file of the same name in the app's
     * files directory.
     */
    public static void downloadFile(String fileUrl, String fileName, Context context) throws IOException {
    	   URL url = new URL(fileUrl);

    	    //Open a connection to that URL.
    	    URLConnection ucon = url.openConnection();
    	    ucon.connect();
    	    
    	    //Define InputStreams to read from the URLConnection.
    	    InputStream is = ucon.getInputStream();

    	    /*
    	     * Read bytes to the Buffer until there is nothing more to read(-1).
    	     * Both streams are closed, on error too.
    	     */
    	    try (BufferedInputStream bis = new BufferedInputStream(is);
    	    		FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {

				// Copies up to 1024 bytes per pass and writes only the count actually read, so the
				// last partial chunk is not padded.
				byte[] baf = new byte[1024];
				int current = 0;
				while ((current = bis.read(baf)) != -1) {
					fos.write(baf,0,current);
				}

				fos.flush();
    	    }
    	    
    }


}

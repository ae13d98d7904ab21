/*
 * Shows the splash layout with the application name and the version and build read from Config,
 * then runs a version check before a shared timer task opens MainActivity and finishes this
 * activity. When the apk.playstore parameter is not "true", checkVersion sends device and
 * preference details to the server and compares the remote file date with the package's last
 * update time, offering a download and install through SendCheckVersionJob. Otherwise, when
 * online, three background jobs start: two store the socket URL and the ad setting in preferences,
 * and the third reads the store page and hands the result to checkVersionPlaystore, which offers
 * to open the store. Each path that does not leave for an update schedules ShowSplash on RunSplash
 * after Delay, and onDestroy cancels that timer.
 */
package com.zenvitix.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;

public class SplashScreen extends Activity {
	/**
	 * Set at the start of onCreate so that anonymous listeners and inner jobs can use this
	 * activity as the Context for their dialogs.
	 */
	public SplashScreen main;
	/**
	 * One timer and task shared by the branches below; whichever check finishes without an update
	 * schedules ShowSplash on it.
	 */
	private Timer RunSplash;
   	private TimerTask ShowSplash;
	private String appliName = "ChessExpress";
	/**
	 * Wait in milliseconds before MainActivity opens; 5000 gives five seconds each time ShowSplash
	 * is scheduled.
	 */
	long Delay = 5000;

	/**
	 * Static, so the last value read from the store page outlives this instance; it is overwritten
	 * in FetchAppVersionFromGooglePlayStore.onPostExecute.
	 */
	private static String newUpdateDate = "";
	private String flagPlaystore;
	private Config conf;
	private AlertDialog.Builder builderDialogInfo;
	/**
	 * Connectivity is read once in onCreate, and both check methods branch on this cached value
	 * instead of testing again.
	 */
	private boolean flagConnexion;

	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.main = this;
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        
        conf = new Config(this);
    	// Properties have to be loaded before any getParam call below, including the version and
    	// build shown on screen.
    	conf.ReadProperties(getApplicationContext());
        ((TextView)findViewById(R.id.LogoTitre)).setText(appliName);
        ((TextView)findViewById(R.id.message2)).setText("v"+conf.getParam("apk.version")+" - "+conf.getParam("apk.build"));

        
	    RunSplash = new Timer();
	    // run executes on the Timer's own thread, and that is where startActivity and finish are
	    // called.
	    ShowSplash = new TimerTask() {
			@Override
			public void run() {
				Intent mainIntent = new Intent(SplashScreen.this,MainActivity.class);
	            startActivity(mainIntent);
                finish();
			}
	    };
	    
	    flagConnexion = Socle.isConnected(getApplicationContext());
	    
	    // Comparing against the literal means any value other than exactly "true", null included,
	    // takes the server-side check.
	    flagPlaystore = conf.getParam("apk.playstore");
	    
	    //Check version
	    if (!"true".equals(flagPlaystore)) {
	    	checkVersion();
	    }
	    else {
	    	if (flagConnexion) {
	    		// The three jobs run in no fixed order relative to each other; only the store
	    		// fetch goes on to schedule the splash, through checkVersionPlaystore.
	    		new SendGetUrlSocketIOJob().execute("");
	    		new SendGetGestionPubJob().execute("");
	    		new FetchAppVersionFromGooglePlayStore().execute();
	    	}
	    	else {
				// When offline in store mode, no check runs at all and the splash simply waits
				// Delay before moving on.
				RunSplash.schedule(ShowSplash, Delay);
	    	}
	    }

    }
 	   	
   	/**
   	 * Needs flagConnexion and conf to be set already, since it reads both and builds its dialog on
   	 * main.
   	 */
   	private void checkVersion() {
		// permitAll lifts the StrictMode thread restrictions for the current thread, which is the
		// UI thread here.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// Popup de maj de l'application
		builderDialogInfo = new AlertDialog.Builder(main);
		// The builder is prepared now but shown only when the remote date is newer, and its
		// message is replaced at that point.
		builderDialogInfo.setMessage("Check version").setCancelable(false)
				.setPositiveButton("Maintenant", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// No splash is scheduled on this path; SendCheckVersionJob schedules it
						// only if the download or the install intent fails.
						updateAppli(); // recherche MAJ
					}
				})
				.setNegativeButton("Plus tard", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// "Later" continues exactly like the up-to-date path.
						RunSplash.schedule(ShowSplash, Delay);
					}
				});

		if (flagConnexion) {

			String login = conf.getParamPreferences("login");

			// Spaces in this string become %20 in Url.getInputStreamFromUrlHttps; every other
			// character goes into the query unchanged.
			String infos = new Socle().today(1) + " - " + conf.getParam("apk.version") + " - "
					+ conf.getParam("apk.build") + " - " + Build.MODEL + " - Score : " + conf.getParamPreferences("score")
					+ " - Aide IA : " + conf.getParamPreferences("switchAideIA") + " - Niveau IA : " + conf.getParamPreferences("niveauIA")
					+ " - Duel : " + conf.getParamPreferences("loginDuel") + " - login : " + login
					+ " - Profil : "+conf.getParamPreferences("profil");

			// La requête part hors du thread UI ; sa réponse est lue au retour
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... url) {
					// Gives an empty string on network failure, and that makes the parsing below
					// throw and land in the catch.
					return new Url(getApplicationContext()).getInputStreamFromUrlHttps(url[0]);
				}

				@Override
				protected void onPostExecute(String message) {
					String installedDate = "";

					//Le message est constitué à partir de la réponse du site distant
					{
						try {
							PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
							// lastUpdateTime is in milliseconds, turned into a string of digits so
							// it can be compared with the remote value.
							installedDate = packageInfo.lastUpdateTime +""; // en millisecondes
							Log.i("Installed date : ", installedDate);
						} catch (PackageManager.NameNotFoundException e) {
							Log.e("Installed date : ", installedDate);
						}
						try {
							// Expects the first segment before "<br>" to hold ";"-separated
							// fields, with the value after "=" in the second field; for example
							// "x;d=123<br>" gives "123".
							String[] event = message.split("<br>");
							String[] dateRemoteFileStr = event[0].split(";");
							String dateRemoteFile = dateRemoteFileStr[1].split("=")[1];
							Log.i("dateRemoteFile", dateRemoteFile);
							// Both values must pass Socle.isNumeric; otherwise the splash
							// continues without asking anything.
							if (!Socle.isNumeric(installedDate) ||! Socle.isNumeric(dateRemoteFile)) {
								Toast.makeText(getApplicationContext(), "Mise à jour non vérifiable (dates)", Toast.LENGTH_SHORT).show();
								RunSplash.schedule(ShowSplash, Delay);
							}
							else {
								// This is a String comparison, character by character; for example
								// "200" against "150" gives a positive result and the dialog
								// appears, while an equal or lower value goes to the splash.
								if (dateRemoteFile.compareTo(installedDate) > 0) {
									builderDialogInfo.setMessage("Mise à jour disponible. Installation ?");
									builderDialogInfo.create();
									// show it
									builderDialogInfo.show();
								} else {
									Toast.makeText(getApplicationContext(), "Application à jour", Toast.LENGTH_SHORT).show();
									RunSplash.schedule(ShowSplash, Delay);
								}
							}
						} catch (Exception e) {
							Log.e("Error", "Impossible de récupérer la date du fichier remote");
							// The raw server response is shown to the user, so an empty response
							// shows just the prefix.
							Toast.makeText(getApplicationContext(), "Mise à jour non vérifiable : "+message, Toast.LENGTH_LONG).show();
							RunSplash.schedule(ShowSplash, Delay);
						}

					}
				}
			}.execute(conf.getParam("apk.url") + "infosFichierTraces.php?file=" + appliName + ".apk&contenu=" + infos);

		}
		else {
			// Offline in server mode: there is no check and the usual delay still applies.
			Toast.makeText(getApplicationContext(), "Mode offline", Toast.LENGTH_LONG).show();
			RunSplash.schedule(ShowSplash, Delay);
		}

   	}

   	@Override
   	protected void onDestroy() {
   		// le minuteur ne lance plus l'écran principal une fois le splash quitté
   		RunSplash.cancel();
   		super.onDestroy();
   	}

   	private void updateAppli () {
   		// Starts the download and install job, which shows its own progress dialog.
   		new SendCheckVersionJob().execute("");
   	}
   	   	
  //===================================================================================================================
 /* Envoi la requête chargé récupérer l'url socketIO (version normale ou backup)
  */
  private class SendGetUrlSocketIOJob extends AsyncTask<String, Void,  String> {
    private String reponse = "";
	String urlSocketIO = "";
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The default value joins the primary and backup addresses with "|", and it is saved as-is
      // unless the response supplies urlSocketIO.
      urlSocketIO = conf.getParam("apk.socket.io") + "|" + conf.getParam("apk.socket.io.backup");
    }

    @Override
    protected String doInBackground(String... param) {
		String login = conf.getParamPreferences("login");
		String infos = new Socle().today(1) + " - " + conf.getParam("apk.version") + " - " + conf.getParam("apk.build") + " - " + Build.MODEL + " - login : " + login;
		// reponse is written on the background thread and read in onPostExecute; AsyncTask makes
		// that write visible on the UI thread.
		reponse = new Url(getApplicationContext()).getInputStreamFromUrlHttps(conf.getParam("apk.url") + "getUrlSocketIO.php?appli=" + appliName + "&contenu=" + infos);
      return "SUCCESS";
    }

    @Override
    protected void onPostExecute(String result) {
		// "urlSocketIO=abc<br>..." stores "abc"; a value that contains another "=" splits into
		// more than two parts, so the default is kept.
		String[] lignes = reponse.split("<br>");
		if (lignes.length > 0) {
			String[] nameValue = lignes[0].split("=");
			if (nameValue.length == 2) {
				if ("urlSocketIO".equals(nameValue[0])) {
					urlSocketIO = nameValue[1];
				}
			}
		}
	  	// The editor must be opened before saving, and commit writes the value; this runs even
	  	// when the default is kept.
	  	conf.openEditor();
	  	conf.savePreferences("urlSocketIO", urlSocketIO);
	  	conf.commit();
	
    }
  }

  //===================================================================================================================
 /* Envoi la requête charger récupérer la gestion pub (On/Off)
  */
  private class SendGetGestionPubJob extends AsyncTask<String, Void,  String> {
    private String reponse = "";
	/**
	 * "on" is the value stored when the response is empty or lacks a gestionPub line.
	 */
	String gestionPub = "on";
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... param) {
		reponse = new Url(getApplicationContext()).getInputStreamFromUrlHttps(conf.getParam("apk.url") + "getGestionPub.php");
      return "SUCCESS";
    }

    @Override
    protected void onPostExecute(String result) {
		// Same one-line parsing as the socket job: only the first "<br>" segment is read, and only
		// when it splits into exactly two parts on "=".
		String[] lignes = reponse.split("<br>");
		if (lignes.length > 0) {
			String[] nameValue = lignes[0].split("=");
			if (nameValue.length == 2) {
				if ("gestionPub".equals(nameValue[0])) {
					gestionPub = nameValue[1];
				}
			}
		}
	  	conf.openEditor();
	  	conf.savePreferences("gestionPub", gestionPub);
	  	conf.commit();
	
    }
  }

   //===================================================================================================================
   /* Récupération version publiée sur playstore (via jsoup) puis check version...
	*/
   class FetchAppVersionFromGooglePlayStore extends AsyncTask<String, Void, String> {

	   protected String doInBackground(String... params) {
		   String latestApkVersion = "";
		   String link = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en";
		   try {
			   // Takes the text of the first element matching the selector; when nothing matches,
			   // first() returns null and the resulting exception is caught, leaving "".
			   latestApkVersion = Jsoup.connect(link)
					   .timeout(10000)
					   .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
					   .referrer("http://www.google.com")
					   .get()
					   .select("div.xg1aie").first()
					   .text();
		   } catch (Exception e) {
			   Log.e("Erreur Jsoup", e.getMessage());
		   }
		   return latestApkVersion;
	   }

	   @Override
	   protected void onPostExecute(String result) {
		   // An empty result on failure makes checkVersionPlaystore report that the update cannot
		   // be checked.
		   newUpdateDate = result;
		   Log.i("Updated on : ", newUpdateDate);
		   checkVersionPlaystore(newUpdateDate);
	   }


   }
   //===================================================================================================================
 /* Envoi la requête charger effectuer le checkversion.
  */
  private class SendCheckVersionJob extends AsyncTask<String, Void,  String> {
    private ProgressDialog pd;

    // Créée une popup qui sert à faire attendre l'utilisateur pendant
    // que la page de résultats se prépare
    public SendCheckVersionJob() {
        // Built on the UI thread from the dialog click, so the progress dialog is attached to this
        // activity.
        pd = new ProgressDialog(main);
    }
	@Override
    protected void onPreExecute() {
      super.onPreExecute();
      pd.setMessage("Veuillez patienter...");
      pd.show();
    }

    @Override
    protected String doInBackground(String... param) {
		try {
		//Récupération du fichier et sauvegarde en local
			Url.downloadFile(conf.getParam("apk.url")+"files/"+appliName+".apk", appliName+".apk", getApplicationContext());
			//Lance Install
			 // Créer l'intention
		        Intent install = new Intent(Intent.ACTION_VIEW);
		        // Indiquer le fichier à faire installer
		        
		        install.setDataAndType(Uri.fromFile(getApplicationContext().getFileStreamPath(appliName+".apk")),
		                "application/vnd.android.package-archive");
		        
		        // Démarrer l'intention
		        startActivity(install);
	        
	    } catch (IOException | RuntimeException e) {
	        // RuntimeException : depuis Android 7, l'intention d'installation d'un fichier file:// est refusée (FileUriExposedException)
	        Log.e("ERROR", "Problème dans téléchargement "+appliName+".apk : "+e);
	        // sans mise à jour, l'application démarre comme après "Plus tard" (minuteur annulé une fois le splash quitté)
	        if (!isDestroyed()) {
	            // Timer.schedule can be called from this background thread; the check avoids
	            // scheduling after onDestroy has cancelled the timer, which would throw.
	            RunSplash.schedule(ShowSplash, Delay);
	        }
	    }
      return "SUCCESS";
    }

    @Override
    protected void onPostExecute(String result) {
      // Arrête la popup
      if (pd != null) {
        // Dismissed on the UI thread whether the download succeeded or not, since doInBackground
        // always returns normally.
        pd.dismiss();
      }
    }

	}


   //=============================================================================================
   private void checkVersionPlaystore(String newUpdateDate) {
	   // The stored update marker from the configuration, compared as text with the value read
	   // from the store page.
	   String prevUpdateDate = conf.getParam("apk.updateDate");

	   builderDialogInfo = new AlertDialog.Builder(this);
	   builderDialogInfo.setTitle("Nouvelle version disponible").setCancelable(false)
			   .setPositiveButton("Maintenant", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // No splash is scheduled here; the store opens instead.
					   goPlaystore();
				   }
			   })
			   .setNegativeButton("Plus tard", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   dialog.cancel();
					   RunSplash.schedule(ShowSplash, Delay);
				   }
			   });

	   if (flagConnexion) {
		   // If either value is empty, nothing can be compared, so the splash continues without a
		   // prompt.
		   if ("".equals(prevUpdateDate) || "".equals(newUpdateDate)) {
			   Toast.makeText(getApplicationContext(), "Mise à jour non vérifiable", Toast.LENGTH_SHORT).show();

			   RunSplash.schedule(ShowSplash, Delay);
		   }
		   else {
			   // Any difference at all, not only a newer value, brings up the install dialog.
			   if (!prevUpdateDate.equals(newUpdateDate)) {
			   	   builderDialogInfo.setMessage("Mise à jour disponible. Installation de la nouvelle version ?");
				   builderDialogInfo.create();
				   // show it
				   builderDialogInfo.show();
		   	   }
		       else {
				   Toast.makeText(getApplicationContext(), "Application à jour", Toast.LENGTH_SHORT).show();
				   RunSplash.schedule(ShowSplash, Delay);
		       }
		   }
	   }
	   else {
		   Toast.makeText(getApplicationContext(), "Mode offline", Toast.LENGTH_LONG).show();
		   RunSplash.schedule(ShowSplash, Delay);
	   }
   }

   //=============================================================================================
   private void goPlaystore() {
		 String playStoreUrl = "https://play.google.com/store/apps/details?id=";
		 final String app_package_name = getPackageName();

		 try {
		     // The market: scheme is handled by an installed store app; if no activity accepts it,
		     // the catch opens the web page instead.
		     startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_package_name)));
		 } catch (ActivityNotFoundException anfe) {
			 startActivity(new Intent(Intent.ACTION_VIEW,
		             Uri.parse(playStoreUrl + app_package_name)));
		 }

   	}
   	
   	
}

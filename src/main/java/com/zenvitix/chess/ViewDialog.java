/*
 * Builds and drives the app's modal dialogs: the main menu, the login intro, a warning box and the
 * bonus-points flow. showDialog reads the stored score and the last collect date, enables the menu
 * buttons by score threshold and decides whether the collect button is usable; its listeners hand
 * control to MainActivity and close the dialog. A collect click either plays a rewarded ad through
 * execPub or grants points directly. Both paths end in showDialogPub, which updates the score,
 * restarts the collect timer and shows a gains popup that can reopen the menu. The static conf is
 * set in showDialog and used by the ad and reward methods, so showDialog has to run first.
 */
package com.zenvitix.chess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewDialog {

	/**
	 * The dialog shown last; each show method replaces it, so closeMainDialog and the button
	 * listeners act on the most recent one.
	 */
	private Dialog dialog;
	private ProgressBar pbar;
	private Button dialogBtn_collecte;
	/**
	 * Static and reassigned on every showDialog call; execPub, showDialogPub and the gains popup
	 * read from it, so they need showDialog to have run at least once.
	 */
	private static Config conf;

	/**
	 * Score read from preferences when the menu opens; it decides which menu buttons are enabled.
	 */
	private int score;

    /**
     * Set from the Activity passed to each public method; the casts assume that Activity is a
     * MainActivity.
     */
    private MainActivity main;

    // flag to know if the pub has been seen fully

    private boolean flagPubCompleted = false;

    /**
     * Mode values for showDialogPub: HOME and CADEAU grant ad points and restart the collect
     * timer, SHADOW grants points tagged "new", and only HOME reopens the main menu when the gains
     * popup closes.
     */
    public static final int MODE_HOME = 1;
    public static final int MODE_SHADOW = 2;
    public static final int MODE_CADEAU = 3;

	/*
	 * Activer ou desactiver le bouton selon si le joueur peut collecter des points
	 */
	public void setEtatButtonCollecte(boolean val)
	{
		// Does nothing until showDialog has found the button; pbar is assigned in that same call,
		// so it is set whenever the button is.
		if(dialogBtn_collecte != null)
		{
			if(val)
			{
				pbar.setVisibility(View.INVISIBLE);
				// With gestionPub "off" no ad is played, so the label only promises the bonus.
				String libelle = "Regarder cette annonce et gagner 20 points";
		    	if("off".equals(conf.getParamPreferences("gestionPub")))
		    		libelle = "Collecter vos points bonus";
		    	dialogBtn_collecte.setText(libelle);
				dialogBtn_collecte.setBackgroundResource(R.drawable.round_button);
				dialogBtn_collecte.setEnabled(true);
				// Keeps the gift badge on MainActivity in step with the button state.
				main.setPastilleGift(true);
			}
			else
			{
				pbar.setVisibility(View.VISIBLE);
				dialogBtn_collecte.setText("Patienter pour collecter vos points bonus");
				dialogBtn_collecte.setBackgroundResource(R.drawable.round_button_disabled);
		    	dialogBtn_collecte.setEnabled(false);
		    	main.setPastilleGift(false);
			}
		}
	}

	/*
	 * Close the main dialog
	 */
	public void closeMainDialog()
	{
		if(dialog != null)
			dialog.dismiss();
	}

	public void setLibelleButtonCollecte(String message)
	{
		// No null check: call only after showDialog has assigned pbar and the collect button.
		pbar.setVisibility(View.INVISIBLE);
		dialogBtn_collecte.setText(message);
	}

	/*
	 * Fenetre Menu principal
	 */
	@SuppressWarnings("deprecation")
	public void showDialog(final Activity activity, String msg)
	{

	    main = (MainActivity) activity;
		// Rebuilds the shared static Config and loads its properties before any preference below
		// is read.
		conf = new Config(activity);
		conf.ReadProperties(activity.getApplicationContext());

		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so the dialog closes only through its own buttons.
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_layout);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView text = (TextView) dialog.findViewById(R.id.txt_file_path);

		// The two-argument fromHtml exists from API 24 (N); older devices use the single-argument
		// form.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
			text.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT));
		else
			text.setText(Html.fromHtml(msg));

		// The stored score must be a decimal integer string, or parseInt throws
		// NumberFormatException and the menu is not shown.
		score = Integer.parseInt(conf.getParamPreferences("score"));

		ImageView logoImage = (ImageView)dialog.findViewById(R.id.logo);
		logoImage.setOnClickListener(new OnClickListener() {
		    /*
			 * Cliquer sur le logo pour visualiser les scores
			 */
		    public void onClick(View v) {
		        String login = conf.getParamPreferences("login");
		        dialog.cancel();
		        main.afficherDetailScores(login);
		    }
		});

		Button dialogBtn_exo = (Button) dialog.findViewById(R.id.btn_exos);
		dialogBtn_exo.setText("Challenges");
		dialogBtn_exo.setOnClickListener(new OnClickListener() {
			/*
			 * Jouer aux concours
			 */
			public void onClick(View v) {
				main.modeExercice();
				dialog.cancel();
			}
		});

		// Score thresholds: Challenges needs 0 or more, the IA game 5, online play 20. For example
		// a score of 12 enables Challenges and IA but not online.
		if(score < 0)
		{
			dialogBtn_exo.setBackgroundResource(R.drawable.round_button_disabled);
			dialogBtn_exo.setEnabled(false);
		}
		else
		{
			dialogBtn_exo.setBackgroundResource(R.drawable.round_button);
			dialogBtn_exo.setEnabled(true);
		}

		Button dialogBtn_local = (Button) dialog.findViewById(R.id.btn_local);
		dialogBtn_local.setText("D\u00e9fier une IA (stockfish)");
		dialogBtn_local.setOnClickListener(new OnClickListener() {
			/*
			 * Jouer contre l'ordinateur
			 */
			public void onClick(View v) {
				main.modeIA();
				dialog.cancel();
			}
		});

		if(score < 5)
		{
			dialogBtn_local.setBackgroundResource(R.drawable.round_button_disabled);
			dialogBtn_local.setEnabled(false);
		}
		else
		{
			dialogBtn_local.setBackgroundResource(R.drawable.round_button);
			dialogBtn_local.setEnabled(true);
		}

		Button dialogBtn_online = (Button) dialog.findViewById(R.id.btn_online);
		dialogBtn_online.setText("D\u00e9fier un adversaire online");
		dialogBtn_online.setOnClickListener(new OnClickListener() {
			/*
			 * Jouer contre un autre joueur
			 */
            public void onClick(View v) {
            	main.listeConnexions();
				dialog.dismiss();
            }
        });

		if(score < 20)
		{
			dialogBtn_online.setBackgroundResource(R.drawable.round_button_disabled);
			dialogBtn_online.setEnabled(false);
		}
		else
		{
			dialogBtn_online.setBackgroundResource(R.drawable.round_button);
			dialogBtn_online.setEnabled(true);
		}

		Button dialogBtn_replay = (Button) dialog.findViewById(R.id.btn_replay);
		dialogBtn_replay.setText("Visionner parties c\u00e9l\u00e8bres");
		dialogBtn_replay.setOnClickListener(new OnClickListener() {
			/*
			 * Regarder les parties celebres
			 */
            public void onClick(View v) {
            	main.visionnerPartiesCelebres();
            	dialog.dismiss();
            }
        });
		/*
		 * Menu Collecte points bonus
		 */

	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm");

		// Date de la dernière collecte
		Date d = null;
		// The pattern uses kk (hours 1–24); a date_score that does not match leaves d null, which
		// skips the whole collect-time check below.
		try {
			d = format.parse(conf.getParamPreferences("date_score"));
		} catch (ParseException e) {
			System.out.print(e.getStackTrace());
		}

		// today(1) has to return text in the same pattern, otherwise fin stays null and the
		// collect button keeps its layout state.
		String now = new Socle().today(1);

	    // Date courante
	    Date fin = null;
		try {
			fin = format.parse(now);
		} catch (ParseException e) {
			System.out.print(e.getStackTrace());
		}

		dialogBtn_collecte = (Button) dialog.findViewById(R.id.btn_collecte);
		dialogBtn_collecte.setOnClickListener(new OnClickListener() {
		    /*
		     * Collecter des points bonus
		     */
		    public void onClick(View v) {

		        // Any value other than "on" grants the points directly, without an ad.
		        if("on".equals(conf.getParamPreferences("gestionPub")))
		        {
					// On propose au joueur de visionner une publicité sur son portable en échange de points bonus
					execPub(activity,MODE_HOME, 20, GameView.cadeau);
		        }
		        else
		        {
		            // The direct path marks collection as used right away; the ad path does so
		            // only once the reward is earned.
		            showDialogPub(main, "Merci de jouer \u00e0 ChessExpress !",MODE_HOME, 20);
					main.setPastilleGift(false);
					conf.openEditor();
					conf.savePreferences("collectePossible", "false");
					conf.commit();
		        }
	            dialog.cancel();
		    }
		});

		pbar = (ProgressBar)dialog.findViewById(R.id.progress_bar_points);

		// 6 × 3,600,000 ms.
		long sixHours = 21600000; // 6 hours in milliseconds

		String loadedAd = conf.getParamPreferences("loadedAd");

		// Collection is blocked only while the last collect is at most six hours old and the score
		// is 5 or more, so a player under 5 points can always collect. Example: last collect
		// 10:00, now 13:30, score 30; 10:00 + 6 h = 16:00 ≥ 13:30, so the button stays disabled.
		if (d != null && fin != null)
		{
		    // Collecte interdite si moins de 6 heures se sont écoulées depuis la dernière collecte et que le joueur a au moins 5 points
			if (d.getTime() + sixHours >= fin.getTime() && score >= 5)
			{
			    // interdire la collecte
			    String unite = "";
			    // Whole hours elapsed, truncated by the long division: from 10:00 to 13:30 is 3.5
			    // hours, giving 3, so the label reads "dans 3 heures".
			    long dif = Math.round((fin.getTime() - d.getTime())/(3600000));
			    // Plural only when more than one hour remains.
			    if(6 - dif > 1)
			    	unite = "s";

			    pbar.setVisibility(View.INVISIBLE);
			    dialogBtn_collecte.setBackgroundResource(R.drawable.round_button_disabled);
		    	dialogBtn_collecte.setEnabled(false);
		    	dialogBtn_collecte.setText("Collecter des points dans " + ( 6 - dif ) + " heure" + unite);
		    	// Stores collectePossible as false together with the disabled button.
		    	conf.openEditor();
    			conf.savePreferences("collectePossible", "false");
    			conf.commit();
    			main.setPastilleGift(false);
			}
			else
			{
			    // autoriser la collecte
				conf.openEditor();
				conf.savePreferences("collectePossible", "true");
    			conf.commit();
    			main.setPastilleGift(true);
			    // Enabled only when the loadedAd preference is "true".
			    if("true".equals(loadedAd))
			    {
			    	dialogBtn_collecte.setBackgroundResource(R.drawable.round_button);
			    	dialogBtn_collecte.setEnabled(true);
			    }
			    else
			    {
			    	dialogBtn_collecte.setBackgroundResource(R.drawable.round_button_disabled);
			    	dialogBtn_collecte.setEnabled(false);
			    }

				// The button then shows the waiting state with the badge cleared;
				// setEtatButtonCollecte(true) switches it to the ready state, and with gestionPub
				// "off" that call is made at once.
				pbar.setVisibility(View.VISIBLE);
				dialogBtn_collecte.setText("Patienter pour collecter vos points bonus");
				main.setPastilleGift(false);
				if("off".equals(conf.getParamPreferences("gestionPub")))  // sans publicité, la collecte est possible directement
					setEtatButtonCollecte(true);
			}
		}
		dialog.show();
	}



	// Utilisateur clique sur un lecteur pour voir une publicité
	public void execPub(final Activity activity, final int mode, final int gain, final int modePub) {
		// Acts only while main.pub is false and sets it true after either branch, so repeated
		// calls do nothing while that flag stays set.
		main = (MainActivity) activity;
		if(!main.pub)
		{
			// Without a loaded rewarded ad the player gets a toast and a reload is requested; no
			// points are granted.
			if (main.mRewardedAd != null) {
			    // The listener runs only when the ad grants its reward, so closing the ad early
			    // grants nothing.
			    main.mRewardedAd.show(main, new OnUserEarnedRewardListener() {
			        @Override
			        public void onUserEarnedReward(RewardItem rewardItem) {
		        		flagPubCompleted = true;  // Marquer que la pub a été visionnée entièrement
			            // modePub picks the outcome: GameView.cadeau grants gain points through
			            // showDialogPub with mode, and any other value requests a challenge hint
			            // instead.
			            if (modePub == GameView.cadeau)
			            {
				        	// En sortie maj du score
				        	showDialogPub(main, "Merci pour votre contribution !", mode, gain);
				        	main.setPastilleGift(false);
							conf.openEditor();
							conf.savePreferences("collectePossible", "false");
							conf.commit();
			            }
			            else {  // le joueur a joué à un concours et demandé un indice
			            	main.askIndiceChallenge();  // Demande d'un indice pour un concours
			            }

			            main.sendInfosPub(1, 0, 0);  // Envoi des infos sur la pub visualisée

			            // Loads the next rewarded ad, since a rewarded ad can be shown only once.
			            main.loadPubReward();  // reload pub
			        }
			    });
			} else {
			    Log.i("Pub", "The rewarded ad wasn't ready yet.");
			    Toast.makeText(activity, "Pub indisponible", Toast.LENGTH_SHORT).show();
			    main.loadPubReward();
			}
            main.pub = true;
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void showDialogPub(Activity activity, String msg, int mode, int gain)
	{
	    main = (MainActivity) activity;
	    // HOME and CADEAU send the gain tagged "pub" and store now as date_score, which restarts
	    // the six-hour wait checked in showDialog. SHADOW sends it tagged "new", turning a gain of
	    // 0 into 10, and leaves the date alone. Other modes only show the popup.
	    switch (mode) {
	    	case MODE_HOME:
	    	case MODE_CADEAU:
				main.sendMajScore(gain, "add", "pub");
				String now = new Socle().today(1);
				conf.openEditor();
				conf.savePreferences("date_score", now);
				conf.commit();
				// The popup score is read from preferences right after sendMajScore, not computed
				// from gain.
				affichePopupGainPub(Integer.parseInt(conf.getParamPreferences("score")), msg, gain, mode);
	            break;
	        case MODE_SHADOW:
				if(gain == 0)
    				gain = 10;
				main.sendMajScore(gain, "add", "new");
				affichePopupGainPub(Integer.parseInt(conf.getParamPreferences("score")), msg, gain, mode);
				break;
			default:
				affichePopupGainPub(Integer.parseInt(conf.getParamPreferences("score")), msg, gain, mode);
				break;
	    }
	}

	/*
	 * Afficher Popup gain apres pub
	 */
	private void affichePopupGainPub(final int score, String texte, final int gain, final int mode) {
		AlertDialog.Builder adb = new AlertDialog.Builder(main);
		adb.setTitle("Gains").setCancelable(false).setNegativeButton("Fermer",
				new DialogInterface.OnClickListener()
		 	   {
					public void onClick(DialogInterface popup, int id)
					{
						// Only MODE_HOME reopens the main menu, which rebuilds the whole dialog
						// with the current score and collect state.
						if(mode == MODE_HOME)
						{
				    		showDialog(main, "Jouer contre un joueur de ChessExpress ou l'IA stockfish !");
						}
						popup.cancel();
					}
		});

		// Example: gain 20 and score 85 give "Vous avez collecté 20 points." then "Vous avez
		// maintenant 85 points !", shown after texte on its own line.
		String message = "Vous avez collect\u00e9 " + gain + " points.\nVous avez maintenant "+score+" points !";

		adb.setMessage(texte + "\n" + message);
		adb.create();
		adb.show();
	}

	/*
	 * Fenetre Menu login version 1
	 */
	public void showDialogIntro(final Activity activity, String msg)
	{

		// Replaces the shared dialog field, so a later closeMainDialog closes this login dialog.
		main = (MainActivity) activity;
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_layout_login);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView text = (TextView) dialog.findViewById(R.id.txt_file_path);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
			text.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT));
		else
			text.setText(Html.fromHtml(msg));

		Button dialogBtn = (Button) dialog.findViewById(R.id.btn_login);
		dialogBtn.setText("Saisir un login");
		dialogBtn.setOnClickListener(new OnClickListener() {
			/*
			 * Saisir le login pour une connexion
			 */
			public void onClick(View v) {
				// Closes the dialog first, then opens the login prompt on MainActivity.
				dialog.cancel();
				main.dialogLogin();
			}
		});

		Button dialogBtn_no = (Button) dialog.findViewById(R.id.btn_quit);
		dialogBtn_no.setText("Quitter l'application");
		dialogBtn_no.setOnClickListener(new OnClickListener() {
			/*
			 * Quitter l'APK sous Android
			 */
			public void onClick(View v) {
				// Finishes the host Activity, then dismisses the dialog.
				activity.finish();
				dialog.dismiss();
			}
		});
		dialog.show();
	}


	@SuppressWarnings("deprecation")
	public void showWarning(final Activity activity, String msg)
	{
		// Unlike the other show methods it does not set main, and its single button ends the
		// Activity.
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_warning_layout);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView text = (TextView) dialog.findViewById(R.id.txt_file_path);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
			text.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT));
		else
			text.setText(Html.fromHtml(msg));

		Button dialogBtn_no = (Button) dialog.findViewById(R.id.btn_cancel);
		dialogBtn_no.setText("Fermer");
		dialogBtn_no.setOnClickListener(new OnClickListener() {
			/*
			 * Quitter l'APK sous Android
			 */
			public void onClick(View v) {
				activity.finish();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

}

/*
 * Runs the chess screen and links the GameView board, preferences held by Config, a Socket.IO
 * connection and MongoDB collections. Server events (engine answers, duel invitations, room
 * messages) reach the UI thread through ecouter and are applied to the board. Outgoing events go
 * through emettre, with payloads built by json. Database work runs in SendDBJob background tasks,
 * whose Suite callbacks then open dialogs or load positions on the UI thread. Preferences carry
 * the shared game state (login, game id, IA level, duel room and side), which methods read back
 * instead of keeping in fields.
 */
package com.zenvitix.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoTimeoutException;
import com.mongodb.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.function.Consumer;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Cleared whenever a rewarded ad finishes loading in loadPubReward.
	 */
	public boolean pub = false;
	/**
	 * Null from the start of each load until an ad arrives, and it stays null if loading fails.
	 */
	public RewardedAd mRewardedAd;
	/**
	 * Null while loading or after a failed load; replaced by the ad passed to
	 * loadPubInterstitial's callback.
	 */
	public InterstitialAd mInterstitialAd;

	/**
	 * Standard starting position with white to move. annulerDeplacement falls back to it when
	 * exactly two uncanceled traces exist, so no older trace holds a position.
	 */
	private static final String FEN_DEPART = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w - - 0 1";
	/**
	 * Each template has one %s, which getRandomPhrase fills with the piece name.
	 */
	private static final String[] PHRASES_PRISE = {"Bravo, prise %s !", "Et voilà, prise %s", "Belle prise %s !"};

	private GameView gv;
	private Config conf;
	private Trace trace;
	private Socket mSocket;
	private TextToSpeech tts;
	private ViewDialog viewDialog = new ViewDialog();
	private ImageView pastilleGift;
	private Menu menu;
	/**
	 * Armed when an IA game starts and again after every IA move; read and changed through the
	 * public getter and setter.
	 */
	private boolean flagAideIA = false;
	/**
	 * Kept so that onCreateOptionsMenu, which can run after setMenuRollback, still enables or
	 * disables the undo item to match.
	 */
	private boolean flagRollback = false;
	/**
	 * surfaceCreated fires again whenever the surface is rebuilt, for example after returning from
	 * the background. This flag limits parameter loading and login to the first time.
	 */
	private boolean flagPlateauPret = false;
	/**
	 * Names of the departure and arrival squares of the player's move. Written just before a
	 * "check" request and compared with the engine's answer in reponseStockfish.
	 */
	private String coupAVerifier = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Properties are read before any preference lookup below, including the default socket
		// URL.
		conf = new Config(this);
		conf.ReadProperties(getApplicationContext());
		// Recorded here and again in onConfigurationChanged, so the preference follows the screen
		// orientation.
		enregistrer("modeEcran", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "paysage" : "portrait");
		// Les repères (indices payés, meilleurs coups, cases des challenges) sont affichés tant que le joueur ne les a pas désactivés
		if ("0".equals(conf.getParamPreferences("switchReperes"))) {
			// Only the value "0" is overwritten, so an "off" saved from the options dialog is kept
			// across starts.
			enregistrer("switchReperes", "on");
		}

		pastilleGift = (ImageView) findViewById(R.id.pastilleGift);
		gv = (GameView) findViewById(R.id.gameView);
		// Chronos are indexed 1 and 2; sendUpdatePartie later stores chrono 1 as the black timer
		// and chrono 2 as the white one.
		gv.setChronos((Chronometer) findViewById(R.id.chrono1), 1);
		gv.setChronos((Chronometer) findViewById(R.id.chrono2), 2);
		// Le plateau est construit par le callback de GameView, enregistré avant celui-ci
		gv.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				// chargerParams hands its result to the board's Score and connexionLogin can open
				// board-related dialogs, so both start only once the surface, and with it the
				// board, exists.
				if (!flagPlateauPret) {
					flagPlateauPret = true;
					chargerParams();
					connexionLogin();
				}
			}
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
			public void surfaceDestroyed(SurfaceHolder holder) {}
		});

		trace = new Trace();
		new IA(this);

		// A saved preference overrides the bundled apk.socket.io property, and only the text
		// before the first "|" is used: "a|b" connects to "a".
		String urlSocketIO = conf.getParamPreferences("urlSocketIO", conf.getParam("apk.socket.io"));
		mSocket = new WebSocket(this, urlSocketIO.split("\\|")[0]).getSocket();
		// The login is announced on every connect event, so the server learns who is behind the
		// socket again after a reconnection.
		mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			public void call(Object... args) {
				emettre("connexion", json("login", getLogin()));
			}
		});
		// Handlers are registered before connect(), so no event that arrives right after
		// connection is missed.
		ecouter("stockfish", this::reponseStockfish);
		ecouter("invitation", this::recevoirInvitation);
		ecouter("reponseInvitation", this::recevoirReponseInvitation);
		ecouter("salle", this::recevoirSalle);
		mSocket.connect();

		// The French voice is set only if the engine initialised; messageVocal speaks through this
		// same instance.
		tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					tts.setLanguage(Locale.FRENCH);
				}
			}
		});

		// The completion callback does nothing, and both ad loads below start at once without
		// waiting for initialisation.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			public void onInitializationComplete(InitializationStatus initializationStatus) {}
		});
		loadPubReward();
		loadPubInterstitial();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Chronos stop while the activity is hidden and restart in onResume, so time spent away
		// does not count.
		gv.pauseChronos();
	}

	@Override
	protected void onResume() {
		super.onResume();
		gv.resumeChronos();
	}

	@Override
	protected void onDestroy() {
		// Marks the player absent in Chess_login; the write runs in a background job queued while
		// the activity shuts down.
		majLogin(new BasicDBObject("$set", new BasicDBObject("status", "Absent")));
		// Listeners are removed before disconnecting, so no late event reaches the finishing
		// activity.
		mSocket.off();
		mSocket.disconnect();
		tts.shutdown();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reached only when the activity handles orientation changes itself; otherwise the
		// activity is recreated and onCreate records the orientation.
		enregistrer("modeEcran", newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "paysage" : "portrait");
	}

	// ================================================================================
	// Démarrage : paramètres des scores, login
	// ================================================================================

	private void chargerParams() {
		// Loads the whole Chess_params collection as a JSONArray off the UI thread. On a database
		// failure the result is null and the Score keeps its current parameters.
		new SendDBJob(new Travail() {
			public Object executer() throws JSONException {
				return lister(Socle.getDbMongo().getCollection("Chess_params").find());
			}
		}, new Suite() {
			public void apres(Object resultat) {
				if (resultat != null) {
					gv.getPlateau().getScore().setParams((JSONArray) resultat);
				}
			}
		}).execute();
	}

	private void connexionLogin() {
		String login = getLogin();
		// "0" means no pseudo has been chosen yet, so the intro dialog asks for one. Otherwise
		// Login checks the saved pseudo in "connexion" mode.
		if ("0".equals(login)) {
			viewDialog.showDialogIntro(this, "Bienvenue sur ChessExpress !<br>Choisir un pseudo pour jouer.");
		} else {
			new Login(this).checkLogin(login, "connexion");
		}
	}

	public void dialogLogin() {
		final EditText saisie = new EditText(this);
		saisie.setInputType(InputType.TYPE_CLASS_TEXT);
		// The dialog cannot be dismissed without Valider. The pseudo is trimmed and passed through
		// Socle's accent and special-character replacements before Login checks it in "init" mode.
		new AlertDialog.Builder(this).setTitle("Saisir un pseudo").setView(saisie).setCancelable(false)
				.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String pseudo = Socle.replaceCarSpecial(Socle.replaceAccent(saisie.getText().toString().trim()));
						new Login(MainActivity.this).checkLogin(pseudo, "init");
					}
				}).show();
	}

	public void showDialog() {
		// The pseudo intro is offered until a login exists, otherwise the main play dialog. The
		// options menu and the Fermer button of the player list also land here.
		if ("0".equals(getLogin())) {
			viewDialog.showDialogIntro(this, "Bienvenue sur ChessExpress !<br>Choisir un pseudo pour jouer.");
		} else {
			viewDialog.showDialog(this, "Jouer contre un joueur de ChessExpress ou l'IA stockfish !");
		}
	}

	public void restartActivity() {
		// finish() and then a fresh start: onCreate runs again, reconnecting the socket and
		// rereading preferences.
		finish();
		startActivity(new Intent(this, MainActivity.class));
	}

	public void sendTokenFirebase(final String token) {
		// Stores the push token on the player's Chess_login document.
		majLogin(new BasicDBObject("$set", new BasicDBObject("token", token)));
	}

	/**
	 * Enregistre le build et compte la connexion : connexions_delta compte celles du jour.
	 */
	public void sendBuild(final String build) {
		// Read on the UI thread, so the background job updates the login that was current at call
		// time.
		final String login = getLogin();
		new SendDBJob(new Travail() {
			public Object executer() throws JSONException {
				DBCollection table = Socle.getDbMongo().getCollection("Chess_login");
				DBObject doc = table.findOne(new BasicDBObject("login", login));
				// An unknown login is left alone; no document is created.
				if (doc == null) {
					return null;
				}
				// today(2) is the prefix tested against date_maj, which is written with today(1)
				// below.
				String aujourdhui = new Socle().today(2);
				Object dateMaj = doc.get("date_maj");
				Object delta = doc.get("connexions_delta");
				int connexionsJour = 1;
				// On the same day with a stored count of 3 the count becomes 4. A new day, a
				// missing date or a non-numeric delta restarts it at 1. The total connexions
				// counter is incremented in every case.
				if (dateMaj != null && dateMaj.toString().startsWith(aujourdhui) && delta instanceof Number) {
					connexionsJour = ((Number) delta).intValue() + 1;
				}
				BasicDBObject maj = new BasicDBObject("build", build).append("date_maj", new Socle().today(1))
						.append("connexions_delta", connexionsJour).append("status", "Libre");
				table.update(new BasicDBObject("login", login),
						new BasicDBObject("$set", maj).append("$inc", new BasicDBObject("connexions", 1)));
				return null;
			}
		}, null).execute();
	}

	public String getLogin() {
		return conf.getParamPreferences("login");
	}

	public String getJoueur1() {
		// In an online duel player 1 is the opponent; otherwise getJoueur1 and getJoueur2 both
		// return the local login. The null check covers calls made before the surface has built
		// the board.
		if (gv.getPlateau() != null && gv.getPlateau().getJeu().getMode() == Jeu.MODE_JEU_ONLINE) {
			return conf.getParamPreferences("loginDuel");
		}
		return getLogin();
	}

	public String getJoueur2() {
		return getLogin();
	}

	public void setPastilleGift(final boolean b) {
		// Posted to the UI thread, so callers on socket or background threads can use it.
		runOnUiThread(new Runnable() {
			public void run() { pastilleGift.setVisibility(b ? View.VISIBLE : View.GONE); }
		});
	}

	/**
	 * Ne parle que si la préférence messageVocal vaut "true", puis la désarme.
	 */
	public void messageVocal(String texte) {
		if ("true".equals(conf.getParamPreferences("messageVocal"))) {
			// QUEUE_FLUSH interrupts any phrase still being spoken.
			tts.speak(texte, TextToSpeech.QUEUE_FLUSH, null, "messageVocal");
			enregistrer("messageVocal", "false");
		}
	}

	public static String getRandomPhrase(String type, String piece) {
		// Any type other than "prise" yields an empty string. For "prise" one of the three
		// templates is picked at random, e.g. piece "Dame" may give "Belle prise Dame !".
		if ("prise".equals(type)) {
			return String.format(PHRASES_PRISE[new Random().nextInt(PHRASES_PRISE.length)], piece);
		}
		return "";
	}

	// ================================================================================
	// Menu d'options
	// ================================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Kept so setMenuRollback can toggle the undo item later. The item starts from
		// flagRollback because the menu can be created after that flag changed.
		this.menu = menu;
		menu.findItem(R.id.menu_annuler).setEnabled(flagRollback);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true; unknown ids fall through to the platform's default
		// handling.
		int id = item.getItemId();
		if (id == R.id.menu_nouvelle_partie) {
			modeIA();
		} else if (id == R.id.menu_sauver) {
			gv.sauverJeu();
		} else if (id == R.id.menu_restaurer) {
			gv.restaurerJeu("liste");
		} else if (id == R.id.menu_ouvertures) {
			gv.getPlateau().getJeu().getOuvertures();
		} else if (id == R.id.menu_replay) {
			gv.getPlateau().getJeu().execReplayFromListe();
		} else if (id == R.id.menu_traces) {
			trace.afficheTraces(this);
		} else if (id == R.id.menu_annuler) {
			annulerDeplacement();
		} else if (id == R.id.menu_scores) {
			afficherDetailScores(getLogin());
		} else if (id == R.id.menu_principal) {
			showDialog();
		} else if (id == R.id.menu_options) {
			dialogOptions();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void setMenuRollback(final boolean b) {
		// Stored before posting, so a menu inflated later starts in the same state. The item is
		// only touched once the menu exists.
		flagRollback = b;
		runOnUiThread(new Runnable() {
			public void run() {
				if (menu != null) {
					menu.findItem(R.id.menu_annuler).setEnabled(b);
				}
			}
		});
	}

	private void dialogOptions() {
		// cles and libelles are parallel arrays: entry i of one labels entry i of the other, and
		// coches follows the same order.
		final String[] cles = {"switchSons", "switchReperes", "switchIndices", "switchPrises", "switchAidePositionsPossibles", "switchAideIA", "switchIA"};
		String[] libelles = {"Sons", "Repères", "Indices", "Prises", "Aide positions possibles", "Aide IA", "Meilleurs coups en replay"};
		final boolean[] coches = new boolean[cles.length];
		for (int i = 0; i < cles.length; i++) {
			// Every switch except switchPrises is checked only for "on" or "true", so an unset
			// preference shows unchecked.
			String valeur = conf.getParamPreferences(cles[i]);
			// Les prises sont affichées sauf si elles valent "off" (Plateau.affichageTextes)
			coches[i] = "switchPrises".equals(cles[i]) ? !"off".equals(valeur) : "on".equals(valeur) || "true".equals(valeur);
		}
		// Numeric field for the replay delay in seconds, prefilled with the saved value.
		final EditText delai = new EditText(this);
		delai.setInputType(InputType.TYPE_CLASS_NUMBER);
		delai.setHint("Délai replay (s)");
		delai.setText(conf.getParamPreferences("delai_replay"));
		new AlertDialog.Builder(this).setTitle("Options").setView(delai)
				.setMultiChoiceItems(libelles, coches, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Only the local array changes here; nothing is saved until Valider.
						coches[which] = isChecked;
					}
				})
				.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// All switches and the delay go through one editor and a single commit.
						conf.openEditor();
						for (int i = 0; i < cles.length; i++) {
							// switchIA is stored as "true"/"false" and the other switches as
							// "on"/"off", matching how they were read above.
							if ("switchIA".equals(cles[i])) {
								conf.savePreferences(cles[i], coches[i] ? "true" : "false");
							} else {
								conf.savePreferences(cles[i], coches[i] ? "on" : "off");
							}
						}
						String d = delai.getText().toString();
						// An empty delay is saved as "0".
						conf.savePreferences("delai_replay", "".equals(d) ? "0" : d);
						conf.commit();
						// Applies a changed Indices switch to the board at once.
						rafraichirIndices();
					}
				})
				.setNegativeButton("Annuler", null).show();
	}

	// ================================================================================
	// Partie contre l'IA (mode 2)
	// ================================================================================

	public void modeIA() {
		// Rows 0 to 3 map to the four preset levels. Row 4, past the end of niveaux, opens a
		// picker from 0 to 20 whose value is passed as a string, e.g. 12 gives "12".
		final String[] niveaux = {IA.niveau0, IA.niveau1, IA.niveau2, IA.niveau3};
		String[] libelles = {"facile", "moyen", "difficile", "expert", "personnalisé (0-20)"};
		new AlertDialog.Builder(this).setTitle("Niveau de l'IA")
				.setItems(libelles, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which < niveaux.length) {
							execNewGameIAdirect(niveaux[which]);
						} else {
							final NumberPicker choix = new NumberPicker(MainActivity.this);
							choix.setMinValue(0);
							choix.setMaxValue(20);
							new AlertDialog.Builder(MainActivity.this).setTitle("Niveau personnalisé").setView(choix)
									.setPositiveButton("Jouer", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface d, int id) {
											execNewGameIAdirect(choix.getValue() + "");
										}
									}).show();
						}
					}
				}).show();
	}

	public void execNewGameIAdirect(String niveau) {
		// A game still marked running is recorded as aborted before the new game replaces its id.
		if ("running".equals(conf.getParamPreferences("etatJeu"))) {
			abandonPartieIA(conf.getParamPreferences("idPartie"), conf.getParamPreferences("niveauIA"));
		}
		// The stake is taken from the score as soon as the game starts.
		sendMajScore(Score.getMiseUnitaire(), "soustract", "mise");
		conf.openEditor();
		conf.savePreferences("niveauIA", niveau);
		conf.savePreferences("niveauCurrent", niveau);
		conf.savePreferences("libNiveauIA", IA.getLibelleNiveauIA(niveau));
		// The level must parse as an integer. With a unit gain of 10, level "3" stores "30".
		conf.savePreferences("gainPotentielIA", "" + Score.getGainUnitaireMatParNiveauIA() * Integer.parseInt(niveau));
		// Login, "_" and System.currentTimeMillis() joined together key this game in Chess_parties
		// and Chess_traces.
		conf.savePreferences("idPartie", getLogin() + "_" + System.currentTimeMillis());
		conf.savePreferences("etatJeu", "running");
		conf.savePreferences("flag_help_used", "false");
		conf.commit();
		// The human plays white at the bottom and the engine black at the top.
		gv.getPlateau().setCouleurPionHaut(Pion.NOIR);
		gv.initJeu();
		Jeu jeu = gv.getPlateau().getJeu();
		jeu.setMode(Jeu.MODE_JEU_AUTO);
		jeu.resetNbTourIA();
		gv.resetScoreIA();
		flagAideIA = true;
		// Creates the game record immediately with the starting position, white to move.
		sendUpdatePartie(jeu.getFEN("w"), "running", 0);
	}

	private void abandonPartieIA(final String idPartie, final String nivIA) {
		final String login = getLogin();
		// The old id and level are passed in because the caller overwrites both preferences right
		// after, and this job may run later.
		new SendDBJob(new Travail() {
			public Object executer() {
				Socle.getDbMongo().getCollection("Chess_parties").update(new BasicDBObject("idPartie", idPartie),
						new BasicDBObject("$set", new BasicDBObject("status", "aborted")));
				compterScoreIA(login, nivIA, "nbAborted");
				return null;
			}
		}, null).execute();
	}

	private static void compterScoreIA(String login, String nivIA, String compteur) {
		// Upsert on login and level: the first result at a level creates the document, and later
		// ones increment the named counter (nbAborted, nbSuccess or nbFailed).
		Socle.getDbMongo().getCollection("Chess_scores").update(new BasicDBObject("login", login).append("nivIA", Integer.parseInt(nivIA)),
				new BasicDBObject("$inc", new BasicDBObject(compteur, 1)), true, false);
	}

	public void popupReprisePartieEnCours(boolean flagMenu, final boolean flagNouvellePartie) {
		// Oui reloads the saved IA game by its id. Non goes to the level choice or to the main
		// dialog, depending on flagNouvellePartie.
		new AlertDialog.Builder(this).setTitle("Partie en cours").setCancelable(false)
				.setMessage("Reprendre la partie en cours contre l'IA ?")
				.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						gv.getPlateau().getJeu().chargementPartie("idPartie", conf.getParamPreferences("idPartie"));
					}
				})
				.setNegativeButton("Non", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (flagNouvellePartie) {
							modeIA();
						} else {
							showDialog();
						}
					}
				}).show();
	}

	public boolean getFlagAideIA() {
		return flagAideIA;
	}

	public void setFlagAideIA(boolean b) {
		flagAideIA = b;
	}

	public void askMoveIAstockfish(String niveau) {
		// Black to move: the engine plays the black side of an IA game at the requested level.
		demanderStockfish("move", gv.getPlateau().getJeu().getFEN("b"), niveau);
	}

	public void askBestMovestockfish() {
		// Best move for white at the top level; the answer is drawn as a hint through setBestMove.
		demanderStockfish("bestmove", gv.getPlateau().getJeu().getFEN("w"), IA.niveau3);
	}

	public void askIndiceChallenge() {
		// A challenge hint is the same request as an ordinary best-move hint.
		askBestMovestockfish();
	}

	/**
	 * Appelé avant que le coup du joueur soit appliqué : la position demandée est celle d'avant.
	 */
	public void askCheckBestMovestockfish() {
		Plateau plateau = gv.getPlateau();
		// Joins the departure and arrival square names one after the other, in the same
		// four-character form that the engine's answer is cut to.
		coupAVerifier = nomCase(plateau.getChoixDepart().getX(), plateau.getChoixDepart().getY())
				+ nomCase(plateau.getChoixArrivee().getX(), plateau.getChoixArrivee().getY());
		demanderStockfish("check", plateau.getJeu().getFEN("w"), IA.niveau3);
	}

	public void checkMateStockfish() {
		int joueurCourant = gv.getJoueurCourant();
		// The side to move in the FEN is the opposite of gv's current player: joueur1 gives "b",
		// anyone else "w".
		demanderStockfish("mate", gv.getPlateau().getJeu().getFEN(joueurCourant == GameView.joueur1 ? "b" : "w"), IA.niveau3);
	}

	private void demanderStockfish(String demande, String fen, String niveau) {
		// The answer comes back on the "stockfish" event carrying the same demande value, which
		// reponseStockfish uses to route it.
		emettre("stockfish", json("demande", demande, "fen", fen, "niveau", niveau));
	}

	private void reponseStockfish(JSONObject r) {
		// Missing fields read as empty strings; the bestmove and check branches ignore answers
		// shorter than four characters.
		String demande = r.optString("demande");
		String fen = r.optString("fen");
		String bestmove = r.optString("bestmove");
		Plateau plateau = gv.getPlateau();
		Jeu jeu = plateau.getJeu();
		if ("bestmove".equals(demande)) {
			if (bestmove.length() >= 4) {
				// Marks that help was used in this game before drawing the hint. Characters 0 to 3
				// are origin column, origin row, destination column and destination row.
				enregistrer("flag_help_used", "true");
				gv.setBestMove(colonne(bestmove, 0), ligne(bestmove, 1), colonne(bestmove, 2), ligne(bestmove, 3));
			}
		} else if ("check".equals(demande)) {
			if (bestmove.length() >= 4) {
				// Compared in upper case with coupAVerifier: an equal move earns the bonus, and a
				// different one is drawn as the better move.
				final String best = bestmove.substring(0, 4).toUpperCase();
				if (best.equals(coupAVerifier)) {
					sendMajScore(Score.getBonusBestMove(), "add", "meilleur coup");
					Toast.makeText(this, "Meilleur coup ! +" + Score.getBonusBestMove() + " points", Toast.LENGTH_SHORT).show();
				} else {
					gv.setCheckBestMove(colonne(best, 0), ligne(best, 1), colonne(best, 2), ligne(best, 3));
				}
				// Game id, best move and checked move are captured now because the job runs later,
				// when coupAVerifier may already hold the next move.
				final String idPartie = idPartieCourante();
				final String coup = coupAVerifier;
				new SendDBJob(new Travail() {
					public Object executer() {
						DBCollection table = Socle.getDbMongo().getCollection("Chess_traces");
						// The newest human trace of this game for the checked move (highest _id
						// first, limit 1) receives the engine's best move. With no match, nothing
						// is updated.
						DBCursor c = table.find(new BasicDBObject("libChallenge", idPartie).append("position", coup).append("who", "human"))
								.sort(new BasicDBObject("_id", -1)).limit(1);
						if (c.hasNext()) {
							table.update(new BasicDBObject("_id", c.next().get("_id")),
									new BasicDBObject("$set", new BasicDBObject("bestmove", best)));
						}
						return null;
					}
				}, null).execute();
			}
		} else if ("mate".equals(demande)) {
			// Mate or stalemate detection after the opponent's move; nothing else happens here.
			finDePartie(r.optString("fin"), fen);
		} else if ("move".equals(demande)) {
			// The position before the engine move may already be over, in which case nothing is
			// played.
			if (finDePartie(r.optString("fin"), fen)) {
				return;
			}
			String fenApres = r.optString("fenApres");
			// analyseFEN compares the two positions and returns two squares separated by ":", each
			// a column letter followed by a row letter.
			String[] mvt = IA.analyseFEN(fen, fenApres).split(":");
			int orgCol = IA.getColonneFromLettre(mvt[0].substring(0, 1));
			int orgLig = IA.getLigneFromLettre(mvt[0].substring(1, 2));
			int dstCol = IA.getColonneFromLettre(mvt[1].substring(0, 1));
			int dstLig = IA.getLigneFromLettre(mvt[1].substring(1, 2));
			// Un roque déplace deux pièces : analyseFEN ne voit que la tour, le roi suit bestmove
			boolean roque = jeu.getCase(colonne(bestmove, 0), ligne(bestmove, 1)).getType() == Pion.ROI
					&& Math.abs(colonne(bestmove, 2) - colonne(bestmove, 0)) == 2;
			// The king test above reads the board before moveIA, while the king still stands on
			// its origin square. A king move of two columns, as from e8 to g8, is a castle.
			if (roque) {
				orgCol = colonne(bestmove, 0);
				orgLig = ligne(bestmove, 1);
				dstCol = colonne(bestmove, 2);
				dstLig = ligne(bestmove, 3);
			}
			gv.moveIA(orgCol, orgLig, dstCol, dstLig);
			if (roque) {
				// The king moved above; the rook is moved separately here.
				plateau.moveTourRock();
			}
			// A five-character bestmove carries the promotion piece as its fifth character. It is
			// applied to the destination square after the pawn has moved there.
			if (bestmove.length() == 5) {
				plateau.changeTypePion(dstCol, dstLig, Pion.getTypefromFEN(bestmove.substring(4, 5), "GB"));
			}
			// Clocks and turn switch only after every piece of the move is in place.
			gv.basculeChronos();
			gv.basculeJoueur();
			// The engine's mate count is stored, or "0" when it is absent.
			enregistrer("mvtMat", r.optString("mat", "0"));
			flagAideIA = true;
			// Logged as an IA trace with the position after the move.
			sendTraceMove("IA", fenApres, bestmove.substring(0, 4).toUpperCase());
			// A mate or stalemate reached by this move ends the game before it is saved as
			// running.
			if (finDePartie(r.optString("finApres"), fenApres)) {
				return;
			}
			sendUpdatePartie(jeu.getFEN("w"), "running", 0);
			// In a challenge, running out of player moves without mating is a loss: both chronos
			// stop and the result is stored as failed.
			if (jeu.getMode() == Jeu.MODE_JEU_EXERCICE && jeu.checkNbTourJoueur()) {
				jeu.stopChrono(1);
				jeu.stopChrono(2);
				gv.setFlagGagnant(true);
				sendScoreChallenge("failed");
				gv.popupNextStep("Nombre de coups épuisé sans mat : vous avez perdu !", "Echec");
			}
		}
	}

	/**
	 * "mat" : le camp qui n'a pas le trait gagne ; "pat" : égalité. Renvoie vrai si la partie est finie.
	 */
	private boolean finDePartie(String fin, String fen) {
		if ("mat".equals(fin)) {
			// The second FEN field is the side to move, which is the mated side. "b" means black
			// is mated, so white wins; anything else gives black the win.
			int gagnant = " b ".equals(" " + fen.split(" ")[1] + " ") ? Pion.BLANC : Pion.NOIR;
			// A square held by the winner, from caseCouleur, is passed along with the message.
			gv.affichageEchec(caseCouleur(fen, gagnant), "Echec et mat");
			return true;
		}
		if ("pat".equals(fin)) {
			// No square is given for a stalemate.
			gv.affichageEchec("", "Pat");
			return true;
		}
		return false;
	}

	/**
	 * Une case (ex. "E1") tenue par une pièce de la couleur donnée, dans l'orientation de la FEN.
	 */
	private static String caseCouleur(String fen, int couleur) {
		// Ranks are read in FEN order, top rank first, so y 0 is the first rank string.
		String[] rangees = fen.split(" ")[0].split("/");
		for (int y = 0; y < rangees.length; y++) {
			int x = 0;
			for (char c : rangees[y].toCharArray()) {
				// Digits skip that many empty squares, and letters are pieces, upper case for
				// white. The first piece of the asked colour wins. For the starting FEN and white,
				// rows 0 to 5 give no hit and nomCase(0, 6), the first white pawn, is returned.
				if (Character.isDigit(c)) {
					x += c - '0';
				} else {
					if (Character.isUpperCase(c) == (couleur == Pion.BLANC)) {
						return nomCase(x, y);
					}
					x++;
				}
			}
		}
		// No piece of that colour gives an empty name.
		return "";
	}

	private static String nomCase(int x, int y) {
		// Column letter followed by row letter, both from IA's mappings.
		return IA.getLettreFromColonne(x) + IA.getLettreFromLigne(y);
	}

	private static int colonne(String coup, int i) {
		// Reads the single character at index i of a move string, e.g. index 2 of "e2e4" is "e".
		return IA.getColonneFromLettre(coup.substring(i, i + 1));
	}

	private static int ligne(String coup, int i) {
		return IA.getLigneFromLettre(coup.substring(i, i + 1));
	}

	/**
	 * Traces and game records are keyed by the duel room online, by the challenge label in
	 * exercises, and by the IA game id otherwise.
	 */
	private String idPartieCourante() {
		switch (gv.getPlateau().getJeu().getMode()) {
			case Jeu.MODE_JEU_ONLINE: return conf.getParamPreferences("idPartieOnline");
			case Jeu.MODE_JEU_EXERCICE: return conf.getParamPreferences("libChallenge");
			default: return conf.getParamPreferences("idPartie");
		}
	}

	public void sendTraceMove(final String who, final String fen, final String move) {
		// bestmove starts empty; a later check answer fills it for human moves.
		final BasicDBObject doc = new BasicDBObject("libChallenge", idPartieCourante()).append("login", getLogin())
				.append("who", who).append("fen", fen).append("position", move).append("bestmove", "")
				.append("date", new Socle().today(1));
		Jeu jeu = gv.getPlateau().getJeu();
		// getNbCoupsJoueur() == 0 marks the first human move of an attempt.
		if (jeu.getMode() == Jeu.MODE_JEU_EXERCICE && "human".equals(who) && jeu.getPartie().getNbCoupsJoueur() == 0) {
			// Nouvelle tentative : seuls les coups de celle qui mate restent sous l'id du challenge (replay)
			new SendDBJob(new Travail() {
				public Object executer() {
					Socle.getDbMongo().getCollection("Chess_traces").remove(new BasicDBObject("libChallenge", doc.get("libChallenge")).append("login", doc.get("login")));
					return null;
				}
			}, null).execute();
		}
		// AsyncTask.execute runs tasks one at a time in submission order, so this insert follows
		// the delete queued above.
		inserer("Chess_traces", doc);
	}

	public void sendTrace(String message) {
		// Sent over the socket, not stored in the database.
		emettre("trace", json("message", message));
	}

	/**
	 * Annule le dernier coup du joueur et la réponse de l'IA : le plateau reprend la position d'avant.
	 */
	private void annulerDeplacement() {
		final String idPartie = idPartieCourante();
		// The undo item is disabled first, so a second tap cannot start another undo while this
		// one runs.
		setMenuRollback(false);
		new SendDBJob(new Travail() {
			public Object executer() {
				DBCollection table = Socle.getDbMongo().getCollection("Chess_traces");
				// The three newest traces not yet canceled are read newest first. The first two,
				// the IA reply and the player's move, are canceled, and the third's FEN is the
				// position to return to. With traces T1 to T5, T5 and T4 are canceled and T3's FEN
				// is loaded.
				DBCursor c = table.find(new BasicDBObject("libChallenge", idPartie).append("etat", new BasicDBObject("$ne", "canceled")))
						.sort(new BasicDBObject("_id", -1)).limit(3);
				int n = 0;
				String fen = FEN_DEPART;
				while (c.hasNext()) {
					DBObject t = c.next();
					if (n < 2) {
						table.update(new BasicDBObject("_id", t.get("_id")), new BasicDBObject("$set", new BasicDBObject("etat", "canceled")));
					} else {
						fen = t.get("fen").toString();
					}
					n++;
				}
				// With exactly two traces, both are canceled and the starting position is
				// returned. With fewer than two the result is null and the board is left as it is.
				return n >= 2 ? fen : null;
			}
		}, new Suite() {
			public void apres(Object fen) {
				if (fen == null) {
					return;
				}
				Jeu jeu = gv.getPlateau().getJeu();
				// The grid is cleared before the FEN is applied.
				jeu.resetGrille();
				jeu.setGrilleFromFen((String) fen, false);
				rafraichirIndices();
				// One IA turn is given back, the mate count reset, and the undo penalty taken.
				jeu.decreaseNbTourIA();
				enregistrer("mvtMat", "0");
				sendMajScore(Score.getPenaliteAnnulerDeplacement(), "soustract", "annulation");
				Toast.makeText(MainActivity.this, "Coup annulé : -" + Score.getPenaliteAnnulerDeplacement() + " points", Toast.LENGTH_SHORT).show();
			}
		}).execute();
	}

	/**
	 * Enregistre la partie IA ou online en cours ; une partie IA finie compte dans Chess_scores.
	 */
	public void sendUpdatePartie(String fen, final String status, final int couleurGagnant) {
		Plateau plateau = gv.getPlateau();
		Jeu jeu = plateau.getJeu();
		final int mode = jeu.getMode();
		// Only IA and online games are recorded; any other mode returns here.
		if (mode != Jeu.MODE_JEU_AUTO && mode != Jeu.MODE_JEU_ONLINE) {
			return;
		}
		final String idPartie = idPartieCourante();
		final String login = getLogin();
		final String nivIA = conf.getParamPreferences("niveauIA");
		String blancs = login;
		String noirs = "IA";
		if (mode == Jeu.MODE_JEU_ONLINE) {
			// joueurDuel "2" is the inviter, who plays white.
			boolean jeSuisBlanc = "2".equals(conf.getParamPreferences("joueurDuel"));
			blancs = jeSuisBlanc ? login : getJoueur1();
			noirs = jeSuisBlanc ? getJoueur1() : login;
		}
		// La FEN est toujours écrite blancs en bas, d'où couleurPionHaut 1
		BasicDBObject doc = new BasicDBObject("idPartie", idPartie).append("mode", mode)
				.append("joueur1", blancs).append("couleurJoueur1", Pion.BLANC).append("joueur2", noirs).append("couleurJoueur2", Pion.NOIR)
				.append("timerNoir", jeu.getChrono(1)).append("timerBlanc", jeu.getChrono(2))
				.append("joueurCourant", gv.getJoueurCourant()).append("couleurPionHaut", Pion.NOIR)
				.append("nivIA", Integer.parseInt(nivIA)).append("fen", fen).append("status", status)
				.append("winner", couleurGagnant).append("dateMaj", new Socle().today(1))
				.append("listePrisesBlancs", plateau.getListePrisesEffectivesBlancs())
				.append("listePrisesNoirs", plateau.getListePrisesEffectivesNoirs())
				.append("listeCasesReperes", jeu.getListeReperes());
		// A finished duel sets the player's status back to "Libre".
		if (mode == Jeu.MODE_JEU_ONLINE && "finished".equals(status)) {
			majLogin(new BasicDBObject("$set", new BasicDBObject("status", "Libre")));
		}
		new SendDBJob(new Travail() {
			public Object executer() {
				// Upsert without $set: the record for this id is replaced whole, or created on the
				// first save.
				Socle.getDbMongo().getCollection("Chess_parties").update(new BasicDBObject("idPartie", idPartie), doc, true, false);
				// Only a finished IA game with a winner counts, and a white win is the human's
				// success. A winner of 0 is not counted.
				if (mode == Jeu.MODE_JEU_AUTO && "finished".equals(status) && couleurGagnant != 0) {
					compterScoreIA(login, nivIA, couleurGagnant == Pion.BLANC ? "nbSuccess" : "nbFailed");
				}
				return null;
			}
		}, null).execute();
	}

	public void sendMajScore(int val, String methode, String comment) {
		Score score = gv.getPlateau().getScore();
		// Any method other than "add" subtracts. The in-memory score changes first, and its new
		// total is what gets written.
		if ("add".equals(methode)) {
			score.add(val);
		} else {
			score.soustract(val);
		}
		int nouveauScore = score.get();
		BasicDBObject maj = new BasicDBObject("score", nouveauScore);
		if ("pub".equals(comment)) {
			// La date de collecte des points bonus, que Login recopie à chaque démarrage
			maj.append("date_score", new Socle().today(1));
		}
		majLogin(new BasicDBObject("$set", maj));
		if (gv.getPlateau().getJeu().getMode() == Jeu.MODE_JEU_ONLINE) {
			// The opponent stores this as its scoreJoueur1 in the majScore case of recevoirSalle.
			envoyerSalle("majScore", "score", nouveauScore + "");
		}
	}

	public void sendMajLevel(int level) {
		// Kept both in preferences and in Chess_login.
		enregistrer("loginLevel", level + "");
		majLogin(new BasicDBObject("$set", new BasicDBObject("level", level)));
	}

	private void inserer(final String collection, final DBObject doc) {
		// Insert with no follow-up; a database failure is swallowed by SendDBJob.
		new SendDBJob(new Travail() {
			public Object executer() {
				Socle.getDbMongo().getCollection(collection).insert(doc);
				return null;
			}
		}, null).execute();
	}

	private void majLogin(final DBObject maj) {
		// The login is read at call time on the UI thread. The update has no upsert, so a missing
		// login document is not created.
		final String login = getLogin();
		new SendDBJob(new Travail() {
			public Object executer() {
				Socle.getDbMongo().getCollection("Chess_login").update(new BasicDBObject("login", login), maj);
				return null;
			}
		}, null).execute();
	}

	// ================================================================================
	// Challenges (mode 4)
	// ================================================================================

	public void modeExercice() {
		// The mode is set before restaurerJeu, so the restore runs in exercise mode.
		enregistrer("modeChallenge", "all");
		gv.getPlateau().getJeu().setMode(Jeu.MODE_JEU_EXERCICE);
		gv.restaurerJeu("item");
	}

	public void sendScoreChallenge(String result) {
		BasicDBObject doc = new BasicDBObject("login", getLogin()).append("idChallenge", conf.getParamPreferences("libChallenge"))
				.append("result", result).append("dateMaj", new Socle().today(1));
		// One document is inserted per attempt result.
		inserer("Chess_scores_challenge", doc);
	}

	// ================================================================================
	// Replays : parties célèbres, mes parties, parties du jour
	// ================================================================================

	public void visionnerPartiesCelebres() {
		new SendDBJob(new Travail() {
			public Object executer() throws JSONException {
				JSONArray jeux = lister(Socle.getDbMongo().getCollection("Chess_games").find().sort(new BasicDBObject("titre", 1)));
				// Two extra entries whose titles getGameSelected recognises as the player's own
				// games and today's games.
				jeux.put(json("titre", "Mes parties"));
				jeux.put(json("titre", "Parties du jour"));
				return jeux;
			}
		}, new Suite() {
			public void apres(Object jeux) {
				if (jeux != null) {
					gv.getPlateau().getJeu().dialogChoixGames((JSONArray) jeux);
				}
			}
		}).execute();
	}

	public void getGameSelected(final String titre) {
		final String login = getLogin();
		new SendDBJob(new Travail() {
			public Object executer() throws JSONException {
				DBCollection parties = Socle.getDbMongo().getCollection("Chess_parties");
				// Both special listings show finished IA games, newest first; any other title is
				// looked up in Chess_games.
				QueryBuilder requete = QueryBuilder.start("mode").is(Jeu.MODE_JEU_AUTO).and("status").is("finished");
				if ("Mes parties".equals(titre)) {
					return lister(parties.find(requete.and("joueur1").is(login).get()).sort(new BasicDBObject("dateMaj", -1)));
				}
				if ("Parties du jour".equals(titre)) {
					// String comparison against today(2): any dateMaj that sorts at or after
					// today's prefix counts as today.
					return lister(parties.find(requete.and("dateMaj").greaterThanEquals(new Socle().today(2)).get()).sort(new BasicDBObject("dateMaj", -1)));
				}
				DBObject jeu = Socle.getDbMongo().getCollection("Chess_games").findOne(new BasicDBObject("titre", titre));
				return jeu == null ? null : new JSONObject(jeu.toString());
			}
		}, new Suite() {
			public void apres(Object resultat) {
				Jeu jeu = gv.getPlateau().getJeu();
				// An empty list shows a toast, a list opens the chooser, and a single famous game
				// is replayed locally from its PGN. A title that is not found gives null, and
				// nothing happens.
				if (resultat instanceof JSONArray && ((JSONArray) resultat).length() == 0) {
					Toast.makeText(MainActivity.this, "Aucune partie", Toast.LENGTH_SHORT).show();
				} else if (resultat instanceof JSONArray) {
					jeu.dialogPartiesJour((JSONArray) resultat, titre);
				} else if (resultat != null) {
					JSONObject partie = (JSONObject) resultat;
					jeu.setMode(Jeu.MODE_JEU_LOCAL);
					jeu.chargementTracesFromPGN(partie.optString("pgn"), partie.optString("langage"));
				}
			}
		}).execute();
	}

	public void getTracesPartie(final String idPartie) {
		new SendDBJob(new Travail() {
			public Object executer() throws JSONException {
				// Ascending _id gives the traces in insertion order, which is the order they are
				// replayed in.
				return lister(Socle.getDbMongo().getCollection("Chess_traces").find(new BasicDBObject("libChallenge", idPartie))
						.sort(new BasicDBObject("_id", 1)));
			}
		}, new Suite() {
			public void apres(Object traces) {
				if (traces != null) {
					gv.getPlateau().getJeu().chargementTracesFromCloudnode((JSONArray) traces);
				}
			}
		}).execute();
	}

	// ================================================================================
	// Scores
	// ================================================================================

	public void afficherDetailScores(final String login) {
		new SendDBJob(new Travail() {
			public Object executer() throws JSONException {
				// All players by descending score. The two buttons open the per-level scores and
				// the duels of the given login.
				return lister(Socle.getDbMongo().getCollection("Chess_login").find().sort(new BasicDBObject("score", -1)));
			}
		}, new Suite() {
			public void apres(Object users) {
				if (users == null) {
					return;
				}
				new AlertDialog.Builder(MainActivity.this).setTitle("Classement")
						.setAdapter(new ScoreAdapter(MainActivity.this, ScoreUser.fromJson((JSONArray) users, login)), null)
						.setPositiveButton("Mes scores", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) { afficherScoresNiveaux(login); }
						})
						.setNeutralButton("Mes duels", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) { afficherDuels(login); }
						})
						.setNegativeButton("Fermer", null).show();
			}
		}).execute();
	}

	private void afficherScoresNiveaux(final String login) {
		new SendDBJob(new Travail() {
			public Object executer() throws JSONException {
				// One row per IA level; tapping a row lists that level's games.
				return lister(Socle.getDbMongo().getCollection("Chess_scores").find(new BasicDBObject("login", login)).sort(new BasicDBObject("nivIA", 1)));
			}
		}, new Suite() {
			public void apres(Object scores) {
				if (scores == null) {
					return;
				}
				final ArrayList<ScoreDetailUser> niveaux = ScoreDetailUser.fromJson((JSONArray) scores);
				new AlertDialog.Builder(MainActivity.this).setTitle("Scores par niveau")
						.setAdapter(new ScoreDetailAdapter(MainActivity.this, niveaux), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								afficherPartiesNiveau(login, niveaux.get(which).getNivIA());
							}
						})
						.setNegativeButton("Fermer", null).show();
			}
		}).execute();
	}

	private void afficherPartiesNiveau(final String login, final String nivIA) {
		new SendDBJob(new Travail() {
			public Object executer() throws JSONException {
				// Finished and aborted IA games at this level, newest first.
				DBObject requete = QueryBuilder.start("joueur1").is(login).and("mode").is(Jeu.MODE_JEU_AUTO)
						.and("nivIA").is(Integer.parseInt(nivIA)).and("status").in(new String[]{"finished", "aborted"}).get();
				return lister(Socle.getDbMongo().getCollection("Chess_parties").find(requete).sort(new BasicDBObject("dateMaj", -1)));
			}
		}, new Suite() {
			public void apres(Object parties) {
				if (parties == null) {
					return;
				}
				final ArrayList<ScoreDetailNiveauUser> liste = ScoreDetailNiveauUser.fromJson((JSONArray) parties);
				new AlertDialog.Builder(MainActivity.this).setTitle("Parties niveau " + nivIA)
						.setAdapter(new ScoreDetailNiveauAdapter(MainActivity.this, liste), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Replays the chosen game locally, with the player against "IA".
								Jeu jeu = gv.getPlateau().getJeu();
								jeu.setMode(Jeu.MODE_JEU_LOCAL);
								jeu.setJoueur1(login);
								jeu.setJoueur2("IA");
								getTracesPartie(liste.get(which).getIdPartie());
							}
						})
						.setNegativeButton("Fermer", null).show();
			}
		}).execute();
	}

	private void afficherDuels(final String login) {
		new SendDBJob(new Travail() {
			public Object executer() throws JSONException {
				// Finished online games in which the login is either player.
				DBObject requete = QueryBuilder.start("mode").is(Jeu.MODE_JEU_ONLINE).and("status").is("finished")
						.or(new BasicDBObject("joueur1", login), new BasicDBObject("joueur2", login)).get();
				return lister(Socle.getDbMongo().getCollection("Chess_parties").find(requete).sort(new BasicDBObject("dateMaj", -1)));
			}
		}, new Suite() {
			public void apres(Object parties) {
				if (parties == null) {
					return;
				}
				ArrayList<Duel> duels = new ArrayList<Duel>();
				JSONArray liste = (JSONArray) parties;
				for (int i = 0; i < liste.length(); i++) {
					duels.add(new Duel(liste.optJSONObject(i), login));
				}
				new AlertDialog.Builder(MainActivity.this).setTitle("Mes duels")
						.setAdapter(new DuelAdapter(MainActivity.this, duels), null)
						.setNegativeButton("Fermer", null).show();
			}
		}).execute();
	}

	// ================================================================================
	// Publicités
	// ================================================================================

	public void loadPubReward() {
		// Cleared first, so no previous ad is used while the new one loads.
		mRewardedAd = null;
		RewardedAd.load(this, conf.getParamPreferences("idPubReward"), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
			@Override
			public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
				mRewardedAd = rewardedAd;
				pub = false;
				// The collect button is enabled only when the collectePossible preference also
				// allows it.
				enregistrer("loadedAd", "true");
				if ("true".equals(conf.getParamPreferences("collectePossible"))) {
					viewDialog.setEtatButtonCollecte(true);
				}
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				// On failure mRewardedAd stays null.
				enregistrer("loadedAd", "false");
			}
		});
	}

	public void loadPubInterstitial() {
		mInterstitialAd = null;
		// A failed load leaves mInterstitialAd null, since no failure callback is overridden.
		InterstitialAd.load(this, conf.getParamPreferences("idPubInterstitiel"), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
				mInterstitialAd = interstitialAd;
			}
		});
	}

	public void sendInfosPub(int vue, int refus, int clic) {
		// View, refusal and click counters are stored as one dated document.
		BasicDBObject doc = new BasicDBObject("login", getLogin()).append("vue", vue).append("refus", refus)
				.append("clic", clic).append("date", new Socle().today(1));
		inserer("Chess_pub", doc);
	}

	// ================================================================================
	// Duel online (mode 3)
	// ================================================================================

	public void listeConnexions() {
		final String login = getLogin();
		new SendDBJob(new Travail() {
			public Object executer() throws JSONException {
				// All players in login order. Rows whose getFlagUser is true do not open a duel,
				// and Fermer returns to the main dialog.
				return lister(Socle.getDbMongo().getCollection("Chess_login").find().sort(new BasicDBObject("login", 1)));
			}
		}, new Suite() {
			public void apres(Object users) {
				if (users == null) {
					return;
				}
				final ArrayList<ConnexionUser> liste = ConnexionUser.fromJson((JSONArray) users, login);
				new AlertDialog.Builder(MainActivity.this).setTitle("Joueurs")
						.setAdapter(new ConnexionAdapter(MainActivity.this, liste), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (!liste.get(which).getFlagUser()) {
									choixDuel(liste.get(which).getLogin());
								}
							}
						})
						.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) { showDialog(); }
						}).show();
			}
		}).execute();
	}

	private void choixDuel(final String adversaire) {
		String[] choix = {"Partie normale", "Partie Blitz", "Reprendre une partie online"};
		new AlertDialog.Builder(this).setTitle(adversaire).setItems(choix, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Rows 0 and 1 send a new invitation; row 2 picks an earlier online game with this
				// opponent.
				switch (which) {
					case 0: invitSend(adversaire, "Normal", "new"); break;
					case 1: invitSend(adversaire, "Blitz", "new"); break;
					default: gv.selectPartieOnline(adversaire); break;
				}
			}
		}).show();
	}

	public void invitSend(String adversaire, String type, String status) {
		// modeOnline is "Blitz" only for the Blitz type; any other type, a resumed game included,
		// plays Normal. The toast appears whether or not the invitation is delivered.
		emettre("invitation", json("de", getLogin(), "a", adversaire, "type", type, "status", status,
				"modeOnline", "Blitz".equals(type) ? "Blitz" : "Normal"));
		Toast.makeText(this, "Invitation envoyée à " + adversaire, Toast.LENGTH_SHORT).show();
	}

	private void recevoirInvitation(final JSONObject invitation) {
		final String de = invitation.optString("de");
		final String type = invitation.optString("type");
		new AlertDialog.Builder(this).setTitle("Invitation").setCancelable(false)
				.setMessage(de + " vous invite à une partie (" + type + ")")
				.setPositiveButton("Accepter", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Room name is the inviter, the invitee and the acceptance time joined by
						// "-", and both sides join this name.
						String room = de + "-" + getLogin() + "-" + System.currentTimeMillis();
						// L'invité joue les noirs ; il entre dans la salle avant que l'invitant ne la connaisse
						demarrerDuel(de, room, 1, invitation.optString("modeOnline"));
						repondreInvitation(de, true, room, type);
					}
				})
				.setNegativeButton("Refuser", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// A refusal carries an empty room.
						repondreInvitation(de, false, "", type);
					}
				}).show();
	}

	private void repondreInvitation(String a, boolean accepte, String room, String type) {
		// The invitee's own score travels with the answer.
		emettre("reponseInvitation", json("de", getLogin(), "a", a, "accepte", accepte, "room", room, "type", type,
				"score", conf.getParamPreferences("score")));
	}

	private void recevoirReponseInvitation(JSONObject reponse) {
		String de = reponse.optString("de");
		// A refusal only shows a toast; no state changes.
		if (!reponse.optBoolean("accepte")) {
			Toast.makeText(this, "Invitation refusée par " + de, Toast.LENGTH_LONG).show();
			return;
		}
		String type = reponse.optString("type");
		// La partie choisie pour une reprise, lue avant que demarrerDuel ne la remplace par la salle
		String partieChoisie = conf.getParamPreferences("idPartieOnline");
		// L'invitant joue les blancs
		demarrerDuel(de, reponse.optString("room"), 2, "Blitz".equals(type) ? "Blitz" : "Normal");
		// Le score de l'invité, envoyé à la salle avant que l'invitant n'y entre
		enregistrer("scoreJoueur1", reponse.optString("score"));
		if ("RepriseOnline".equals(type)) {
			// For a resumed game, the saved game is loaded here and pushed to the room.
			sendPartie(reponse.optString("room"), partieChoisie);
		}
	}

	private void demarrerDuel(String adversaire, String room, int joueurDuel, String modeOnline) {
		// Joins the room first, then saves the duel state in one commit before the board is reset.
		emettre("rejoindre", json("room", room));
		conf.openEditor();
		conf.savePreferences("roomDuel", room);
		conf.savePreferences("loginDuel", adversaire);
		conf.savePreferences("joueurDuel", "" + joueurDuel);
		conf.savePreferences("joueurCourant", "2");
		conf.savePreferences("modeOnline", modeOnline);
		// Both blitz scores restart from Jeu.BLITZ_POINTS, and player 2 moves first.
		conf.savePreferences("scoreBlitzJoueur1", Jeu.BLITZ_POINTS);
		conf.savePreferences("scoreBlitzJoueur2", Jeu.BLITZ_POINTS);
		// The room also serves as the online game id for traces and Chess_parties.
		conf.savePreferences("idPartieOnline", room);
		conf.savePreferences("etatJeuOnline", "running");
		conf.commit();
		// Own pieces at the bottom: the top colour is black when joueurDuel equals Pion.BLANC, and
		// white otherwise.
		gv.getPlateau().setCouleurPionHaut(joueurDuel == Pion.BLANC ? Pion.NOIR : Pion.BLANC);
		gv.initJeu();
		gv.getPlateau().getJeu().setMode(Jeu.MODE_JEU_ONLINE);
		gv.setCouleurJoueurCourant(Pion.BLANC);
		// The player is marked busy and the online stake is taken.
		majLogin(new BasicDBObject("$set", new BasicDBObject("status", "Occupé")));
		sendMajScore(Score.getMiseOnline(), "soustract", "mise");
		Toast.makeText(this, "Duel contre " + adversaire, Toast.LENGTH_SHORT).show();
	}

	public void sendRemovePion(String room, int col, int rang) {
		// Each send method applies the change locally and then mirrors it to the room, where
		// recevoirSalle flips the coordinates.
		gv.getPlateau().removePion(col, rang);
		envoyerSalle("removePion", "x", col, "y", rang);
	}

	public void sendChangePion(String room, int col, int rang, int joueur, int idPion) {
		gv.getPlateau().changePion(col, rang, joueur, idPion);
		envoyerSalle("changePion", "x", col, "y", rang, "joueur", joueur, "type_pion", idPion);
	}

	public void sendPetitRock(String room, int joueur, int rang) {
		gv.getPlateau().moveTourPetitRock(rang, joueur);
		envoyerSalle("petitRock", "joueur", joueur, "y", rang);
	}

	public void sendGrandRock(String room, int joueur, int rang) {
		gv.getPlateau().moveTourGrandRock(rang, joueur);
		envoyerSalle("grandRock", "joueur", joueur, "y", rang);
	}

	public void sendSetJoueur(String room, int joueur, long temps) {
		setJoueur(joueur, temps);
		envoyerSalle("setJoueur", "joueur", joueur, "temps", temps);
	}

	public void sendChangeType(String room, int col, int rang, int type) {
		// No local change is made here; only the room is told.
		envoyerSalle("changeType", "x", col, "y", rang, "type_pion", type);
	}

	public void sendScore(String score) {
		String joueurDuel = conf.getParamPreferences("joueurDuel");
		// The own blitz score is stored under the own side number, and the receiver stores it
		// under the same key.
		enregistrer("scoreBlitzJoueur" + joueurDuel, score);
		envoyerSalle("score", "joueur", joueurDuel, "score", score);
	}

	public void sendTimeout(int couleur) {
		gv.endGameTimeoutOnlineBlitz(couleur);
		envoyerSalle("timeout", "couleur", couleur);
	}

	public void sendPartie(String room, String datePartie) {
		// Loads the game locally, then has the opponent load the same one.
		gv.getPlateau().getJeu().chargementPartie("datePartie", datePartie);
		envoyerSalle("partie", "datePartie", datePartie);
	}

	public void sendAbortedPartieOnline(final String dateMaj) {
		final String login = getLogin();
		new SendDBJob(new Travail() {
			public Object executer() {
				// Matches by date, own login as player 1 and online mode; only the first matching
				// game is updated.
				Socle.getDbMongo().getCollection("Chess_parties").update(
						new BasicDBObject("dateMaj", dateMaj).append("joueur1", login).append("mode", Jeu.MODE_JEU_ONLINE),
						new BasicDBObject("$set", new BasicDBObject("status", "aborted")));
				return null;
			}
		}, null).execute();
	}

	public void sendNotificationToFriends(String message) {
		emettre("notification", json("message", message));
	}

	/**
	 * Le joueur "joueur" prend le trait ; le chrono de l'autre est arrêté au temps donné.
	 */
	private void setJoueur(int joueur, long temps) {
		Jeu jeu = gv.getPlateau().getJeu();
		// The other player's chrono is given the reported time, started and stopped, then the new
		// player's chrono starts.
		int autre = joueur == GameView.joueur1 ? GameView.joueur2 : GameView.joueur1;
		enregistrer("joueurCourant", "" + joueur);
		jeu.setTimeWhenStopped(autre, temps);
		jeu.startChrono(autre);
		jeu.stopChrono(autre);
		jeu.startChrono(joueur);
		rafraichirIndices();
	}

	/**
	 * Recalcule les indices après un coup : à lancer avant la recherche suivante, jamais entre une recherche et son contrôle.
	 */
	public void rafraichirIndices() {
		if ("on".equals(conf.getParamPreferences("switchIndices"))) {
			gv.getPlateau().refreshIndices();
		}
	}

	/**
	 * Applique un message de l'adversaire, les coordonnées retournées (7 - x, 7 - y).
	 */
	private void recevoirSalle(JSONObject m) {
		Plateau plateau = gv.getPlateau();
		// The opponent sees the board turned round, so x 1, y 6 becomes 6, 1. Messages without
		// coordinates still compute 7 but never use it.
		int x = 7 - m.optInt("x");
		int y = 7 - m.optInt("y");
		switch (m.optString("type")) {
			case "removePion": plateau.removePion(x, y); break;
			case "changePion": plateau.changePion(x, y, m.optInt("joueur"), m.optInt("type_pion")); break;
			case "petitRock": plateau.moveTourPetitRock(y, m.optInt("joueur")); break;
			case "grandRock": plateau.moveTourGrandRock(y, m.optInt("joueur")); break;
			case "changeType": plateau.changeTypePion(x, y, m.optInt("type_pion")); break;
			case "setJoueur":
				// After the turn changes, the position is sent for a mate check.
				setJoueur(m.optInt("joueur"), m.optLong("temps"));
				checkMateStockfish();
				break;
			case "score": enregistrer("scoreBlitzJoueur" + m.optString("joueur"), m.optString("score")); break;
			case "majScore": enregistrer("scoreJoueur1", m.optString("score")); break;
			case "timeout": gv.endGameTimeoutOnlineBlitz(m.optInt("couleur")); break;
			case "partie": plateau.getJeu().chargementPartie("datePartie", m.optString("datePartie")); break;
			// Unknown types are ignored.
			default: break;
		}
	}

	/**
	 * Message de salle : "type" du message, puis les paires clé, valeur données.
	 */
	private void envoyerSalle(String type, Object... cleValeurs) {
		// Copies the six fixed entries into an array sized for the extra pairs, then appends them.
		// envoyerSalle("removePion", "x", 3, "y", 4) sends type, room, login, x 3 and y 4.
		// cleValeurs must hold key, value pairs.
		Object[] message = Arrays.copyOf(new Object[] {"type", type, "room", conf.getParamPreferences("roomDuel"), "login", getLogin()},
				6 + cleValeurs.length);
		System.arraycopy(cleValeurs, 0, message, 6, cleValeurs.length);
		emettre("salle", json(message));
	}

	// ================================================================================
	// Outils : socket, préférences, base
	// ================================================================================

	/**
	 * Les messages du serveur arrivent sur le thread du socket : ils sont traités sur le thread UI.
	 */
	private void ecouter(String evenement, final Consumer<JSONObject> traitement) {
		// The first argument must be a JSON object; any other payload type fails the cast.
		mSocket.on(evenement, new Emitter.Listener() {
			public void call(final Object... args) {
				runOnUiThread(new Runnable() {
					public void run() { traitement.accept((JSONObject) args[0]); }
				});
			}
		});
	}

	private void emettre(String evenement, JSONObject data) {
		mSocket.emit(evenement, data);
	}

	/**
	 * Un objet JSON à partir de paires clé, valeur.
	 */
	private static JSONObject json(Object... cleValeurs) {
		JSONObject data = new JSONObject();
		try {
			// Keys sit at even indexes with their values right after, so an odd count runs past
			// the end. A JSONException becomes an IllegalStateException, which SendDBJob turns
			// into a null result when it is raised inside a job.
			for (int i = 0; i < cleValeurs.length; i += 2) {
				data.put((String) cleValeurs[i], cleValeurs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return data;
	}

	private void enregistrer(String param, String valeur) {
		// Opens, writes and commits a single key.
		conf.openEditor();
		conf.savePreferences(param, valeur);
		conf.commit();
	}

	private static JSONArray lister(DBCursor cursor) throws JSONException {
		JSONArray liste = new JSONArray();
		// Each document is turned into text and parsed back. An empty cursor gives an empty array,
		// not null, which getGameSelected tells apart from a failure.
		while (cursor.hasNext()) {
			liste.put(new JSONObject(cursor.next().toString()));
		}
		return liste;
	}

	/**
	 * Work run off the UI thread; its return value is handed to the Suite.
	 */
	private interface Travail {
		Object executer() throws JSONException;
	}

	/**
	 * Runs on the UI thread with the Travail result, or with null after a handled failure.
	 */
	private interface Suite {
		void apres(Object resultat);
	}

	/**
	 * Travail en base hors du thread UI ; la suite reçoit null si la base n'a pas répondu.
	 */
	private class SendDBJob extends AsyncTask<String, Void, Object> {
		private final Travail travail;
		private final Suite suite;

		SendDBJob(Travail travail, Suite suite) {
			this.travail = travail;
			this.suite = suite;
		}

		/**
		 * Jobs are started with execute(), so they run one after another in submission order.
		 */
		@Override
		protected Object doInBackground(String... strings) {
			try {
				// The database connection is opened lazily by the first job that needs it.
				if (Socle.getDbMongo() == null) {
					Socle.initDBChess(MainActivity.this);
				}
				return travail.executer();
			} catch (MongoTimeoutException | IllegalStateException | JSONException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object resultat) {
			// Runs on the UI thread; jobs with no follow-up pass a null Suite.
			if (suite != null) {
				suite.apres(resultat);
			}
		}
	}
}

package com.zenvitix.chess;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;

import host.Device;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app as the host does, against the stand-in servers (MongoDB, game server with
 * stockfish, web server) started once for the JVM; each test starts from the data file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

	protected ActivityController<MainActivity> controller;
	protected MainActivity main;
	protected GameView gv;

	@Before
	public void serveurs() {
		standin.StandIns.startAll();
		standin.MongoStandIn.reset();
		standin.WebStandIn.setGestionPub("off");
		Device.enableMedia();
	}

	@After
	public void arret() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		Device.idle();
	}

	protected static Context contexte() {
		return RuntimeEnvironment.getApplication();
	}

	/** Préférences de l'app, par paires clé, valeur. */
	protected static void prefs(String... cleValeurs) {
		SharedPreferences.Editor e = contexte().getSharedPreferences("options", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < cleValeurs.length; i += 2) {
			e.putString(cleValeurs[i], cleValeurs[i + 1]);
		}
		e.commit();
	}

	protected static String pref(String cle) {
		return new com.zenvitix.chess.Config(contexte()).getParamPreferences(cle);
	}

	protected static DB base() {
		if (Socle.getDbMongo() == null) {
			Socle.initDBChess(contexte());
		}
		return Socle.getDbMongo();
	}

	/** Un compte dans Chess_login. */
	protected static void compte(String login, int score, int pin) {
		base().getCollection("Chess_login").insert(new BasicDBObject("login", login).append("score", score)
				.append("level", 1).append("profil", "user").append("status", "Absent").append("date_score", "2020-01-01 00:00:00")
				.append("token", "t").append("pin", pin).append("connexions", 0).append("connexions_delta", 0)
				.append("date_maj", "2020-01-01 00:00:00").append("date_creation", "2020-01-01 00:00:00"));
	}

	/** Lance MainActivity comme l'app le fait (après le splash) et crée la surface du plateau. */
	protected MainActivity lancer() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		gv = Device.createSurface(main);
		Device.showWindow(main);
		return main;
	}

	/** Un joueur connu, connecté, son menu principal affiché. */
	protected MainActivity connecte(String login, int score) {
		compte(login, score, 1234);
		prefs("login", login, "score", "" + score);
		lancer();
		// le dialogue de progression de la vérification du login vient avant le menu
		attendre(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
		return main;
	}

	protected static void attendre(BooleanSupplier condition) {
		assertTrue("condition non atteinte", Device.idleUntil(condition, 30000));
	}

	/** Fait tourner l'app (boucle de jeu comprise) jusqu'à la condition. */
	protected void jouerJusqua(BooleanSupplier condition) {
		long fin = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition non atteinte", System.currentTimeMillis() < fin);
			Device.runFor(gv, 100);
		}
	}

	protected static AlertDialog alerte() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Un toucher au centre de la case (col, ligne) du plateau. */
	protected void toucher(int col, int ligne) {
		int l = Pion.getPionLargeurFinale();
		int x = Plateau.mappingPositionPixelX(col, l) + l / 2;
		int y = Plateau.mappingPositionPixelY(ligne, l) + l / 2;
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		gv.onTouchEvent(ev);
		ev.recycle();
		Device.idle();
	}

	/** Un coup en notation "E2E4" joué par deux touchers. */
	protected void jouer(String coup) {
		toucher(IA.getColonneFromLettre(coup.substring(0, 1)), IA.getLigneFromLettre(coup.substring(1, 2)));
		toucher(IA.getColonneFromLettre(coup.substring(2, 3)), IA.getLigneFromLettre(coup.substring(3, 4)));
	}

	protected String fen() {
		return gv.getPlateau().getJeu().getFEN("w").split(" ")[0];
	}
}

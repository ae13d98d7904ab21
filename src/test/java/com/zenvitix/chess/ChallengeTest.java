/*
 * Drives challenge mode end to end as a connected player: defis logs the player in and opens the
 * challenges, moves are played by touching squares, and each test then checks the board FEN, the
 * drawn texts, dialogs, stored preferences and documents in Chess_traces, Chess_scores_challenge
 * and Chess_pub. echouer chains the usual failure path: a non-mating move, the engine's note on
 * it, closing the lost popup, and waiting for the first position to come back. popup and
 * jouerJusqua keep the game loop running while they wait, whereas attendre only idles the app.
 * cadreDessine and texteAffiche render one frame onto an overriding Canvas to record its draw
 * calls.
 */
package com.zenvitix.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import host.Device;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Les challenges, mat en n coups (mode 4). */
public class ChallengeTest extends AppTest {

	/**
	 * Challenge identifiers as stored in the libChallenge preference and in score documents; DEFI1
	 * loads first, and DEFI2 loads after DEFI1 is won.
	 */
	private static final String DEFI1 = "template_2024-01-10 09:00:00_mat_1";
	private static final String DEFI2 = "template_2024-01-11 09:00:00_mat_1";

	@Test
	public void lePremierDefiSeChargeAvecSonNombreDeCoups() {
		defis("ChUn", 100);
		assertEquals("6k1/5ppp/8/8/1n6/8/5PPP/R5K1", fen());
		// These markers are expected as soon as the challenge loads, before any move is played.
		assertTrue(gv.getPlateau().getJeu().getCase(2, 2).isRepere());
		assertTrue(gv.getPlateau().getJeu().getCase(1, 4).isRepere());
		assertTrue(texteAffiche(), texteAffiche().contains("N° 1 : mat en 1 coup (0/1)"));
	}

	@Test
	public void leCoupQuiMateReussitEtChargeLeDefiSuivant() {
		defis("ChDeux", 100);
		jouer("A1A8");
		AlertDialog fin = popup("Challenge gagné");
		// The score is read only once the engine has traced its note on the move, so the +1
		// checked after the click comes from closing the win popup alone.
		int avant = noteEtScore("A1A8");
		assertEquals(1, base().getCollection("Chess_scores_challenge")
				.count(new BasicDBObject("login", "ChDeux").append("idChallenge", DEFI1).append("result", "success")));
		cliquer(fin);
		// Loading the next challenge is asynchronous, so the wait needs both the new preference
		// and the new position prefix.
		attendre(() -> DEFI2.equals(pref("libChallenge")) && fen().startsWith("r1bqkb1r/pppp1ppp/2n2n2/4p2Q"));
		assertEquals("" + (avant + 1), pref("score"));
		assertEquals("1", pref("idChallenge"));
	}

	@Test
	public void unMauvaisCoupEchoueEtRedonneLeMemeDefi() {
		defis("ChTrois", 100);
		echouer();
		assertEquals(1, base().getCollection("Chess_traces").count(new BasicDBObject("libChallenge", DEFI1).append("who", "IA")));
		assertEquals(1, base().getCollection("Chess_scores_challenge")
				.count(new BasicDBObject("login", "ChTrois").append("idChallenge", DEFI1).append("result", "failed")));
		// A failure costs one point, 100 to 99, and the challenge index stays at 0 so the same
		// challenge is offered again.
		assertEquals("99", pref("score"));
		assertEquals("0", pref("idChallenge"));
		assertEquals(1, gv.getPlateau().getJeu().getPartie().getNbTentativesKO());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void apresDeuxEchecsLIndicePayeEnPointsMontreLeCoupDuMoteur() {
		defis("ChQuatre", 100);
		echouer();
		AlertDialog perdu = alerte();
		toucherAide();
		// After a single failure the help touch opens nothing new, so the latest alert is still
		// the lost popup.
		assertTrue(alerte() == perdu);
		echouer();
		toucherAide();
		AlertDialog offre = alerte();
		assertEquals("Visualiser l'indice pour 10 points", shadowOf(offre).getMessage().toString());
		assertFalse(gv.getPlateau().getJeu().getCase(0, 0).isRepere());
		cliquer(offre);
		// The two failures cost 2 points and the hint costs 10: 100 - 2 - 10 = 88.
		assertEquals("88", pref("score"));
		// The hint markers appear only when the engine's move arrives, so the game loop must keep
		// running.
		jouerJusqua(() -> gv.getPlateau().getJeu().getCase(0, 0).isRepere());
		assertTrue(gv.getPlateau().getJeu().getCase(0, 7).isRepere());
		assertTrue(cadreDessine(0, 0) && cadreDessine(0, 7));
	}

	@Test
	public void apresDeuxEchecsEtEnDepassementLAideNOuvreQuUneOffre() {
		defis("ChHuit", 100);
		echouer();
		echouer();
		// Advances the main looper by 61 seconds so that getDepassement(2) returns 2; the help
		// touch must then open exactly one more dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(2, gv.getPlateau().getJeu().getDepassement(2));
		assertEquals("false", pref("flag_help_used"));
		int ouverts = ShadowDialog.getShownDialogs().size();
		toucherAide();
		assertEquals(ouverts + 1, ShadowDialog.getShownDialogs().size());
		assertEquals("Visualiser l'indice pour 10 points", shadowOf(alerte()).getMessage().toString());
	}

	@Test
	public void apresDeuxEchecsLIndiceParLaPubMontreLeCoupDuMoteur() {
		// With ads on, the hint goes through an ad consent dialog instead of points, so only the
		// two failures are deducted (98).
		prefs("gestionPub", "on");
		defis("ChCinq", 100);
		echouer();
		echouer();
		toucherAide();
		AlertDialog offre = alerte();
		assertEquals("Accord affichage annonce", shadowOf(offre).getTitle().toString());
		assertFalse(gv.getPlateau().getJeu().getCase(0, 0).isRepere());
		cliquer(offre);
		jouerJusqua(() -> gv.getPlateau().getJeu().getCase(0, 0).isRepere());
		assertTrue(gv.getPlateau().getJeu().getCase(0, 7).isRepere());
		assertEquals("98", pref("score"));
		// The ad view is written to Chess_pub asynchronously, hence the wait.
		attendre(() -> base().getCollection("Chess_pub").count(new BasicDBObject("login", "ChCinq").append("vue", 1)) == 1);
	}

	@Test
	public void leDernierDefiReussiFelicite() {
		// Index 2 loads the third and last challenge, a mate in 2.
		prefs("idChallenge", "2");
		defis("ChSix", 100);
		assertEquals("Q4rk1/pp2pppp/8/8/8/8/1q3PPP/3R2K1", fen());
		assertTrue(texteAffiche().contains("N° 3 : mat en 2 coups (0/2)"));
		jouer("A8F8");
		// Waits for the engine's reply and the end of its animation before the second move, so the
		// touches are not handled while a piece is still moving.
		jouerJusqua(() -> fen().equals("5k2/pp2pppp/8/8/8/8/1q3PPP/3R2K1") && !gv.getPlateau().isMoving());
		jouer("D1D8");
		AlertDialog fin = popup("Challenge gagné");
		int avant = noteEtScore("D1D8");
		cliquer(fin);
		assertEquals("Félicitations, vous avez terminé les 3 challenges !", ShadowToast.getTextOfLatestToast());
		// On this mate in 2 the score rises by 2, where the mate-in-1 test rises by 1.
		assertEquals("" + (avant + 2), pref("score"));
	}

	@Test
	public void laListeDeReplayRejoueLaTentativeQuiMate() {
		defis("ChSept", 100);
		echouer();
		jouer("A1A8");
		popup("Challenge gagné");
		String apres = fen();
		shadowOf(main).clickMenuItem(R.id.menu_replay);
		attendre(() -> alerte().isShowing() && "Choix sauvegarde".equals(shadowOf(alerte()).getTitle().toString()));
		AlertDialog liste = alerte();
		Spinner choix = liste.findViewById(R.id.dates);
		// The list holds one entry even though this challenge had one failure and one success.
		assertEquals(1, choix.getCount());
		assertEquals(DEFI1, choix.getItemAtPosition(0));
		cliquer(liste);
		// The replay flag goes true and then back to false; the board first shows the challenge
		// start and then returns to the mated position.
		jouerJusqua(() -> "true".equals(pref("replay")));
		assertEquals("6k1/5ppp/8/8/1n6/8/5PPP/R5K1", fen());
		jouerJusqua(() -> "false".equals(pref("replay")));
		assertEquals(apres, fen());
	}

	/** Un joueur connecté ouvre les challenges depuis le menu principal. */
	private void defis(String login, int score) {
		connecte(login, score);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_exos).performClick();
		// Excluding the standard opening prefix ends the wait only after the challenge position
		// has replaced the default board.
		attendre(() -> pref("libChallenge").startsWith("template_") && gv.getPlateau().getJeu().getMode() == Jeu.MODE_JEU_EXERCICE
				&& !fen().startsWith("rnbqkbnr"));
	}

	/** Un coup sans mat au premier défi : le moteur répond, le défi est perdu puis repris. */
	private void echouer() {
		// Records the newest noted G2G3 trace first, so the wait below sees a new note and not one
		// left by an earlier failure.
		Object avant = note("G2G3");
		jouer("G2G3");
		AlertDialog perdu = popup("Challenge perdu");
		attendre(() -> note("G2G3") != null && !note("G2G3").equals(avant));
		cliquer(perdu);
		attendre(() -> fen().equals("6k1/5ppp/8/8/1n6/8/5PPP/R5K1"));
	}

	/** Le dernier coup tracé que le moteur a noté (sa réponse arrivée, ses repères posés), ou null. */
	private static Object note(String coup) {
		// A non-empty bestmove keeps only the traces the engine has answered, and sorting by _id
		// descending returns the newest one.
		DBObject trace = base().getCollection("Chess_traces").findOne(new BasicDBObject("position", coup)
				.append("bestmove", new BasicDBObject("$ne", "")), null, new BasicDBObject("_id", -1));
		return trace == null ? null : trace.get("_id");
	}

	/** Attend la note du coup par le moteur (tracée après son bonus) et rend le score. */
	private static int noteEtScore(String coup) {
		// Exactly one trace must hold the engine's bestmove equal to the played move.
		attendre(() -> base().getCollection("Chess_traces").count(new BasicDBObject("position", coup).append("bestmove", coup)) == 1);
		return Integer.parseInt(pref("score"));
	}

	private AlertDialog popup(String titre) {
		jouerJusqua(() -> alerte() != null && alerte().isShowing() && titre.equals(shadowOf(alerte()).getTitle().toString()));
		return alerte();
	}

	private static void cliquer(AlertDialog dialogue) {
		// The positive button may be enabled later than the dialog is shown, so a click before
		// that would be lost.
		attendre(() -> dialogue.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		dialogue.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	/** Le bouton d'aide, sous le plateau en portrait. */
	private void toucherAide() {
		// Aims 100 px left of the board's right edge and 150 px below its bottom edge, where the
		// help button sits in portrait.
		int x = (int) (8 * Plateau.largeurCaseFinale) - 100;
		int y = (int) (8 * Plateau.hauteurCaseFinale) + Plateau.decalageY + 150;
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		gv.onTouchEvent(ev);
		ev.recycle();
		Device.idle();
	}

	/** Un cadre (repère) dessiné sur la case, dans une image du plateau (un BitmapDrawable ne se dessine à sa place qu'en graphisme natif). */
	private boolean cadreDessine(int col, int ligne) {
		int l = (int) Plateau.largeurCaseFinale;
		int x = Plateau.mappingPositionPixelX(col, l);
		int y = Plateau.mappingPositionPixelY(ligne, l);
		// A one-slot array lets the anonymous Canvas set a result that the method can read after
		// drawing.
		boolean[] vu = new boolean[1];
		gv.doDraw(new Canvas(Bitmap.createBitmap(gv.getWidth(), gv.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				// This drawBitmap overload draws nothing and only records whether any bitmap's
				// destination starts at the square's pixel origin with exactly one square's width.
				vu[0] |= dst.left == x && dst.top == y && dst.width() == l;
			}
		});
		return vu[0];
	}

	/** Les textes que dessine une image du plateau. */
	private String texteAffiche() {
		StringBuilder textes = new StringBuilder();
		gv.doDraw(new Canvas(Bitmap.createBitmap(gv.getWidth(), gv.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String texte, float x, float y, Paint paint) {
				// Only this drawText overload is recorded, one string per line, and nothing is
				// drawn.
				textes.append(texte).append('\n');
			}
		});
		return textes.toString();
	}
}

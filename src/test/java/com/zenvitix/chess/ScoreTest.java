/*
 * Covers the ranking, per-level results, duels, bonus collection with and without ads, and the
 * interstitial after won challenges. Each test seeds the Chess_* collections, drives menus and
 * dialogs, and waits on database rows and prefs. partieEnCours and partieFinie start games through
 * execNewGameIAdirect and wait for their status in Chess_parties, so list contents are settled
 * before a dialog opens. dialogue waits for a showing alert with a given title, and ligne builds a
 * row through that alert's adapter, so the checks read what the list would display.
 * redemarrerPendantLAttente shuts the activity and starts again from the splash, to check that a
 * collected bonus is still waiting.
 */
package com.zenvitix.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import host.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Le classement, les scores par niveau, les duels, les points bonus et les publicités. */
public class ScoreTest extends AppTest {

	@Test
	public void leClassementSuitLeScoreEtGriseLeJoueur() {
		// Scores of 900 and 5 put ScMoi, at 300, in the middle. Only that row, index 1, has a
		// light grey score background.
		compte("ScHaut", 900, 1);
		compte("ScBas", 5, 1);
		connecte("ScMoi", 300);
		ShadowDialog.getLatestDialog().findViewById(R.id.logo).performClick();
		AlertDialog classement = dialogue("Classement");
		String[] ordre = {"ScHaut", "ScMoi", "ScBas"};
		assertEquals(ordre.length, classement.getListView().getAdapter().getCount());
		for (int i = 0; i < ordre.length; i++) {
			View ligne = ligne(classement, i);
			assertEquals(ordre[i], texte(ligne, R.id.user));
			Drawable fond = ligne.findViewById(R.id.score).getBackground();
			assertEquals(i == 1, fond instanceof ColorDrawable && ((ColorDrawable) fond).getColor() == Color.LTGRAY);
		}
		assertEquals("300", texte(ligne(classement, 1), R.id.score));
	}

	@Test
	public void lesResultatsParNiveauComptentLesPartiesDansLOrdreDesNiveaux() {
		connecte("ScNiveau", 100);
		// niveau0 ends with one win (winner square E1), one loss (E8) and one game left running,
		// which counts as aborted. niveau1 has one win. The rows must follow level order even
		// though niveau1 was played first.
		partieFinie(IA.niveau1, null, "E1");
		partieEnCours(IA.niveau0);
		partieFinie(IA.niveau0, null, "E8");
		partieFinie(IA.niveau0, null, "E1");
		AlertDialog niveaux = mesScores();
		assertEquals(2, niveaux.getListView().getAdapter().getCount());
		String[][] attendu = {{IA.niveau0, "1", "1", "1"}, {IA.niveau1, "1", "0", "0"}};
		int[] colonnes = {R.id.nivia, R.id.success, R.id.failed, R.id.aborted};
		for (int i = 0; i < attendu.length; i++) {
			for (int c = 0; c < colonnes.length; c++) {
				assertEquals(attendu[i][c], texte(ligne(niveaux, i), colonnes[c]));
			}
		}
	}

	@Test
	public void lesPartiesDUnNiveauSontColoreesEtUneSeRejoue() {
		connecte("ScReplay", 100);
		String abandonnee = partieEnCours(IA.niveau0);
		// The won game plays E2E4 first, so its replay has a position to reach. fenGagnee is taken
		// at the moment the game ends.
		String gagnee = partieFinie(IA.niveau0, "E2E4", "E1");
		String fenGagnee = fen();
		partieFinie(IA.niveau0, null, "E8");
		shadowOf(mesScores()).clickOnItem(0);
		AlertDialog parties = dialogue("Parties niveau " + IA.niveau0);
		ListView liste = parties.getListView();
		assertEquals(3, liste.getAdapter().getCount());
		int aRejouer = -1;
		for (int i = 0; i < 3; i++) {
			String id = ((ScoreDetailNiveauUser) liste.getAdapter().getItem(i)).getIdPartie();
			int couleur = ((TextView) ligne(parties, i).findViewById(R.id.datemaj)).getCurrentTextColor();
			aRejouer = gagnee.equals(id) ? i : aRejouer;
			// Expected colours: the won game green rgb(0,128,106), the one left running grey
			// rgb(131,131,131), the lost one red.
			assertEquals(gagnee.equals(id) ? Color.rgb(0, 128, 106) : abandonnee.equals(id) ? Color.rgb(131, 131, 131) : Color.RED, couleur);
		}
		shadowOf(parties).clickOnItem(aRejouer);
		attendre(() -> "true".equals(pref("replay")));
		// Replaying the won game must reach the position the board showed when it ended.
		jouerJusqua(() -> fen().equals(fenGagnee));
	}

	@Test
	public void lesDuelsNommentLeGagnant() {
		// ScDuel's finished online games are against ScRival (Black, ScRival, wins) and against
		// ScAmi (Black, ScDuel, wins). The running game and the game between the other two are
		// left out, so there are two rows, the later one first.
		duel("ScDuel", "ScRival", Pion.NOIR, "2024-05-02 10:00:00", "finished");
		duel("ScAmi", "ScDuel", Pion.NOIR, "2024-05-01 10:00:00", "finished");
		duel("ScDuel", "ScAmi", Pion.BLANC, "2024-05-03 10:00:00", "running");
		duel("ScAmi", "ScRival", Pion.BLANC, "2024-05-04 10:00:00", "finished");
		connecte("ScDuel", 100);
		shadowOf(main).clickMenuItem(R.id.menu_scores);
		// The neutral button of the ranking dialog opens the duels list.
		dialogue("Classement").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Device.idle();
		AlertDialog duels = dialogue("Mes duels");
		assertEquals(2, duels.getListView().getAdapter().getCount());
		assertEquals("2024-05-02", texte(ligne(duels, 0), R.id.date));
		assertEquals("ScRival", texte(ligne(duels, 0), R.id.adversaire));
		assertEquals("ScRival", texte(ligne(duels, 0), R.id.winner));
		assertEquals("ScAmi", texte(ligne(duels, 1), R.id.adversaire));
		assertEquals("ScDuel", texte(ligne(duels, 1), R.id.winner));
	}

	@Test
	public void sansPubLeBonusDonneVingtPointsPuisAttendSixHeures() {
		prefs("gestionPub", "off");
		connecte("ScBonus", 100);
		Button collecte = ShadowDialog.getLatestDialog().findViewById(R.id.btn_collecte);
		assertTrue(collecte.isEnabled());
		// The gift badge shows while a bonus can be collected and is gone once it is taken.
		assertEquals(View.VISIBLE, main.findViewById(R.id.pastilleGift).getVisibility());
		collecte.performClick();
		Device.idle();
		gagneVingtPoints("ScBonus");
		assertEquals(View.GONE, main.findViewById(R.id.pastilleGift).getVisibility());
		dialogue("Gains").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.idle();
		Button apres = ShadowDialog.getLatestDialog().findViewById(R.id.btn_collecte);
		assertFalse(apres.isEnabled());
		assertEquals("Collecter des points dans 6 heures", apres.getText().toString());
		redemarrerPendantLAttente("ScBonus", "off");
	}

	@Test
	public void avecPubLeBonusPasseParLAnnonceRecompensee() {
		prefs("gestionPub", "on");
		connecte("ScPub", 100);
		Button collecte = ShadowDialog.getLatestDialog().findViewById(R.id.btn_collecte);
		attendre(collecte::isEnabled);
		// The ad is kept so that a new one can be seen to replace it after it is used.
		RewardedAd annonce = main.mRewardedAd;
		assertNotNull(annonce);
		collecte.performClick();
		Device.idle();
		gagneVingtPoints("ScPub");
		dialogue("Gains");
		// The view is logged in Chess_pub for this login with vue 1.
		attendre(() -> base().getCollection("Chess_pub").findOne(new BasicDBObject("login", "ScPub").append("vue", 1)) != null);
		attendre(() -> main.mRewardedAd != null && main.mRewardedAd != annonce);
		redemarrerPendantLAttente("ScPub", "on");
	}

	@Test
	public void avecPubUnInterstitielSuitChaqueQuatriemeChallengeGagne() {
		// nbChallengesJoues starts at 2. The first win makes it 3 and the interstitial stays the
		// same; the second win brings it back to 0 and a new interstitial is loaded.
		prefs("gestionPub", "on", "nbChallengesJoues", "2", "idChallenge", "0");
		connecte("ScChallenge", 100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_exos).performClick();
		jouerJusqua(() -> fen().equals("6k1/5ppp/8/8/1n6/8/5PPP/R5K1"));
		InterstitialAd avant = main.mInterstitialAd;
		assertNotNull(avant);
		gagnerChallenge("A1A8");
		assertSame(avant, main.mInterstitialAd);
		assertEquals("3", pref("nbChallengesJoues"));
		jouerJusqua(() -> fen().equals("r1bqkb1r/pppp1ppp/2n2n2/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR"));
		gagnerChallenge("H5F7");
		assertEquals("0", pref("nbChallengesJoues"));
		attendre(() -> main.mInterstitialAd != null && main.mInterstitialAd != avant);
	}

	/** Une partie contre l'IA au niveau donné, finie par le mat que l'IA annonce ; renvoie son idPartie. */
	private String partieFinie(String niveau, String coup, String caseGagnant) {
		String idPartie = partieEnCours(niveau);
		if (coup != null) {
			jouer(coup);
			// Waits until it is joueur2's turn, nothing moves and two traces exist for this
			// idPartie.
			jouerJusqua(() -> gv.getJoueurCourant() == GameView.joueur2 && !gv.getPlateau().isMoving()
					&& base().getCollection("Chess_traces").count(new BasicDBObject("libChallenge", idPartie)) == 2);
		}
		// The mate is announced directly with the given winner square, and the stored status must
		// then become finished.
		gv.affichageEchec(caseGagnant, "Echec et mat");
		attendre(() -> "finished".equals(statut(idPartie)));
		return idPartie;
	}

	/** Une nouvelle partie contre l'IA, une fois enregistrée (deux parties n'ont pas le même idPartie). */
	private String partieEnCours(String niveau) {
		main.execNewGameIAdirect(niveau);
		// The pref is read right after the new game starts; the row is then awaited as running.
		String idPartie = pref("idPartie");
		attendre(() -> "running".equals(statut(idPartie)));
		return idPartie;
	}

	private static Object statut(String idPartie) {
		DBObject partie = base().getCollection("Chess_parties").findOne(new BasicDBObject("idPartie", idPartie));
		// Returns null while the row is not yet stored, so attendre keeps polling.
		return partie == null ? null : partie.get("status");
	}

	private void gagnerChallenge(String coup) {
		jouer(coup);
		jouerJusqua(() -> alerte() != null && alerte().isShowing() && "Challenge gagn\u00e9".equals(titre(alerte())));
		AlertDialog popup = alerte();
		// Clicks only once the OK button is enabled.
		attendre(() -> popup.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	private void gagneVingtPoints(String login) {
		// Integer.equals matches only an Integer 120, so the stored score must be an int as well
		// as equal to 120.
		attendre(() -> Integer.valueOf(120).equals(base().getCollection("Chess_login").findOne(new BasicDBObject("login", login)).get("score")));
		assertEquals("120", pref("score"));
		assertTrue(pref("date_score").startsWith(new Socle().today(2)));
	}

	/** L'app fermée puis relancée depuis le splash (même compte) : le bonus collecté reste en attente. */
	private void redemarrerPendantLAttente(String login, String gestionPub) {
		// Waits until today's collection date is stored, so the restarted app reads it.
		attendre(() -> String.valueOf(base().getCollection("Chess_login").findOne(new BasicDBObject("login", login)).get("date_score"))
				.startsWith(new Socle().today(2)));
		// The running activity is shut down and controller is cleared before a new one starts from
		// the splash.
		controller.pause().stop().destroy();
		controller = null;
		// The dialog from before the restart; the wait below accepts only a newer one.
		Dialog avant = ShadowDialog.getLatestDialog();
		standin.WebStandIn.setGestionPub(gestionPub);
		Robolectric.buildActivity(SplashScreen.class).setup();
		Activity[] suivante = new Activity[1];
		// Polls until the splash has asked for its next activity, which is then built.
		attendre(() -> (suivante[0] = Device.startNextActivity()) != null);
		Device.createSurface(suivante[0]);
		attendre(() -> ShadowDialog.getLatestDialog() != avant && ShadowDialog.getLatestDialog().findViewById(R.id.btn_collecte) != null);
		Button collecte = ShadowDialog.getLatestDialog().findViewById(R.id.btn_collecte);
		assertFalse(collecte.isEnabled());
		assertEquals("Collecter des points dans 6 heures", collecte.getText().toString());
	}

	private AlertDialog mesScores() {
		shadowOf(main).clickMenuItem(R.id.menu_scores);
		// The positive button of the ranking dialog opens the per-level scores.
		dialogue("Classement").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		return dialogue("Scores par niveau");
	}

	private static void duel(String blancs, String noirs, int gagnant, String date, String status) {
		// The idPartie joins both players and the date, so each seeded duel is distinct.
		base().getCollection("Chess_parties").insert(new BasicDBObject("idPartie", blancs + "-" + noirs + "-" + date).append("mode", Jeu.MODE_JEU_ONLINE)
				.append("joueur1", blancs).append("couleurJoueur1", Pion.BLANC).append("joueur2", noirs).append("couleurJoueur2", Pion.NOIR)
				.append("winner", gagnant).append("dateMaj", date).append("status", status));
	}

	private static AlertDialog dialogue(String titre) {
		attendre(() -> alerte() != null && alerte().isShowing() && titre.equals(titre(alerte())));
		return alerte();
	}

	private static String titre(AlertDialog dialogue) {
		return String.valueOf(shadowOf(dialogue).getTitle());
	}

	private static View ligne(AlertDialog dialogue, int i) {
		ListView liste = dialogue.getListView();
		// A null convertView makes the adapter build a fresh row view for each call.
		return liste.getAdapter().getView(i, null, liste);
	}

	private static String texte(View ligne, int id) {
		return ((TextView) ligne.findViewById(id)).getText().toString();
	}
}

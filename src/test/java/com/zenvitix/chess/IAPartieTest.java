/*
 * Tests games against the engine. A logged-in player starts a game at a given level, often on a
 * FEN that replaces the board, moves by touching squares and waits for the engine's reply.
 * Progress is counted by documents in Chess_traces, since both human and engine moves are traced
 * there. Outcomes are read from end-of-game dialogs, from the score, level and etatJeu
 * preferences, from counters in Chess_scores and from documents in Chess_parties. cadre reads the
 * private frame type of a square's marker by reflection, to tell which squares a hint or a trace
 * has highlighted.
 */
package com.zenvitix.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import host.Device;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** La partie contre l'IA (mode 2). */
public class IAPartieTest extends AppTest {

	@Test
	public void uneNouvellePartieAuNiveauChoisiEtLIARepond() {
		connecte("IaNiveau", 100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_local).performClick();
		Device.idle();
		// Entry 1 of the new-game list sets level 10 and costs 5 points, taking the score from 100
		// to 95.
		shadowOf(alerte()).clickOnItem(1);
		Device.idle();
		assertEquals("10", pref("niveauIA"));
		assertEquals("95", pref("score"));
		jouer("E2E4");
		assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR", fen());
		// Two traces mean the player's move plus the engine's reply.
		reponseIA("IaNiveau", 2);
		assertFalse(fen().startsWith("rnbqkbnr/pppppppp"));
	}

	@Test
	public void uneNouvellePartieParLeMenuAbandonneLaPartieEnCours() {
		partie("IaAbandon", "10", null);
		String ancienne = pref("idPartie");
		jouer("E2E4");
		reponseIA("IaAbandon", 2);
		shadowOf(main).clickMenuItem(R.id.menu_nouvelle_partie);
		// Entry 4 opens a number picker for a custom level. Level 3 is stored as personnalisé,
		// with a potential gain of 60.
		shadowOf(alerte()).clickOnItem(4);
		Device.idle();
		((NumberPicker) shadowOf(alerte()).getView()).setValue(3);
		alerte().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals("3", pref("niveauIA"));
		assertEquals("personnalisé", pref("libNiveauIA"));
		assertEquals("60", pref("gainPotentielIA"));
		// Starting over abandons the current game, which raises nbAborted to 1 and marks the old
		// document aborted.
		attendre(() -> compteur("IaAbandon", "nbAborted") == 1
				&& "aborted".equals(partieEnBase(ancienne).get("status")));
	}

	@Test
	public void unMatEnUnCoupGagneLaPartieAvecLeGainEtLeNiveauSuperieur() {
		partie("IaGagne", "10", "6k1/5ppp/8/8/8/8/8/R5K1");
		// The rook mates on the back rank. That is also the engine's best move, hence the +5
		// toast, and it raises the level from 10 to 11.
		jouer("A1A8");
		attendre(() -> ShadowToast.showedToast("Meilleur coup ! +5 points"));
		AlertDialog fin = attendreFin("Echec et mat !");
		assertEquals("Les blancs ont gagné", shadowOf(fin).getMessage().toString());
		assertEquals("11", pref("loginLevel"));
		attendre(() -> compteur("IaGagne", "nbSuccess") == 1);
		fin.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.idle();
		AlertDialog nouvelle = alerte();
		assertTrue(shadowOf(nouvelle).getMessage().toString().contains("au niveau 11"));
		// The gain dialog is the second-to-last dialog shown, beneath the offer of a new game.
		AlertDialog gain = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
		gain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		// 100 minus the 5-point cost, plus the 5 for the best move, plus the win's gain of 200,
		// gives 300.
		assertEquals("" + (100 - 5 + 5 + 200), pref("score"));
		nouvelle.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals("11", pref("niveauIA"));
		assertEquals("running", pref("etatJeu"));
	}

	@Test
	public void lIAQuiMateTermineLaPartieEnDefaite() {
		partie("IaPerd", "20", "1r4k1/8/8/8/8/P7/6PP/7K");
		jouer("A3A4");
		AlertDialog fin = attendreFin("Echec et mat !");
		assertEquals("Les noirs ont gagné", shadowOf(fin).getMessage().toString());
		// The level-20 engine mates with its rook from B8 to B1, records mvtMat as 1 and lowers
		// the next level offered to 19.
		assertEquals("6k1/8/8/8/P7/8/6PP/1r5K", fen());
		assertEquals("1", pref("mvtMat"));
		attendre(() -> compteur("IaPerd", "nbFailed") == 1);
		fin.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.idle();
		assertTrue(shadowOf(alerte()).getMessage().toString().contains("au niveau 19"));
	}

	@Test
	public void unPatFinitLaPartieEtLeCoupEstNoteContreLeMat() {
		partie("IaPat", "10", "k7/8/1K6/8/8/8/8/2Q5");
		jouer("C1C7");
		attendreFin("Pat !");
		assertEquals("finished", pref("etatJeu"));
		// The human's move C1 and the better move C8 are both framed white, and the trace stores
		// the played move C1C7 against bestmove C1C8.
		attendre(() -> cadre("C1") == Repere.WHITE && cadre("C8") == Repere.WHITE);
		attendre(() -> base().getCollection("Chess_traces").count(new BasicDBObject("login", "IaPat").append("who", "human")
				.append("position", "C1C7").append("bestmove", "C1C8")) == 1);
		DBObject doc = partieEnBase(pref("idPartie"));
		assertEquals("finished", doc.get("status"));
		// A winner of 0 records the stalemate as a draw.
		assertEquals(0, doc.get("winner"));
	}

	@Test
	public void lAideEncadreLeMeilleurCoupAvantLeTourDuJoueur() {
		prefs("switchAideIA", "on");
		partie("IaAide", "10", "6k1/5ppp/8/8/8/8/8/R5K1");
		// With the hint on, the engine's best move A1A8 is framed green before the player moves.
		jouerJusqua(() -> cadre("A1") == Repere.VERT && cadre("A8") == Repere.VERT);
	}

	@Test
	public void lIAPromeutSonPion() {
		partie("IaPromo", "20", "6k1/8/8/8/8/P7/1p4PP/7K");
		jouer("A3A4");
		attendreFin("Echec et mat !");
		// The promoted black pawn lands on B1, at (1,7).
		Case b1 = gv.getPlateau().getJeu().getCase(1, 7);
		// b1=D et b1=T matent tous deux : la pièce est celle que le moteur a choisie
		assertTrue(b1.getType() == Pion.REINE || b1.getType() == Pion.TOUR);
		assertEquals(Pion.NOIR, b1.getCouleur());
	}

	@Test
	public void annulerRemetLePlateauDuCoupPrecedentAvecSaPenalite() {
		partie("IaAnnule", "10", null);
		jouer("E2E4");
		reponseIA("IaAnnule", 2);
		String avant = fen();
		jouer("D2D4");
		reponseIA("IaAnnule", 4);
		// A bestmove is stored only once the analysis arrives, so the wait counts two non-empty
		// values before undoing.
		jouerJusqua(() -> base().getCollection("Chess_traces").count(new BasicDBObject("login", "IaAnnule").append("bestmove", new BasicDBObject("$ne", ""))) == 2);
		int score = Integer.parseInt(pref("score"));
		shadowOf(main).clickMenuItem(R.id.menu_annuler);
		attendre(() -> avant.equals(fen()));
		// Undoing goes back to before D2D4 and takes 20 points; both traces of the undone move
		// pair are marked canceled.
		assertEquals("" + (score - 20), pref("score"));
		assertEquals(2, base().getCollection("Chess_traces").count(new BasicDBObject("login", "IaAnnule").append("etat", "canceled")));
	}

	@Test
	public void unePartieEnCoursEstRepriseApresUneNouvelleConnexion() {
		partie("IaReprise", "10", null);
		jouer("E2E4");
		reponseIA("IaReprise", 2);
		String position = fen();
		// The stored FEN carries the side to move after a space, so the save is complete once it
		// starts with the placement followed by a space.
		attendre(() -> String.valueOf(partieEnBase(pref("idPartie")).get("fen")).startsWith(position + " "));
		// The activity is destroyed and relaunched, as after a new connection.
		controller.pause().stop().destroy();
		lancer();
		attendre(() -> alerte() != null && alerte().isShowing() && "Partie en cours".equals(shadowOf(alerte()).getTitle().toString()));
		alerte().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		attendre(() -> position.equals(fen()));
		assertEquals(Jeu.MODE_JEU_AUTO, gv.getPlateau().getJeu().getMode());
		jouer("D2D4");
		reponseIA("IaReprise", 4);
	}

	@Test
	public void unToucherIllegalEstRefuse() {
		partie("IaIllegal", "10", null);
		jouer("E2E5");
		assertEquals("Déplacement impossible", ShadowToast.getTextOfLatestToast());
		assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", fen());
		// The turn stays with joueur2, the value reponseIA waits for before the player moves.
		assertEquals(GameView.joueur2, gv.getJoueurCourant());
		// le pas double ne saute pas la pièce posée devant le pion
		Jeu jeu = gv.getPlateau().getJeu();
		jeu.resetGrille();
		// A knight on F3 blocks the path of the F2 pawn's double step.
		jeu.setGrilleFromFen("rnbqkbnr/pppppppp/8/8/8/5N2/PPPPPPPP/RNBQKB1R", false);
		ShadowToast.reset();
		jouer("F2F4");
		assertEquals("Déplacement impossible", ShadowToast.getTextOfLatestToast());
		assertEquals("rnbqkbnr/pppppppp/8/8/8/5N2/PPPPPPPP/RNBQKB1R", fen());
	}

	@Test
	public void uneRechercheEnModeTestLibereLaCaseDeLaPieceTestee() {
		partie("IaClouage", "10", "4r1k1/8/8/8/8/8/4N3/4K3 w");
		Plateau plateau = gv.getPlateau();
		// le cavalier E2 est cloué par la tour E8 : aucun de ses sauts n'est permis, le roi en a
		assertFalse(plateau.searchDeplacementPossibles(true, plateau.getJeu().getCase(4, 6)));
		assertTrue(plateau.searchDeplacementPossibles(true, plateau.getJeu().getCase(4, 7)));
	}

	@Test
	public void unePartieEnCoursIntrouvableLeDitEtGardeLePlateau() {
		// The preferences claim a running game whose id has no document in the database.
		prefs("etatJeu", "running", "idPartie", "IaDisparue_1");
		connecte("IaDisparue", 100);
		attendre(() -> alerte().isShowing() && "Partie en cours".equals(shadowOf(alerte()).getTitle().toString()));
		alerte().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		attendre(() -> "Chargement impossible".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", fen());
	}

	/** Un joueur connecté lance une partie IA au niveau donné, sur une position FEN si donnée. */
	private void partie(String login, String niveau, String fen) {
		connecte(login, 100);
		// Any FEN given replaces the board only after the game has started.
		main.execNewGameIAdirect(niveau);
		if (fen != null) {
			Jeu jeu = gv.getPlateau().getJeu();
			jeu.resetGrille();
			jeu.setGrilleFromFen(fen, false);
		}
	}

	private AlertDialog attendreFin(String titre) {
		// jouerJusqua keeps the engine playing while the end dialog is awaited.
		jouerJusqua(() -> alerte() != null && alerte().isShowing() && titre.equals(shadowOf(alerte()).getTitle().toString()));
		return alerte();
	}

	private static DBObject partieEnBase(String idPartie) {
		DBObject doc = base().getCollection("Chess_parties").findOne(new BasicDBObject("idPartie", idPartie));
		return doc == null ? new BasicDBObject() : doc;
	}

	private static int compteur(String login, String champ) {
		DBObject doc = base().getCollection("Chess_scores").findOne(new BasicDBObject("login", login));
		// A missing document or field counts as 0.
		return doc == null || doc.get(champ) == null ? 0 : ((Number) doc.get(champ)).intValue();
	}

	/** Attend la réponse de l'IA jouée, n coups tracés en tout. */
	private void reponseIA(String login, int n) {
		// The reply has arrived once the turn is back at joueur2, the piece has landed and the
		// login has exactly n traces.
		jouerJusqua(() -> gv.getJoueurCourant() == GameView.joueur2 && !gv.getPlateau().isMoving()
				&& base().getCollection("Chess_traces").count(new BasicDBObject("login", login)) == n);
	}

	/** Le type du cadre sur la case (ex. "A1"), -1 sans cadre. */
	private int cadre(String c) {
		// The square name is turned into board coordinates with the same converters that jouer
		// uses.
		Case k = gv.getPlateau().getJeu().getCase(IA.getColonneFromLettre(c.substring(0, 1)), IA.getLigneFromLettre(c.substring(1, 2)));
		if (!k.isRepere()) {
			return -1;
		}
		try {
			Field f = Repere.class.getDeclaredField("typeCadre");
			f.setAccessible(true);
			// typeCadre is read from the square's marker, which is set whenever isRepere is true.
			return f.getInt(k.getRepere());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}

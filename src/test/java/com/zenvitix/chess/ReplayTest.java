/*
 * Exercises game replay (famous games and the player's own), PGN reading, saving and restoring a
 * game, choosing an opening and the move-trace dialog, all through the running activity and its
 * dialogs. choisir and the valide field work together: each dialog that is validated is
 * remembered, and the next wait accepts only a different dialog, so a chain of selection dialogs
 * can be followed one step at a time. rejouer moves the looper clock on in 200 ms steps and draws
 * one frame per step into a canvas that records the drawn strings in textes. Tests can therefore
 * both wait on the replay pref and check the text the board drew.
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
import android.os.Looper;
import android.widget.Spinner;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import host.Device;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Les replays, les parties sauvegardées, les ouvertures et les traces. */
public class ReplayTest extends AppTest {

	/**
	 * Piece placement of the starting position only; where a full FEN is needed, the tests append
	 * " w KQkq - 0 1".
	 */
	private static final String DEPART = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR";

	/**
	 * Strings drawn during the latest frame of rejouer; the list is cleared before each frame so
	 * frames never mix.
	 */
	private final List<String> textes = new ArrayList<>();
	/**
	 * The dialog choisir last validated; it is null until the first choice.
	 */
	private AlertDialog valide;

	@Test
	public void unePartieCelebreEstRejoueeCoupParCoupJusquAuGagnant() {
		prefs("delai_replay", "1");
		connecte("Recel", 100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_replay).performClick();
		choisir(R.id.dates, "Levitsky");
		attendre(() -> "true".equals(pref("replay")));
		// Each distinct FEN is recorded once, because a frame that shows the same position as the
		// previous entry is skipped. The list therefore holds the start plus one entry per
		// half-move: 1 + 46 = 47.
		List<String> positions = new ArrayList<>();
		positions.add(fen());
		rejouer(() -> {
			if (!positions.get(positions.size() - 1).equals(fen())) {
				positions.add(fen());
			}
			return "false".equals(pref("replay"));
		});
		// 46 demi-coups en notation française (deux petits roques, des prises), un par image
		assertEquals(DEPART, positions.get(0));
		assertEquals(47, positions.size());
		assertEquals("5rk1/pp4pp/4p3/2R3Q1/3n4/6qr/P1P2PPP/5RK1", fen());
		assertEquals("Replay terminé !", ShadowToast.getTextOfLatestToast());
		// After the replay flag drops, frames go on being drawn until nothing moves, so the result
		// banner is in textes.
		rejouer(() -> !gv.getPlateau().isMoving());
		assertTrue(textes.contains("Les noirs ont gagné"));
	}

	@Test
	public void lesPartiesCelebresSontLuesJusquAuBoutEnNotationAnglaiseEtFrancaise() {
		lancer();
		Jeu jeu = gv.getPlateau().getJeu();
		DBCursor jeux = base().getCollection("Chess_games").find();
		// At least two stored games are required, so that more than one game is parsed.
		assertTrue(jeux.count() >= 2);
		while (jeux.hasNext()) {
			DBObject partie = jeux.next();
			String pgn = partie.get("pgn").toString();
			jeu.resetGrille();
			jeu.setGrilleFromFen(DEPART + " w KQkq - 0 1", false);
			List<String> coups = jeu.traduirePGN(pgn, partie.get("langage").toString());
			// chaque coup du texte (ni numéro ni résultat) donne un déplacement
			assertEquals(partie.get("titre").toString(), pgn.replaceAll("\\d+\\.|[01/2]+-[01/2]+", " ").trim().split("\\s+").length, coups.size());
			// The game that contains Nbd7 must include a queenside castle by White, read as E1C1,
			// and end at the given position.
			if (pgn.contains("Nbd7")) {
				assertTrue(coups.contains("E1C1"));
				assertEquals("1n1Rkb1r/p4ppp/4q3/4p1B1/4P3/8/PPP2PPP/2K5", fen());
			}
		}
	}

	@Test
	public void unGrandRoqueQuiMetEnEchecEtUnePromotionSontLus() {
		lancer();
		Jeu jeu = gv.getPlateau().getJeu();
		jeu.resetGrille();
		jeu.setGrilleFromFen(DEPART + " w KQkq - 0 1", false);
		// 8. O-O-O+ is White's fifteenth half-move: seven full moves give 14 entries, so it sits
		// at index 14. The check sign must not stop it from being read as E1C1.
		List<String> coups = jeu.traduirePGN("1. d4 e5 2. dxe5 d6 3. exd6 Bxd6 4. Nc3 Bb4 5. e4 Nf6 6. Qf3 Kd7 7. Bf4 Nc6 8. O-O-O+ Ke8", "GB");
		assertEquals("E1C1", coups.get(14));
		assertEquals("r1bqk2r/ppp2ppp/2n2n2/8/1b2PB2/2N2Q2/PPP2PPP/2KR1BNR", fen());
		jeu.resetGrille();
		jeu.setGrilleFromFen(DEPART + " w KQkq - 0 1", false);
		// bxa8=Q comes after four full moves, at index 8, read as B7A8. The final FEN shows the
		// promoted queen after it went on to a7.
		coups = jeu.traduirePGN("1. e4 d5 2. exd5 c6 3. dxc6 Nf6 4. cxb7 Bd7 5. bxa8=Q Qc7 6. Qxa7 Qd8", "GB");
		assertEquals("B7A8", coups.get(8));
		assertEquals("1n1qkb1r/Q2bpppp/5n2/8/8/8/PPPP1PPP/RNBQKBNR", fen());
	}

	@Test
	public void mesPartiesRejouentLesCoupsNonAnnulesAvecLesMeilleursCoups() {
		prefs("delai_replay", "1", "switchIA", "true");
		DBCollection traces = base().getCollection("Chess_traces");
		// Each row is position, best move and state. The two cancelled rows are dropped, leaving 6
		// - 2 = 4 positions, which getTotalPositionReplay must report.
		String[][] coups = {{"E2E4", "e2e4", ""}, {"E7E5", "", ""}, {"D2D4", "", "canceled"}, {"D7D5", "", "canceled"},
				{"G1F3", "d2d4", ""}, {"B8C6", "", ""}};
		for (String[] c : coups) {
			BasicDBObject t = new BasicDBObject("libChallenge", "Remi_1").append("login", "Remi").append("position", c[0]).append("bestmove", c[1]);
			// A row without a state gets no etat field at all rather than an empty one.
			traces.insert(c[2].isEmpty() ? t : t.append("etat", c[2]));
		}
		base().getCollection("Chess_parties").insert(new BasicDBObject("idPartie", "Remi_1").append("mode", Jeu.MODE_JEU_AUTO).append("joueur1", "Remi")
				.append("joueur2", "IA").append("nivIA", 5).append("status", "finished").append("winner", Pion.BLANC).append("dateMaj", "2024-05-01 10:00:00"));
		connecte("Remi", 100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_replay).performClick();
		choisir(R.id.dates, "Mes parties");
		// The entry label joins the date, the level and the result; choisir matches only its
		// start.
		choisir(R.id.dates, "2024-05-01 10:00:00 - niv IA 5 - Mat joueur");
		attendre(() -> "true".equals(pref("replay")));
		Jeu jeu = gv.getPlateau().getJeu();
		assertEquals(4, jeu.getTotalPositionReplay());
		// An array of one, so the lambda can set it.
		boolean[] meilleurMontre = new boolean[1];
		rejouer(() -> {
			// G1F3 joué alors que D2D4 était le meilleur coup : D2 et D4 sont encadrées
			meilleurMontre[0] |= jeu.getCurrentPositionReplay() == 4 && jeu.getCase(3, 6).isRepere() && jeu.getCase(3, 4).isRepere();
			return "false".equals(pref("replay"));
		});
		assertTrue(meilleurMontre[0]);
		// The end position is E2E4, E7E5, G1F3, B8C6, the four moves that were not cancelled.
		assertEquals("r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R", fen());
	}

	@Test
	public void mesPartiesSansPartieFinieLeDisentSansOuvrirDeListe() {
		connecte("Revide", 100);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_replay).performClick();
		choisir(R.id.dates, "Mes parties");
		attendre(() -> "Aucune partie".equals(ShadowToast.getTextOfLatestToast()));
		// The same dialog is still the latest, so choosing Mes parties with no finished game
		// opened no list.
		assertTrue(alerte() == valide);
	}

	@Test
	public void unePartieSauveeEstListeeEtRestaureeAvecPiecesChronosPrisesEtTrait() {
		// The level set here must come back as nivIA 10 in the saved row.
		prefs("niveauIA", "10");
		connecte("Resa", 100);
		Jeu jeu = gv.getPlateau().getJeu();
		coup("E2E4");
		Device.idleFor(2200);
		coup("D7D5");
		Device.idleFor(1200);
		coup("E4D5");
		Device.idleFor(1200);
		// Position and Black's capture list, taken before saving, are compared after restoring.
		String position = fen();
		String noirs = gv.getPlateau().getListePrisesEffectivesNoirs();
		shadowOf(main).clickMenuItem(R.id.menu_sauver);
		// White's clock is read after the save menu opens and before the save is confirmed.
		String chronoBlanc = jeu.getChrono(Pion.BLANC);
		alerte().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		attendre(() -> "Sauvegarde en succès".equals(ShadowToast.getTextOfLatestToast()));
		DBObject sauvee = base().getCollection("Chess_parties").findOne(new BasicDBObject("joueur1", "Resa"));
		assertEquals("running", sauvee.get("status"));
		assertTrue(sauvee.get("idPartie").toString().startsWith("Resa_"));
		assertEquals(10, sauvee.get("nivIA"));

		// One more move plus elapsed time change both the position and White's clock, so a restore
		// can be told apart from no change.
		coup("D8D5");
		Device.idleFor(1200);
		assertFalse(position.equals(fen()) || chronoBlanc.equals(jeu.getChrono(Pion.BLANC)));
		shadowOf(main).clickMenuItem(R.id.menu_restaurer);
		// Saved games are listed as template_ followed by their dateMaj.
		choisir(R.id.dates, "template_" + sauvee.get("dateMaj"));
		attendre(() -> position.equals(fen()));
		// The restore must bring back the turn, a non-zero White clock, Black's captures and an
		// empty White capture list.
		assertEquals(GameView.joueur1, gv.getJoueurCourant());
		assertEquals(chronoBlanc, jeu.getChrono(Pion.BLANC));
		assertFalse("00:00".equals(chronoBlanc));
		assertEquals(noirs, gv.getPlateau().getListePrisesEffectivesNoirs());
		assertEquals("", gv.getPlateau().getListePrisesEffectivesBlancs().trim());
	}

	@Test
	public void sansPartieSauveeLaListeVideValideeLeDit() {
		lancer();
		shadowOf(main).clickMenuItem(R.id.menu_restaurer);
		// With nothing saved the spinner is empty. Validating it must show the failure toast and
		// leave the start position.
		attendre(() -> alerte() != null && alerte().isShowing() && alerte().findViewById(R.id.dates) != null);
		assertEquals(0, ((Spinner) alerte().findViewById(R.id.dates)).getCount());
		alerte().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals("Chargement impossible", ShadowToast.getTextOfLatestToast());
		assertEquals(DEPART, fen());
	}

	@Test
	public void uneOuvertureChoisieEstPoseeSurLePlateau() {
		lancer();
		shadowOf(main).clickMenuItem(R.id.menu_ouvertures);
		choisir(R.id.ouvertures, "Défense sicilienne");
		assertEquals("rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR", fen());
		assertEquals("Choix : Défense sicilienne", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lesTracesListentLesCoupsJoues() {
		lancer();
		coup("E2E4");
		coup("E7E5");
		shadowOf(main).clickMenuItem(R.id.menu_traces);
		// Columns and rows count from 0, rows from the top: E7E5 is col=4 from lig=1 to lig=3, and
		// E2E4 is lig=6 to lig=4. (?s) lets the final .* cover the rest of the trace.
		String message = shadowOf(alerte()).getMessage().toString();
		// le dernier coup en tête, puis les pièces posées au début de la partie
		assertTrue(message, message.matches("(?s)[^\n]* : Noir - Pion : de col=4 ; lig=1 à col=4 ; lig=3\n"
				+ "[^\n]* : Blanc - Pion : de col=4 ; lig=6 à col=4 ; lig=4\n[^\n]* : Noir - Pièce=Roi .*"));
	}

	/** Joue un coup par deux touchers et laisse la boucle de jeu le poser. */
	private void coup(String c) {
		String avant = fen();
		jouer(c);
		// Waits for a changed FEN and no piece moving, so the next call starts from a settled
		// board.
		jouerJusqua(() -> !fen().equals(avant) && !gv.getPlateau().isMoving());
	}

	/** Attend le dialogue à liste déroulante, y choisit l'entrée qui commence par debut et valide. */
	private void choisir(int liste, String debut) {
		// The dialog must differ from valide; otherwise the dialog just validated, while still
		// showing, would be picked again.
		attendre(() -> alerte() != valide && alerte().isShowing() && alerte().findViewById(liste) != null);
		AlertDialog dialogue = valide = alerte();
		Spinner choix = dialogue.findViewById(liste);
		int i = 0;
		// A matching entry must exist, because the loop has no other exit.
		while (!choix.getItemAtPosition(i).toString().startsWith(debut)) {
			i++;
		}
		choix.setSelection(i);
		dialogue.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	/**
	 * Fait défiler les horloges (deux dixièmes de seconde par image, l'horloge du looper avance
	 * plus vite que le temps réel) en dessinant le plateau comme la boucle de jeu, jusqu'à fin.
	 */
	private void rejouer(BooleanSupplier fin) {
		// At most 2000 steps of 200 ms, that is 400 s of looper time. The assertion after the loop
		// fails if fin never held.
		for (int i = 0; i < 2000 && !fin.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			textes.clear();
			// The anonymous Canvas subclass records every drawText string before drawing it
			// normally.
			gv.doDraw(new Canvas(Bitmap.createBitmap(gv.getWidth(), gv.getHeight(), Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawText(String texte, float x, float y, Paint p) {
					textes.add(texte);
					super.drawText(texte, x, y, p);
				}
			});
		}
		assertTrue(fin.getAsBoolean());
	}
}

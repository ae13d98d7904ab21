/*
 * Plays online duels between the app, logged in as DuMoi, and the adversary DuAdv, which the test
 * drives as a socket.io client of the game server. Events DuAdv receives (invitation,
 * reponseInvitation, salle) are queued in recus. message waits for the first match and removes it,
 * so each expected message is consumed once, in the order the test asserts. DuAdv's moves are sent
 * as room messages in the coordinates of its own board, which is flipped against DuMoi's, while
 * DuMoi's moves are touches on the app's board. Invitations run both ways: inviteDepuisLaListe
 * then accepter when DuMoi invites, and invite when DuAdv does. The tests then compare FEN, score
 * preferences and the status fields in Chess_login and Chess_parties.
 */
package com.zenvitix.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import host.Device;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Le duel online (mode 3) ; l'adversaire DuAdv est un client socket.io du serveur de jeu. */
public class DuelOnlineTest extends AppTest {

	/**
	 * Only the piece-placement field of the starting position, because fen() is compared against
	 * placement strings alone.
	 */
	private static final String DEPART = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR";

	/**
	 * Stays null until demarrer connects it, which is how the teardown knows whether there is a
	 * socket to close.
	 */
	private Socket adv;
	/**
	 * Set by accepter to a fresh name or by invite to the name in DuMoi's reply; salle adds it to
	 * every message DuAdv sends.
	 */
	private String room;
	/**
	 * Socket callbacks add entries from the client's own threads while message iterates and
	 * removes entries on the test thread, hence a copy-on-write list. Each entry wraps the event
	 * name under "evenement" and the payload under "m".
	 */
	private final List<JSONObject> recus = new CopyOnWriteArrayList<>();

	@After
	public void deconnecte() {
		if (adv != null) {
			adv.disconnect();
		}
	}

	@Test
	public void laListeDesJoueursColoreLeurStatut() {
		// Three accounts are created, and their status is then written straight into the database
		// so the list shows each one.
		for (String s : new String[] {"Libre", "Occupé", "Absent"}) {
			compte("Du" + s, 50, 1);
			base().getCollection("Chess_login").update(new BasicDBObject("login", "Du" + s), new BasicDBObject("$set", new BasicDBObject("status", s)));
		}
		connecte("DuMoi", 100);
		ListAdapter liste = listeJoueurs();
		assertEquals(Color.WHITE, fond(liste, "DuAbsent"));
		assertEquals(Color.parseColor("#8CD284"), fond(liste, "DuLibre"));
		assertEquals(Color.parseColor("#FF948D"), fond(liste, "DuOccupé"));
		// DuMoi's own entry is labelled "(vous)" and has a light grey background.
		assertEquals(Color.LTGRAY, fond(liste, "DuMoi (vous)"));
	}

	@Test
	public void linvitantAccepteJoueLesBlancsEnBasEtPaieLaMise() throws Exception {
		// When DuMoi invites and DuAdv accepts, DuMoi has white at the bottom and black at the
		// top. The score of 100 at login is announced as 80 once the stake is paid, and the
		// opponent's score of 45 comes from DuAdv's acceptance.
		inviteDepuisLaListe(0, true);
		assertEquals(DEPART, fen());
		assertEquals(Pion.NOIR, gv.getPlateau().getCouleurPionHaut());
		assertEquals("Occupé", doc("Chess_login", "login", "DuMoi").get("status"));
		assertEquals("80", message("majScore").getString("score"));
		assertEquals("45", pref("scoreJoueur1"));
		// A later majScore room message from DuAdv replaces the stored opponent score.
		salle("majScore", "score", "30");
		attendre(() -> "30".equals(pref("scoreJoueur1")));
	}

	@Test
	public void linviteJoueLesNoirsEnBasEtLesCoupsSontRetournes() throws Exception {
		assertEquals("80", invite("Normal").getString("score"));
		assertEquals(DEPART, fen());
		// DuMoi holds black, so white is at the top and the black king of E8 sits at (3,7) on the
		// flipped board.
		assertEquals(Pion.BLANC, gv.getPlateau().getCouleurPionHaut());
		assertEquals(Pion.ROI, gv.getPlateau().getJeu().getCase(3, 7).getType());
		assertEquals(Pion.NOIR, gv.getPlateau().getJeu().getCase(3, 7).getCouleur());
		// A promotion of 0 means no changeType message is sent. auTrait then waits until
		// joueurCourant is "1" and the piece has landed.
		coupAdv("E2E4", 0);
		auTrait("1");
		assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR", fen());
		jouer("E7E5");
		// The messages use DuAdv's coordinates: E7 is (4,1) for DuAdv and is sent as (3,6), and E5
		// as (3,4).
		assertCase(message("removePion"), 3, 6);
		assertCase(message("changePion"), 3, 4);
	}

	@Test
	public void prisesRoquesEtPromotionsArriventRetournes() throws Exception {
		inviteDepuisLaListe(0, true);
		// The board is cleared and then refilled from the FEN, with white to move.
		gv.getPlateau().getJeu().resetGrille();
		gv.getPlateau().getJeu().setGrilleFromFen("r3k3/6P1/8/3p4/4P3/8/2p5/R3K2R w", false);
		jouer("E4D5");
		// With white at the bottom, E4 takes D5 and is sent as removal at (4,4) and placement at
		// (3,3). The turn goes to 1, and the score rises from 80 to 81.
		assertCase(message("removePion"), 4, 4);
		assertCase(message("changePion"), 3, 3);
		assertEquals(1, message("setJoueur").getInt("joueur"));
		assertEquals("81", pref("score"));
		// The king moving two columns, E8 to C8, makes coupAdv add a grandRock message.
		coupAdv("E8C8", 0);
		auTrait("2");
		assertEquals("2kr4/6P1/8/3P4/8/8/2p5/R3K2R", fen());
		jouer("E1G1");
		// DuMoi's short castle is announced with the rank of the king, which is row 7 on a
		// white-bottom board.
		assertEquals(7, message("petitRock").getInt("y"));
		assertEquals("2kr4/6P1/8/3P4/8/8/2p5/R4RK1", fen());
		// The adversary's pawn promotes on C1, and code 6 is passed as changeType.
		coupAdv("C2C1", 6);
		auTrait("2");
		jouer("G7G8");
		((Spinner) shadowOf(alerte()).getView()).setSelection(3);
		cliquer(DialogInterface.BUTTON_POSITIVE);
		assertCase(message("changeType"), 6, 0);
		assertEquals("2kr2Q1/8/8/3P4/8/8/8/R1q2RK1", fen());
		coupAdv("D8G8", 0);
		auTrait("2");
		assertEquals("2k3r1/8/8/3P4/8/8/8/R1q2RK1", fen());
		assertEquals("R", gv.getPlateau().getListePrisesEffectivesBlancs().trim());
	}

	@Test
	public void uneInvitationRefuseeNeLancePasLeDuel() throws Exception {
		inviteDepuisLaListe(0, false);
		// DuAdv refuses through a reponseInvitation with accepte false, and the app reports this
		// in a toast.
		adv.emit("reponseInvitation", json("de", "DuAdv", "a", "DuMoi", "accepte", false, "room", "", "type", "Normal"));
		attendre(() -> "Invitation refusée par DuAdv".equals(ShadowToast.getTextOfLatestToast()));
		inviter("Normal");
		// DuMoi declines DuAdv's own invitation, so the reply carries accepte false, no online
		// game starts and the status stays Libre.
		cliquer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(message("reponseInvitation").getBoolean("accepte"));
		assertTrue(gv.getPlateau().getJeu().getMode() != Jeu.MODE_JEU_ONLINE);
		assertEquals("Libre", doc("Chess_login", "login", "DuMoi").get("status"));
	}

	@Test
	public void leMatRecuFinitLaPartieAvecLeGainDuPerdant() throws Exception {
		inviteDepuisLaListe(0, true);
		matDuSot();
		// DuMoi played white and lost, so 5 points are gained: 80 + 5 = 85.
		finDePartie(5, 85);
	}

	@Test
	public void leMatDonneFinitLaPartieAvecLeGainDuGagnant() throws Exception {
		invite("Normal");
		matDuSot();
		// DuMoi played black and won, so 200 points are gained: 80 + 200 = 280.
		finDePartie(200, 280);
	}

	@Test
	public void enBlitzLesPointsEpuisesFinissentLaPartieParTimeout() throws Exception {
		invite("Blitz");
		// With the blitz counter at 2, DuAdv's first move is followed by score messages of 1 and
		// then 0, then by a timeout naming white. The popup announces a white win, and the state
		// is stored as finished.
		prefs("scoreBlitzJoueur1", "2");
		coupAdv("E2E4", 0);
		assertEquals("1", message("score").getString("score"));
		assertEquals("0", message("score").getString("score"));
		assertEquals(Pion.BLANC, message("timeout").getInt("couleur"));
		attendre(() -> alerte().isShowing() && "Les blancs ont gagné".equals(shadowOf(alerte()).getMessage().toString()));
		assertEquals("finished", pref("etatJeuOnline"));
	}

	@Test
	public void unePartieOnlineEnCoursEstRepriseEtUneAutreAbandonnee() throws Exception {
		// Two running games between the same players are saved with different update times, and
		// entry 2 of the player menu offers to resume one.
		sauvee("2024-01-01 10:00:00", "4k3/8/8/8/8/8/8/4K2R");
		sauvee("2024-01-02 10:00:00", "4k3/8/8/8/8/8/8/R3K3");
		inviteDepuisLaListe(2, false);
		attendre(() -> alerte().isShowing() && alerte().findViewById(R.id.dates) != null);
		// The dates spinner preselects the most recent save, and the neutral button marks that
		// game aborted.
		assertEquals("2024-01-02 10:00:00", ((Spinner) alerte().findViewById(R.id.dates)).getSelectedItem());
		cliquer(DialogInterface.BUTTON_NEUTRAL);
		attendre(() -> "aborted".equals(doc("Chess_parties", "dateMaj", "2024-01-02 10:00:00").get("status")));
		inviteDepuisLaListe(2, false);
		attendre(() -> alerte().isShowing() && alerte().findViewById(R.id.dates) != null);
		// After the abort, the remaining save is proposed and resumed. The invitation type is
		// RepriseOnline, and the partie message carries the earlier save's date.
		cliquer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("RepriseOnline", message("invitation").getString("type"));
		accepter("RepriseOnline");
		assertEquals("2024-01-01 10:00:00", message("partie").getString("datePartie"));
		attendre(() -> fen().equals("4k3/8/8/8/8/8/8/4K2R"));
		assertEquals("running", doc("Chess_parties", "dateMaj", "2024-01-01 10:00:00").get("status"));
	}

	@Test
	public void linviteRepriseLaPartieSurSonPlateauRetourne() throws Exception {
		sauvee("2024-01-01 10:00:00", "4k3/8/8/8/8/8/8/4K2R");
		invite("RepriseOnline");
		// DuAdv names the saved game, and DuMoi, as invitee, loads it on a flipped board.
		salle("partie", "datePartie", "2024-01-01 10:00:00");
		attendre(() -> fen().equals("4k3/8/8/8/8/8/8/4K2R"));
		// les blancs en haut : le roi blanc E1 est en (3, 0)
		assertEquals(Pion.ROI, gv.getPlateau().getJeu().getCase(3, 0).getType());
		assertEquals(Pion.BLANC, gv.getPlateau().getJeu().getCase(3, 0).getCouleur());
	}

	// ---------------------------------------------------------------- aides

	/** DuMoi choisit DuAdv dans la liste puis l'entrée donnée (0 partie normale, 2 reprise) ; DuAdv accepte ou non. */
	private void inviteDepuisLaListe(int choix, boolean accepte) {
		// The first call connects both players, and later calls only reopen the menu dialog.
		if (adv == null) {
			demarrer();
		} else {
			main.showDialog();
		}
		listeJoueurs();
		// Entry 0 of the player list is DuAdv, the only other account created by demarrer.
		shadowOf(alerte()).clickOnItem(0);
		Device.idle();
		shadowOf(alerte()).clickOnItem(choix);
		Device.idle();
		// Only a new game sends an invitation at once; a resume first shows the dates dialog.
		if (choix == 0) {
			assertEquals("DuMoi", message("invitation").optString("de"));
		}
		if (accepte) {
			accepter("Normal");
		}
	}

	private void accepter(String type) {
		// nanoTime gives each game its own room. DuAdv joins the room before replying, so it
		// receives every message DuMoi then sends there.
		room = "salle-" + System.nanoTime();
		adv.emit("rejoindre", json("room", room));
		adv.emit("reponseInvitation", json("de", "DuAdv", "a", "DuMoi", "accepte", true, "room", room, "type", type, "score", "45"));
		// The acceptance is handled asynchronously; the game has started once the board is in
		// online mode.
		attendre(() -> gv.getPlateau().getJeu().getMode() == Jeu.MODE_JEU_ONLINE);
	}

	/** DuAdv invite DuMoi, qui accepte et joue les noirs. */
	private JSONObject invite(String type) throws JSONException {
		demarrer();
		inviter(type);
		cliquer(DialogInterface.BUTTON_POSITIVE);
		// DuMoi's acceptance names the room, and DuAdv must join it to send and receive moves.
		JSONObject reponse = message("reponseInvitation");
		assertTrue(reponse.getBoolean("accepte"));
		room = reponse.getString("room");
		adv.emit("rejoindre", json("room", room));
		attendre(() -> gv.getPlateau().getJeu().getMode() == Jeu.MODE_JEU_ONLINE);
		return reponse;
	}

	/** L'invitation de DuAdv, renvoyée tant que le serveur ne connaît pas encore DuMoi. */
	private void inviter(String type) {
		// A one-element array lets the lambda update the last send time. Starting at 0 sends at
		// once, then again every 3 seconds until the app shows an alert titled Invitation.
		long[] envoi = {0};
		attendre(() -> {
			if (System.currentTimeMillis() - envoi[0] > 3000) {
				envoi[0] = System.currentTimeMillis();
				adv.emit("invitation", json("de", "DuAdv", "a", "DuMoi", "type", type, "status", "new", "modeOnline", type));
			}
			return alerte() != null && alerte().isShowing() && "Invitation".equals(shadowOf(alerte()).getTitle().toString());
		});
	}

	/** DuMoi connecté (menu affiché), DuAdv connecté au serveur de jeu et connu de lui. */
	private void demarrer() {
		compte("DuAdv", 50, 1);
		connecte("DuMoi", 100);
		adv = IO.socket(java.net.URI.create(standin.GameServerStandIn.URL));
		// Listeners are registered before connect so that no early event is missed.
		for (String ev : new String[] {"invitation", "reponseInvitation", "salle"}) {
			adv.on(ev, a -> recus.add(json("evenement", ev, "m", a[0])));
		}
		adv.on(Socket.EVENT_CONNECT, a -> {
			adv.emit("connexion", json("login", "DuAdv"));
			// On connection DuAdv announces its login and invites itself. The
			// message("invitation") call below waits for that invitation to come back, which shows
			// the server knows DuAdv.
			adv.emit("invitation", json("de", "DuAdv", "a", "DuAdv"));
		});
		adv.connect();
		message("invitation");
	}

	/** 1. f3 e5 2. g4 Dh4#, chaque coup joué par son camp : DuMoi au toucher, DuAdv par la salle. */
	private void matDuSot() throws JSONException {
		for (String coup : new String[] {"F2F3", "E7E5", "G2G4", "D8H4"}) {
			// Ranks 1 to 4 in the source square mark a white move, and DuMoi plays white exactly
			// when black is at the top. For example, with black at the top, F2F3 is touched by
			// DuMoi and E7E5 is sent by DuAdv.
			if ((coup.charAt(1) < '5') == (gv.getPlateau().getCouleurPionHaut() == Pion.NOIR)) {
				auTrait(pref("joueurDuel"));
				jouer(coup);
			} else {
				coupAdv(coup, 0);
			}
		}
	}

	/** Le coup de DuAdv ("E7E5") envoyé comme son app le fait, en cases de son plateau (retourné par rapport à DuMoi). */
	private void coupAdv(String coup, int promotion) throws JSONException {
		// d and a are in DuAdv's coordinates, and DuMoi's board holds the same square at (7 - x, 7
		// - y). Colour and type are read there before any message moves the piece.
		int[] d = caseAdv(coup, 0);
		int[] a = caseAdv(coup, 2);
		Case depart = gv.getPlateau().getJeu().getCase(7 - d[0], 7 - d[1]);
		int couleur = depart.getCouleur();
		salle("removePion", "x", d[0], "y", d[1]);
		salle("changePion", "x", a[0], "y", a[1], "joueur", couleur, "type_pion", depart.getType());
		// Only a king moving two columns is a castle, and moving to a higher column means the
		// short side.
		if (depart.getType() == Pion.ROI && Math.abs(a[0] - d[0]) == 2) {
			salle(a[0] > d[0] ? "petitRock" : "grandRock", "joueur", couleur, "y", a[1]);
		}
		if (promotion != 0) {
			salle("changeType", "x", a[0], "y", a[1], "type_pion", promotion);
		}
		// 3 - couleur names the other colour for the turn change, with a time of 0.
		salle("setJoueur", "joueur", 3 - couleur, "temps", 0);
	}

	private int[] caseAdv(String coup, int i) {
		int x = IA.getColonneFromLettre(coup.substring(i, i + 1));
		int y = IA.getLigneFromLettre(coup.substring(i + 1, i + 2));
		// When DuMoi has white at the top, DuAdv has white at the bottom and the plain coordinates
		// are its own. Otherwise both are flipped. For example, E2 is (4,6) unchanged, or (3,1)
		// when flipped.
		return gv.getPlateau().getCouleurPionHaut() == Pion.BLANC ? new int[] {x, y} : new int[] {7 - x, 7 - y};
	}

	/** Un coup de DuMoi, touché sur son plateau (retourné quand il a les noirs). */
	@Override
	protected void jouer(String coup) {
		// r = 7 flips each coordinate through |7 - v|, and r = 0 leaves it unchanged. For example,
		// E7 is touched at (3,6) when DuMoi holds black.
		int r = gv.getPlateau().getCouleurPionHaut() == Pion.BLANC ? 7 : 0;
		// Two touches are made: first the source square, then the destination.
		for (int i = 0; i < 4; i += 2) {
			toucher(Math.abs(r - IA.getColonneFromLettre(coup.substring(i, i + 1))), Math.abs(r - IA.getLigneFromLettre(coup.substring(i + 1, i + 2))));
		}
	}

	/** Le trait au joueur donné, la pièce reçue posée (les images tracées finissent son déplacement). */
	private void auTrait(String joueur) {
		jouerJusqua(() -> joueur.equals(pref("joueurCourant")) && !gv.getPlateau().isMoving());
	}

	private void salle(String type, Object... cv) throws JSONException {
		// Every room message is stamped with the room, the message type and the sender DuAdv.
		adv.emit("salle", json(cv).put("room", room).put("type", type).put("login", "DuAdv"));
	}

	/** Le popup de fin (les noirs ont gagné), puis le gain annoncé et ajouté au score. */
	private void finDePartie(int gain, int score) {
		attendre(() -> alerte().isShowing() && "Les noirs ont gagné".equals(String.valueOf(shadowOf(alerte()).getMessage())));
		// The negative button of the end popup leads to the gain dialog, and the positive button
		// there adds the gain to the score.
		cliquer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(alerte()).getMessage().toString().endsWith("gagnez " + gain + " points"));
		cliquer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("" + score, pref("score"));
		// The game document, keyed by the room name, must end as finished with black as the
		// winner, and DuMoi returns to Libre.
		attendre(() -> "finished".equals(doc("Chess_parties", "idPartie", room).get("status")));
		assertEquals(Pion.NOIR, doc("Chess_parties", "idPartie", room).get("winner"));
		attendre(() -> "Libre".equals(doc("Chess_login", "login", "DuMoi").get("status")));
	}

	private void cliquer(int bouton) {
		alerte().getButton(bouton).performClick();
		Device.idle();
	}

	private static DBObject doc(String collection, String champ, String valeur) {
		DBObject doc = base().getCollection(collection).findOne(new BasicDBObject(champ, valeur));
		// An empty object is returned in place of a missing document, so polls reading fields get
		// null instead of failing.
		return doc != null ? doc : new BasicDBObject();
	}

	/** Une partie online en cours, DuMoi (blancs) contre DuAdv, telle que l'app de DuAdv l'enregistre. */
	private static void sauvee(String dateMaj, String fen) {
		// The game id joins both logins, and the stored FEN gets side to move and counters
		// appended to the placement given.
		base().getCollection("Chess_parties").insert(new BasicDBObject("idPartie", "DuMoi-DuAdv").append("mode", Jeu.MODE_JEU_ONLINE)
				.append("joueur1", "DuMoi").append("couleurJoueur1", Pion.BLANC).append("joueur2", "DuAdv").append("couleurJoueur2", Pion.NOIR)
				.append("timerNoir", "00:10").append("timerBlanc", "00:20").append("joueurCourant", GameView.joueur2).append("couleurPionHaut", Pion.NOIR)
				.append("nivIA", 0).append("fen", fen + " w - - 0 3").append("status", "running").append("winner", 0)
				.append("dateMaj", dateMaj).append("listePrisesBlancs", "").append("listePrisesNoirs", ""));
	}

	private ListAdapter listeJoueurs() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_online).performClick();
		// Opening the list is asynchronous, so the wait ends only when the adapter is attached.
		attendre(() -> alerte() != null && alerte().isShowing() && alerte().getListView() != null && alerte().getListView().getAdapter() != null);
		return alerte().getListView().getAdapter();
	}

	private int fond(ListAdapter liste, String login) {
		for (int i = 0; i < liste.getCount(); i++) {
			// Each row is built fresh with no recycled view. A login not found fails with its
			// name.
			View ligne = liste.getView(i, null, null);
			if (login.equals(((TextView) ligne.findViewById(R.id.user)).getText().toString())) {
				return ((ColorDrawable) ligne.findViewById(R.id.status).getBackground()).getColor();
			}
		}
		throw new AssertionError(login);
	}

	private static void assertCase(JSONObject m, int x, int y) throws JSONException {
		// Comparing one "x,y" string shows both coordinates in a failure message.
		assertEquals(x + "," + y, m.getInt("x") + "," + m.getInt("y"));
	}

	/** Le premier message reçu de cet événement (invitation, reponseInvitation) ou de ce type de salle, retiré. */
	private JSONObject message(String type) {
		JSONObject[] m = new JSONObject[1];
		attendre(() -> {
			for (JSONObject o : recus) {
				JSONObject c = o.optJSONObject("m");
				// An entry matches either by event name or, for room messages, by the type inside
				// the payload.
				if (type.equals(o.optString("evenement")) || "salle".equals(o.optString("evenement")) && type.equals(c.optString("type"))) {
					// Removal means a second call returns the next message of the same kind.
					recus.remove(o);
					m[0] = c;
					return true;
				}
			}
			return false;
		});
		return m[0];
	}

	private static JSONObject json(Object... cv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < cv.length; i += 2) {
				// Arguments alternate between key and value.
				o.put((String) cv[i], cv[i + 1]);
			}
		} catch (JSONException e) {
			// JSONException becomes unchecked so that the helper can be called from lambdas and
			// socket listeners.
			throw new IllegalStateException(e);
		}
		return o;
	}
}

/*
 * Drives the app with Robolectric from the splash screen through login, the main menu and the
 * Options dialog, then checks preferences, toasts, dialogs and documents in the Chess_login
 * collection. The tests lean on helpers inherited from AppTest and on four local ones. saisir
 * types a pseudo into the latest alert and confirms it. codePin fills in a PIN and waits for the
 * toast that carries the database's answer. cocherOption ticks one Options entry and confirms it,
 * and indiceAffiche captures the text a board square draws. The local helpers act on whichever
 * alert is latest, so the matching dialog must already be showing when they are called.
 */
package com.zenvitix.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import host.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Le démarrage, le login, le menu principal et les options. */
public class DemarrageTest extends AppTest {

	/**
	 * Set from inside attendre lambdas, which cannot assign a local variable; it holds the
	 * activity the previous one started.
	 */
	private Activity suivante;

	@Test
	public void leSplashOuvreLeJeuAvecLesReglagesDuServeurWeb() {
		Robolectric.buildActivity(SplashScreen.class).setup();
		// Each poll both fetches and stores the started activity, and the wait ends on the first
		// non-null result.
		attendre(() -> (suivante = Device.startNextActivity()) != null);
		assertTrue(suivante instanceof MainActivity);
		assertEquals("http://127.0.0.1:3001", pref("urlSocketIO"));
		assertEquals("off", pref("gestionPub"));
	}

	@Test
	public void unNouveauPseudoEstEnregistreEtConnecteApresLeRedemarrage() {
		lancer();
		Dialog intro = ShadowDialog.getLatestDialog();
		intro.findViewById(R.id.btn_login).performClick();
		saisir("Nouveau");
		// The confirmation naming the pseudo arrives asynchronously, so its text is awaited before
		// OK is pressed.
		attendre(() -> alerte().isShowing() && shadowOf(alerte()).getMessage().toString().contains("Nouveau"));
		alerte().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		attendre(() -> (suivante = Device.startNextActivity()) != null);
		assertEquals("Nouveau", pref("login"));
		assertNotNull(base().getCollection("Chess_login").findOne(new BasicDBObject("login", "Nouveau")));

		// A surface is created for the started activity before waiting for the account document to
		// reach status Libre with exactly one connection.
		Device.createSurface(suivante);
		attendre(() -> {
			DBObject doc = base().getCollection("Chess_login").findOne(new BasicDBObject("login", "Nouveau"));
			return "Libre".equals(doc.get("status")) && Integer.valueOf(1).equals(doc.get("connexions"));
		});
		// The menu counts as shown once the latest dialog holds the local-game button.
		attendre(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_local) != null);
	}

	@Test
	public void unPseudoExistantDemandeSonCode() {
		compte("Martin", 80, 4321);
		lancer();
		main.dialogLogin();
		saisir("Martin");
		codePin("1111");
		// A wrong PIN leaves the login preference at "0", and the same pseudo can be entered
		// again.
		assertEquals("Code incorrect !", ShadowToast.getTextOfLatestToast());
		assertEquals("0", pref("login"));
		saisir("Martin");
		codePin("4321");
		assertEquals("Code correct !", ShadowToast.getTextOfLatestToast());
		assertEquals("Martin", pref("login"));
		assertEquals("80", pref("score"));
		assertNotNull(Device.startNextActivity());
	}

	@Test
	public void leCodeSaisiEstCompareParLaBase() {
		compte("Marion", 80, 4321);
		lancer();
		main.dialogLogin();
		saisir("Marion");
		// The PIN field must be on screen before the stored PIN changes, so the change is made
		// after the dialog opened.
		attendre(() -> alerte().isShowing() && alerte().findViewById(R.id.code_pin) != null);
		// le code changé en base après l'ouverture du dialogue est celui qui compte
		base().getCollection("Chess_login").update(new BasicDBObject("login", "Marion"),
				new BasicDBObject("$set", new BasicDBObject("pin", 5678)));
		codePin("5678");
		assertEquals("Code correct !", ShadowToast.getTextOfLatestToast());
		assertEquals("Marion", pref("login"));
	}

	@Test
	public void sansReponseDeLaBaseLePseudoNEstNiChoisiNiCree() {
		lancer();
		// The database is stopped after launch and before the pseudo is sent, so only the lookup
		// fails.
		standin.MongoStandIn.stop();
		main.dialogLogin();
		saisir("Absent");
		attendre(() -> "Serveur indisponible, réessayer plus tard".equals(ShadowToast.getTextOfLatestToast()));
		// String.valueOf keeps the check working when the alert has no message.
		assertFalse(String.valueOf(shadowOf(alerte()).getMessage()).contains("Choisir ce pseudo"));
		// The intro dialog with its login button is shown again.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_login));
		assertEquals("0", pref("login"));
	}

	@Test
	public void laMiseAJourSeTelechargeDansLesFichiersDeLApplication() throws Exception {
		Url.downloadFile(standin.WebStandIn.URL + "files/" + standin.WebStandIn.APK_NAME, "ChessExpress.apk", contexte());
		// A non-zero length shows that a file with content was written to the app's private files
		// directory.
		assertTrue(contexte().getFileStreamPath("ChessExpress.apk").length() > 0);
	}

	@Test
	public void unPseudoVideRenvoieALIntro() {
		lancer();
		main.dialogLogin();
		// The input dialog is kept so that the wait can tell a newer dialog from it.
		AlertDialog saisie = alerte();
		saisir("  ");
		attendre(() -> ShadowDialog.getLatestDialog() != saisie && ShadowDialog.getLatestDialog().findViewById(R.id.btn_login) != null);
	}

	@Test
	public void lesBoutonsDuMenuSuiventLeScore() {
		// With a score of 10, exercises and local play are enabled and online play is not.
		connecte("Petit", 10);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.findViewById(R.id.btn_exos).isEnabled());
		assertTrue(menu.findViewById(R.id.btn_local).isEnabled());
		assertFalse(menu.findViewById(R.id.btn_online).isEnabled());
	}

	@Test
	public void uneOptionCocheeEstLueParLePlateau() {
		lancer();
		// Option 4 maps to the switchAidePositionsPossibles preference. Touching E2, at (4,6),
		// then marks E4, at (4,4), as a possible square.
		cocherOption(4);
		assertEquals("on", pref("switchAidePositionsPossibles"));
		toucher(4, 6);
		assertTrue(gv.getPlateau().getJeu().getCase(4, 4).isRepere());
	}

	@Test
	public void lesOptionsDUnNouveauJoueurMontrentCeQueLePlateauLit() {
		lancer();
		shadowOf(main).clickMenuItem(R.id.menu_options);
		Device.idle();
		AlertDialog options = alerte();
		// A new player starts with entries 1 and 3 ticked, and confirming them writes "on" to both
		// matching preferences.
		assertTrue(options.getListView().isItemChecked(1));
		assertTrue(options.getListView().isItemChecked(3));
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals("on", pref("switchReperes"));
		assertEquals("on", pref("switchPrises"));
	}

	@Test
	public void lesIndicesSuiventLesCoupsDesDeuxCamps() {
		lancer();
		// Option 2 turns on the counts that indiceAffiche reads.
		cocherOption(2);
		// E3 : les pions D2 et F2
		assertEquals("2", indiceAffiche(4, 5));
		for (String coup : new String[] {"E2E4", "D7D5", "B1C3"}) {
			jouer(coup);
			// Each move must finish animating before the next one is touched.
			jouerJusqua(() -> !gv.getPlateau().isMoving());
		}
		// D5 : le pion E4 et le cavalier C3 contre la dame D8
		assertEquals("1", indiceAffiche(3, 3));
	}

	/** Le nombre que la case dessine. */
	private String indiceAffiche(int col, int ligne) {
		StringBuilder texte = new StringBuilder();
		// The anonymous Canvas records every string drawn instead of painting it, so the result is
		// all the text afterwards joined together, or empty if nothing was drawn. The 10x10 bitmap
		// only gives the canvas a target.
		gv.getPlateau().getJeu().getCase(col, ligne).afficherIndice(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String t, float x, float y, Paint paint) {
				texte.append(t);
			}
		});
		return texte.toString();
	}

	/** Tape un pseudo dans le dialogue de saisie et le valide. */
	/** Coche l'option n dans le dialogue Options, puis le valide. */
	private void cocherOption(int n) {
		shadowOf(main).clickMenuItem(R.id.menu_options);
		AlertDialog options = alerte();
		// n is the zero-based position of the entry in the list.
		shadowOf(options).clickOnItem(n);
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work queued by the click run before the caller reads preferences.
		Device.idle();
	}

	private void saisir(String pseudo) {
		AlertDialog saisie = alerte();
		// The input dialog's own view must be the EditText itself for this cast to hold.
		EditText champ = (EditText) shadowOf(saisie).getView();
		champ.setText(pseudo);
		saisie.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	private void codePin(String code) {
		// Waits for the PIN dialog, because it follows the pseudo lookup asynchronously.
		attendre(() -> alerte().isShowing() && alerte().findViewById(R.id.code_pin) != null);
		AlertDialog dialogue = alerte();
		((EditText) dialogue.findViewById(R.id.code_pin)).setText(code);
		// Counting toasts before the click makes the wait end on a new toast, even when its text
		// matches an earlier one.
		int toasts = ShadowToast.shownToastCount();
		dialogue.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// la base compare le code : sa réponse arrive avec le toast
		attendre(() -> ShadowToast.shownToastCount() > toasts);
	}
}

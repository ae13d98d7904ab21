/*
 * Drives the push-notification service with hand-built messages and checks the one notification it
 * posts, then seeds the Chess_login and Chess_parties collections and reads the home-screen
 * widget's text. pousser creates a fresh service for every message, so pushes do not share service
 * state. seule asserts that exactly one notification is present, which is why a test that pushes
 * twice checks the count in between. Widget rows are inserted before the widget is created and
 * again before it is clicked, because the text is read only after each refresh.
 */
package com.zenvitix.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.mongodb.BasicDBObject;

import host.Device;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Les notifications push, leur action "Go!" et le widget de l'écran d'accueil. */
public class NotificationWidgetTest extends AppTest {

	@Test
	public void uneVictoireAfficheUneNotificationAvecGo() {
		// When a data map is present, pousser gives the notification no title and no body, so the
		// text shown must come from the map's body.
		pousser(donnees("ChessExpress", "NoAlice vient de gagner contre l'IA !"), null);
		Notification n = seule();
		assertEquals("NoAlice vient de gagner contre l'IA !", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.rb, n.getSmallIcon().getResId());
		assertEquals("10001", n.getChannelId());
		assertNotNull(notifications().getNotificationChannel("10001"));
		assertEquals("Go!", n.actions[0].title.toString());
	}

	@Test
	public void unMessageSansTexteNAfficheRien() {
		pousser(donnees("ChessExpress", ""), null);
		// Neither an empty body in the data map nor a message with no data and no body may post
		// anything, so the count is still zero here.
		pousser(null, null);
		assertEquals(0, shadowOf(notifications()).size());
		// Without a data map the body comes from the notification part, and this path is expected
		// to use a different small icon (fb rather than rb).
		pousser(null, "NoBob vous invite à jouer");
		assertEquals("NoBob vous invite à jouer", seule().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.fb, seule().getSmallIcon().getResId());
	}

	@Test
	public void leBoutonGoOuvreLApplication() throws Exception {
		pousser(donnees("ChessExpress", "NoCarl vient de perdre"), null);
		// Firing the Go! action's PendingIntent and draining the looper must start MainActivity.
		seule().actions[0].actionIntent.send();
		Device.idle();
		Intent ouverte = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), ouverte.getComponent().getClassName());
	}

	@Test
	public void leWidgetCompteLaJourneeEtSeRafraichit() {
		String jour = new Socle().today(2);
		// Only rows dated today should count. Users 2 is NoDora and NoEmil, since NoFred's date is
		// old, and NoEmil is named as the latest update. New login 1 is NoDora alone. Connexions 5
		// is 2 + 3, with NoFred's 7 left out.
		utilisateur("NoDora", jour + " 00:00:01", jour + " 00:00:01", "Libre", 2);
		utilisateur("NoEmil", jour + " 00:00:02", "2020-01-01 00:00:00", "Absent", 3);
		utilisateur("NoFred", "2020-01-01 00:00:00", "2020-01-01 00:00:00", "Libre", 7);
		// Of these four games only the first is finished, in auto mode and dated today, which
		// gives IA : 1.
		partie("finished", jour + " 00:00:05", Jeu.MODE_JEU_AUTO);
		partie("running", jour + " 00:00:05", Jeu.MODE_JEU_AUTO);
		partie("finished", "2020-01-01 00:00:05", Jeu.MODE_JEU_AUTO);
		partie("finished", jour + " 00:00:05", Jeu.MODE_JEU_ONLINE);

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(contexte()));
		int id = widgets.createWidget(WidgetTraces.class, R.layout.widget_traces_layout);
		assertEquals("ChessExpress\nUsers : 2 (NoEmil)\nOnline : 2\nNew login : 1\nConnexions : 5\nIA : 1", texte(widgets, id));

		// One more user today and one more finished auto game, then a click must refresh the
		// widget: Users 3 with NoGina latest, New login 2, Connexions 2 + 3 + 1 = 6, IA 2.
		utilisateur("NoGina", jour + " 00:00:03", jour + " 00:00:03", "Libre", 1);
		partie("finished", jour + " 00:00:06", Jeu.MODE_JEU_AUTO);
		widgets.getViewFor(id).findViewById(R.id.widgetTraces).performClick();
		Device.idle();
		assertEquals("ChessExpress\nUsers : 3 (NoGina)\nOnline : 3\nNew login : 2\nConnexions : 6\nIA : 2", texte(widgets, id));
	}

	@Test
	public void uneNotificationAuxAmisArriveAuServeur() {
		// Empties the server's recorded messages so that the wait below only sees what this test
		// sends.
		standin.GameServerStandIn.clearMessages();
		connecte("NoHugo", 50);
		// The expected message names three completed challenges, matching idChallenge 3 and the
		// all mode.
		prefs("idChallenge", "3", "modeChallenge", "all");
		gv.getPlateau().getJeu().nextChallenge();
		attendre(() -> standin.GameServerStandIn.messages().contains("notification: NoHugo a terminé les 3 challenges !"));
	}

	/**
	 * The notification title is set only when there is no data map, so each call takes exactly one
	 * of the two delivery paths.
	 */
	private static void pousser(Map<String, String> donnees, String corps) {
		Robolectric.buildService(ServiceFirebaseNotification.class).create().get()
				.onMessageReceived(new RemoteMessage("serveur", donnees, donnees == null ? "ChessExpress" : null, corps));
	}

	private static Map<String, String> donnees(String titre, String corps) {
		Map<String, String> d = new HashMap<>();
		d.put("title", titre);
		d.put("body", corps);
		return d;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) contexte().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Fails unless exactly one notification was posted, so callers never read a stale second one.
	 */
	private static Notification seule() {
		ShadowNotificationManager nm = shadowOf(notifications());
		assertEquals(1, nm.size());
		return nm.getAllNotifications().get(0);
	}

	private static void utilisateur(String login, String dateMaj, String dateCreation, String status, int delta) {
		base().getCollection("Chess_login").insert(new BasicDBObject("login", login).append("status", status)
				.append("date_maj", dateMaj).append("date_creation", dateCreation).append("connexions_delta", delta));
	}

	private static void partie(String status, String dateMaj, int mode) {
		// The idPartie joins date, status and mode, so the seeded games stay distinct as long as
		// one of those differs.
		base().getCollection("Chess_parties").insert(new BasicDBObject("idPartie", "No" + dateMaj + status + mode)
				.append("mode", mode).append("status", status).append("dateMaj", dateMaj));
	}

	private static String texte(ShadowAppWidgetManager widgets, int id) {
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.messageTraces)).getText().toString();
	}
}

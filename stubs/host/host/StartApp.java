package host;

import android.app.Activity;
import android.app.Dialog;

import com.zenvitix.chess.SplashScreen;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Stands in for the phone: Robolectric is the host that runs the app, and this class plays what
 * Android and the device would do. It starts the stand-in servers (standin.StandIns), launches
 * SplashScreen as the launcher would, then builds each activity the app asks for with
 * startActivity, gives a GameView its surface and draws its frames, and keeps the main looper
 * running. Pictures go to target/screens: splash.png, then one per activity (main.png) and, when a
 * dialog is showing, its own window (main-dialog.png).
 *
 * Run: mvn -B test -Pstart   (-Dstart.seconds=N: how long the app runs after the splash, default 20)
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		standin.StandIns.startAll();
		Device.enableMedia();

		Activity current = Robolectric.buildActivity(SplashScreen.class).setup().get();
		String name = "splash";
		log("started " + current.getClass().getSimpleName());
		Device.showWindow(current);
		Device.idleFor(1000);
		save(current, name);

		long seconds = Long.getLong("start.seconds", 20L);
		long deadline = System.currentTimeMillis() + 15_000; // the splash asks for the next one after 5 s
		boolean left = false;
		String lastToast = null;
		while (System.currentTimeMillis() < deadline) {
			Activity next = Device.startNextActivity();
			if (next != null) {
				save(current, name);
				current = next;
				name = screenName(next);
				log("started " + next.getClass().getSimpleName());
				Device.showWindow(next);
				if (Device.gameView(next) != null) {
					Device.createSurface(next);
					log("surface created");
				}
				if (!left) {
					left = true;
					deadline = System.currentTimeMillis() + seconds * 1000;
				}
			}
			String toast = ShadowToast.getTextOfLatestToast();
			if (toast != null && !toast.equals(lastToast)) {
				lastToast = toast;
				log("toast: " + toast);
			}
			Device.runFor(Device.gameView(current), 100); // time passes, the board is drawn
		}
		if (!left) {
			log("the splash screen asked for no other activity");
		}
		save(current, name);
	}

	private static void save(Activity activity, String name) {
		File file = Device.screenFile(name);
		Device.savePng(Device.screenshotWithDialog(activity), file);
		log("screen: " + file);
		Dialog dialog = Device.latestDialog();
		if (dialog != null && dialog.isShowing()) {
			File dfile = Device.screenFile(name + "-dialog");
			Device.savePng(Device.screenshot(dialog), dfile);
			log("screen: " + dfile);
		}
	}

	/** MainActivity → main, SplashScreen → splash. */
	private static String screenName(Activity a) {
		String n = a.getClass().getSimpleName().replace("Activity", "").replace("Screen", "");
		return n.toLowerCase(java.util.Locale.ROOT);
	}

	private static void log(String s) {
		System.out.println("[start] " + s);
	}
}

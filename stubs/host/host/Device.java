package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewRootImpl;

import com.zenvitix.chess.GameView;
import com.zenvitix.chess.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's part, which Robolectric (the host) leaves out, for the start harness and for tests.
 *
 * <ul>
 *   <li>the main looper is PAUSED: {@link #idle()} runs what was posted to it
 *       (AsyncTask.onPostExecute, runOnUiThread, socket callbacks); {@link #idleFor},
 *       {@link #idleUntil} and {@link #runFor} let real time pass, moving the looper's clock
 *       along (postDelayed, clock ticks) while real threads (AsyncTask, Timer, sockets) work;</li>
 *   <li>a SurfaceView's callbacks are never called and lockCanvas() gives null:
 *       {@link #createSurface} calls them, {@link #drawFrame} draws one frame into a bitmap;</li>
 *   <li>a Chronometer ticks only once its window is visible: {@link #showWindow};</li>
 *   <li>MediaPlayer.create gives null until media are known: {@link #enableMedia} (call it in each
 *       test: Robolectric resets it between tests);</li>
 *   <li>pictures: {@link #screenshot}, {@link #savePng} (with {@code @GraphicsMode(NATIVE)}).</li>
 * </ul>
 * All methods are for the test's thread, which is Robolectric's main (UI) thread.
 */
public final class Device {

	private Device() {}

	/** Runs everything posted to the main looper so far. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets ms of real time pass as on a phone: the main looper's clock (SystemClock, which
	 * Robolectric only moves when told) follows the real one, so that delayed posts (clock ticks,
	 * postDelayed) run, while background threads can post to it.
	 */
	public static void idleFor(long ms) {
		runFor(null, ms);
	}

	/**
	 * Lets real time pass as {@link #idleFor} does until cond holds or timeoutMs passed; returns
	 * whether it holds.
	 */
	public static boolean idleUntil(BooleanSupplier cond, long timeoutMs) {
		long start = System.currentTimeMillis();
		long last = start;
		while (true) {
			last = passTime(last);
			if (cond.getAsBoolean()) {
				return true;
			}
			if (last - start >= timeoutMs) {
				return false;
			}
			sleep(20);
		}
	}

	/** Same as {@link #idleFor}, drawing a frame of gv (if not null) about every 50 ms, as the game loop would. */
	public static void runFor(GameView gv, long ms) {
		long start = System.currentTimeMillis();
		long last = start;
		while (true) {
			last = passTime(last);
			if (gv != null && gv.getPlateau() != null) {
				drawFrame(gv);
			}
			if (last - start >= ms) {
				return;
			}
			sleep(gv != null ? 50 : 20);
		}
	}

	/** Moves the main looper's clock on by the real time since last and runs what fell due. */
	private static long passTime(long last) {
		long now = System.currentTimeMillis();
		if (now > last) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
		} else {
			idle();
		}
		return now;
	}

	/** Lets MediaPlayer.create play any sound (a silent 1 s clip). */
	public static void enableMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Marks the activity's window visible, as the system does once it is on screen (clocks tick). */
	public static void showWindow(Activity activity) {
		idle();
		ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
		if (root != null) {
			root.dispatchAppVisibility(true);
		}
		idle();
	}

	/** The GameView of layout activity_main, or null. */
	public static GameView gameView(Activity activity) {
		return activity.findViewById(R.id.gameView);
	}

	/**
	 * Gives the activity's GameView its surface: surfaceCreated then surfaceChanged on each
	 * callback, once the view is laid out (the board is sized from the view). Returns the view.
	 */
	public static GameView createSurface(Activity activity) {
		GameView gv = gameView(activity);
		if (gv == null) {
			throw new IllegalStateException("no R.id.gameView in " + activity);
		}
		idleUntil(() -> gv.getWidth() > 0 && gv.getHeight() > 0, 5000);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(gv).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, PixelFormat.RGBA_8888, gv.getWidth(), gv.getHeight());
		}
		idle();
		return gv;
	}

	/** Draws one frame of the board, as GameLoopThread does on a phone, and returns it. */
	public static Bitmap drawFrame(GameView gv) {
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, gv.getWidth()), Math.max(1, gv.getHeight()),
				Bitmap.Config.ARGB_8888);
		gv.doDraw(new Canvas(bmp));
		return bmp;
	}

	/** Builds the activity that the app last asked for with startActivity, or returns null. */
	public static Activity startNextActivity() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("unknown activity " + intent, e);
		}
	}

	/**
	 * A picture of the view as drawn on screen; each GameView inside it is filled with a fresh
	 * frame of its board (a SurfaceView draws nothing into its window).
	 */
	public static Bitmap screenshot(View view) {
		idle();
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			layout(view);
		}
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.BLACK);
		view.draw(canvas);
		GameView gv = view.findViewById(R.id.gameView);
		if (gv != null && gv.isShown() && gv.getWidth() > 0) {
			int[] at = locationIn(gv, view);
			canvas.drawBitmap(drawFrame(gv), at[0], at[1], null);
		}
		return bmp;
	}

	public static Bitmap screenshot(Activity activity) {
		return screenshot(activity.getWindow().getDecorView());
	}

	/** The dialog's own window alone. */
	public static Bitmap screenshot(Dialog dialog) {
		return screenshot(dialog.getWindow().getDecorView());
	}

	/**
	 * The activity as a person sees it: its window and, when a dialog is showing, the screen
	 * dimmed and the dialog's window drawn over it in the middle, as Android does.
	 */
	public static Bitmap screenshotWithDialog(Activity activity) {
		Bitmap screen = screenshot(activity);
		Dialog dialog = latestDialog();
		if (dialog == null || !dialog.isShowing() || dialog.getWindow() == null) {
			return screen;
		}
		Bitmap window = screenshot(dialog);
		Canvas canvas = new Canvas(screen);
		canvas.drawColor(0x99000000);
		canvas.drawBitmap(window, (screen.getWidth() - window.getWidth()) / 2f,
				(screen.getHeight() - window.getHeight()) / 2f, null);
		return screen;
	}

	/** The dialog shown last (a separate window), or null. */
	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	public static void savePng(Bitmap bmp, File file) {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + file, e);
		}
	}

	/** target/screens/NAME.png (under the directory Maven runs in). */
	public static File screenFile(String name) {
		return new File("target/screens", name + ".png");
	}

	private static void layout(View view) {
		android.util.DisplayMetrics dm = view.getResources().getDisplayMetrics();
		view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	private static int[] locationIn(View child, View ancestor) {
		int x = 0;
		int y = 0;
		View v = child;
		while (v != null && v != ancestor) {
			x += v.getLeft() - v.getScrollX();
			y += v.getTop() - v.getScrollY();
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		return new int[] {x, y};
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
